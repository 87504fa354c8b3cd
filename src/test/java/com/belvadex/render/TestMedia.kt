/*
 * Makes test media and reads results back by running the ffmpeg and ffprobe found on the system
 * path. framePixels asks ffmpeg for raw rgb24, so each 2 x 2 crop gives 12 bytes per frame. The
 * first three of those bytes are the top-left pixel, masked with 255 to undo the signed bytes.
 * near ignores alpha and allows 40 per channel by default.
 */
package com.belvadex.render

import android.graphics.Bitmap
import android.graphics.Color
import com.belvadex.render.util.saveBitmap
import java.io.File

/**
 * Test input made with ffmpeg, and what ffmpeg reads back from the workers' videos.
 */
object TestMedia {

    fun ffmpeg(vararg args: String): ByteArray {
        // -y lets a rerun overwrite an existing file, and -v error keeps stderr to real errors.
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).start()
        val output = process.inputStream.readBytes()
        val errors = process.errorStream.bufferedReader().readText()
        // A non-zero exit throws IllegalStateException carrying that stderr.
        check(process.waitFor() == 0) { errors }
        return output
    }

    /**
     * A 320 x 240 clip, red on its left half and blue on its right.
     */
    fun clip(file: File, seconds: Int): File {
        // The drawbox fills x 160 to 320, the right half, with blue.
        ffmpeg("-f", "lavfi", "-i",
               "color=red:s=320x240:r=10:d=$seconds,drawbox=x=160:w=160:h=240:color=blue:t=fill",
               "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
        return file
    }

    /**
     * A 64 x 64 APNG of 40 ms frames, frame n being a solid colour of the list.
     */
    fun apng(file: File, vararg colors: Int): File {
        // For each channel, a sum of eq(N,n) terms picks frame n's byte; for GREEN then YELLOW,
        // the red sum is eq(N,0)*0+eq(N,1)*255.
        val channel = { shift: Int ->
            colors.withIndex().joinToString("+") { (n, color) -> "eq(N,$n)*${(color shr shift) and 255}" }
        }
        // At 25 fps a frame lasts 0.04 s, so a duration of size × 0.04 gives one frame per colour,
        // and -plays 0 makes the APNG loop forever.
        ffmpeg("-f", "lavfi", "-i",
               "color=black:s=64x64:r=25:d=${colors.size * 0.04},format=rgba," +
               "geq=r='${channel(16)}':g='${channel(8)}':b='${channel(0)}':a=255",
               "-plays", "0", "-f", "apng", file.path)
        return file
    }

    fun png(file: File, width: Int, height: Int, color: Int): File {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .saveBitmap(file, Bitmap.CompressFormat.PNG, 100)
        return file
    }

    /**
     * The colour of one pixel in each frame of the video.
     */
    fun framePixels(video: File, x: Int, y: Int): List<Int> =
        // A 2 x 2 crop, since the chroma of yuv420p covers two pixels each way; its first pixel is read.
        ffmpeg("-i", video.path, "-vf", "crop=2:2:$x:$y", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
            .toList().chunked(12) { Color.rgb(it[0].toInt() and 255, it[1].toInt() and 255, it[2].toInt() and 255) }

    fun probe(video: File, entries: String): String {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                                     "-show_entries", entries, "-of", "csv=p=0", video.path).start()
        // csv=p=0 prints bare values such as 1024,1024, and trim drops the trailing newline.
        return process.inputStream.bufferedReader().readText().trim()
    }

    /**
     * Whether the colours differ by at most the tolerance in each channel.
     */
    fun near(expected: Int, actual: Int, tolerance: Int = 40): Boolean =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (actual shr it and 255)) <= tolerance }
}
