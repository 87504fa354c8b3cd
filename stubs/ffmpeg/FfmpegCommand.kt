/*
 * Stand-in for the ffmpeg wrapper library that the video commands extend: it runs the command line
 * from buildCommand() with the system's ffmpeg instead of a bundled one.
 */
package ffmpeg

import android.content.Context

abstract class FfmpegCommand(protected val context: Context) {

    fun execute() {
        run()
    }

    /**
     * Runs buildCommand()'s command line. Double-quoted arguments stay whole, empty tokens are
     * dropped and -y is added so that a rerun overwrites its output. Throws when ffmpeg exits
     * non-zero.
     */
    open fun run() {
        val tokens = Regex("\"([^\"]*)\"|(\\S+)").findAll(buildCommand())
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter { it.isNotEmpty() }
            .toMutableList()
        tokens.add(1, "-y")
        val process = ProcessBuilder(tokens).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            throw Exception("ffmpeg failed: ${tokens.joinToString(" ")}\n${output.takeLast(2000)}")
        }
    }

    abstract fun buildCommand(): String
}
