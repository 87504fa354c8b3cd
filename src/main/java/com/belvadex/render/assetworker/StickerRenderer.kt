/*
 * Draws a sticker bitmap onto a new transparent size-by-size bitmap, stretched into the rectangle
 * given by the input's position and size, then scaled and rotated about that rectangle's centre.
 * The Canvas and bounds fields are shared by every call and reset after each.
 */
package com.belvadex.render.assetworker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.WindowManager

class StickerRenderer(context: Context) {

    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        isFilterBitmap = true
    }
    private val screenWidth: Int = DisplayMetrics().also {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(it)
    }.widthPixels
    private val canvas by lazy { Canvas() }
    private val bounds = RectF()

    fun renderSticker(input: StaticAssetInput, asset: Bitmap, size: Int): Bitmap {
        val outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // With stickerX 10, stickerY 20, width 100 and height 50, bounds is (10, 20, 110, 70) with
        // centre (60, 45); scale 2 then draws over (-40, -5, 160, 95), clipped to the output.
        bounds.set(input.stickerX,
                input.stickerY,
                input.stickerX + input.stickerWidth,
                input.stickerY + input.stickerHeight)
        canvas.run {
            setBitmap(outputBitmap)
            save()
            scale(input.stickerScale, input.stickerScale, bounds.centerX(), bounds.centerY())
            rotate(input.stickerRotation, bounds.centerX(), bounds.centerY())
            drawBitmap(asset, null, bounds, paint)
            restore()
        }
        bounds.setEmpty()
        return outputBitmap
    }
}
