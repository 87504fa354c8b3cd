/*
 * Stand-in for the ffmpeg wrapper library's media probe: reads a video's size with
 * the system's ffprobe.
 */
package ffmpeg

import java.io.File

object VideoProbe {

    /**
     * The width and height of the file's first video stream. Throws when ffprobe finds none.
     */
    fun readSize(file: File): VideoSize {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                                     "-show_entries", "stream=width,height", "-of", "csv=p=0",
                                     file.path).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        val size = output.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (process.waitFor() != 0 || size.size != 2) {
            throw Exception("ffprobe found no video size in ${file.path}: $output")
        }
        return VideoSize(size[0], size[1])
    }
}
