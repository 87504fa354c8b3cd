/*
 * Combines a picture and its overlay into one square bitmap, and writes bitmaps to files through
 * the Bitmap extension below.
 */
package com.belvadex.render.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream

object BitmapSaver {

    /**
     * Draws the image, then the overlay on top, each stretched to size x size.
     */
    fun combine(image: Bitmap, overlay: Bitmap, size: Int): Bitmap {
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val bounds = Rect(0, 0, size, size)
        // Filtering smooths the scaling: a 3000 px picture drawn at size 1024 shrinks about 2.9
        // times.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        Canvas(result).apply {
            drawBitmap(image, null, bounds, paint)
            drawBitmap(overlay, null, bounds, paint)
        }
        return result
    }

    fun saveToFile(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat, quality: Int) {
        bitmap.saveBitmap(file, format, quality)
    }
}

/**
 * Writes the bitmap to the file, replacing what was there.
 */
fun Bitmap.saveBitmap(file: File, format: Bitmap.CompressFormat, quality: Int) {
    // FileOutputStream truncates an existing file, and use closes it even if compress throws. PNG
    // is lossless and ignores quality.
    FileOutputStream(file).use { compress(format, quality, it) }
}
