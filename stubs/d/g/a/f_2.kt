/*
 * Stand-in for the ffmpeg wrapper library's media probe (package d.g.a): reads a video's size with
 * the system's ffprobe.
 */
package d.g.a

import java.io.File

object f_2 {

    /**
     * The width and height of the file's first video stream. Throws when ffprobe finds none.
     */
    fun a(file: File): d_2 {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                                     "-show_entries", "stream=width,height", "-of", "csv=p=0",
                                     file.path).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        val size = output.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (process.waitFor() != 0 || size.size != 2) {
            throw Exception("ffprobe found no video size in ${file.path}: $output")
        }
        return d_2(size[0], size[1])
    }
}
