/*
 * Writes every decoded APNG frame as a JPEG at quality 100, after FrameCompositor combines it with
 * the cropped image and it is scaled to a size-by-size square, and returns the frame durations in
 * file order.
 */
package com.belvadex.render.assetworker

import android.graphics.Bitmap
import com.belvadex.apng.ApngDecoder
import com.belvadex.render.util.saveBitmap
import java.io.File

internal class ApngFrameExporter(private val decoder: ApngDecoder,
                        private val renderer: FrameCompositor) {

    fun exportFrames(input: AnimatedAssetInput, outputDirectory: File,
                     frameNamePattern: String, size: Int, croppedImagePath: String) : LongArray {

        val frames = decoder.frames
        val durations = LongArray(frames.size)

        // The index replaces "%d" in the pattern as plain text, so a pattern without "%d" makes
        // every frame overwrite one file; with no frames the result is an empty array.
        frames.forEachIndexed { index, frame ->

            // get APNG picture duration
            durations[index] = frame.duration

            // generate output file path
            val output = File(outputDirectory, frameNamePattern.replace("%d", "$index"))

            // composite the APNG frame bitmap with the cropped picture
            val bitmap = renderer.composite(input, frame.bitmap, croppedImagePath)

            // scale APNG picture
            val scaleBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
            scaleBitmap.saveBitmap(output, Bitmap.CompressFormat.JPEG, 100)
        }
        return durations
    }
}
