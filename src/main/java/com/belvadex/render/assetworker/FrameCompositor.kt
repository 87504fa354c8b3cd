/*
 * Draws a decoded image file as the background of a new ARGB_8888 bitmap of the same size, then
 * draws a sticker bitmap over it. The sticker fills the rectangle given by the input and is scaled
 * and rotated about the input's centre point. One paint and one destination rectangle are kept as
 * fields and reused on every call.
 */
package com.belvadex.render.assetworker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.WindowManager

internal class FrameCompositor(context: Context) {

    /**
     * Anti-aliasing, dithering and bitmap filtering smooth the sticker's edges and pixels once it
     * is scaled or rotated.
     */
    private val paint: Paint = Paint()
    private val destRect = RectF()
    private val screenWidth: Int

    init {
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true

        val dm = DisplayMetrics()
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
        display.getMetrics(dm)
        screenWidth = dm.widthPixels
    }

    /**
     * The result takes its size from the decoded file, so the sticker coordinates in input must be
     * in that image's pixel space.
     */
    fun composite(input: AnimatedAssetInput, asset: Bitmap?, canvasImagePath: String): Bitmap {
        val videoFrame = BitmapFactory.decodeFile(canvasImagePath)

        val width = videoFrame.width
        val height = videoFrame.height

        val matrix = Matrix()
        val scale = 1f
        matrix.setScale(scale, scale)

        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        destRect.set(input.stickerLeft, input.stickerTop, input.stickerRight, input.stickerBottom)
        Canvas(result).apply {
            drawBitmap(videoFrame, matrix, paint)
            // The canvas state is saved so that restore() removes the sticker's scale and
            // rotation. The scale is uniform and both transforms pivot on the same centre, so
            // their order does not change the result.
            save()
            scale(input.stickerScale, input.stickerScale, input.stickerCenterX, input.stickerCenterY)
            rotate(input.stickerRotation, input.stickerCenterX, input.stickerCenterY)
            drawBitmap(asset, null, destRect, paint)
            restore()
        }
        // The rectangle is cleared after drawing, so no bounds carry over to the next call.
        destRect.setEmpty()

        return result
    }

}
