package com.belvadex.render.assetworker

import android.graphics.Bitmap
import com.belvadex.apng.ApngDecoder
import com.belvadex.render.util.saveBitmap
import timber.log.Timber
import java.io.File

class ApngFrameRenderer(private val decoder: ApngDecoder,
                        private val renderer: StickerRenderer) : FrameRenderer {

    override fun renderFrames(input: StaticAssetInput, outputDirectory: File,
                              frameNamePattern: String, size: Int): ArrayList<Long> {
        val frames = decoder.frames
        val durations = ArrayList<Long>(frames.size)
        var duration = 0L
        var i = 0
        // Frames repeat in order until their summed durations reach input.duration. With three 100
        // ms frames and 450 ms, frames 0,1,2,0,1 are written, totalling 500. Frames that all have
        // zero delay add no time, so they are written once.
        while (duration < input.duration && (duration > 0 || i < frames.size)) {
            val frameIndex = i % frames.size
            val frame = frames[frameIndex]
            // Files are numbered by output count, not frame index, so names stay sequential across
            // loops.
            val output = File(outputDirectory, frameNamePattern.replace("%d", durations.size.toString()))
            Timber.d("Rendering and extracting frame # $frameIndex")
            val rendered = renderer.renderSticker(input, frame.bitmap, size)
            rendered.saveBitmap(output, Bitmap.CompressFormat.PNG, 0)
            durations.add(frame.duration)
            duration += frame.duration
            i++
        }
        return durations
    }
}
