/*
 * Renders a still image file as the single sticker frame, saved as PNG under the pattern used
 * unchanged as the file name, and reports one duration of 1.
 */
package com.belvadex.render.assetworker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belvadex.render.util.saveBitmap
import timber.log.Timber
import java.io.File

class SingleFrameRenderer(private val sourceFile: File, private val renderer: StickerRenderer) : FrameRenderer {

    override fun renderFrames(input: StaticAssetInput, outputDirectory: File,
                              frameNamePattern: String, size: Int): ArrayList<Long> {
        // decodeFile returns null for an unreadable file, which then fails at renderSticker's
        // non-null asset parameter.
        val inputBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath)
        val output = File(outputDirectory, frameNamePattern)
        Timber.d("Rendering and extracting frame # 1")
        val rendered = renderer.renderSticker(input, inputBitmap, size)
        rendered.saveBitmap(output, Bitmap.CompressFormat.PNG, 0)
        return arrayListOf(1L)
    }
}
