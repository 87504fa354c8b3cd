/*
 * Decodes image files for the image workers; WorkerRegistry gives them one shared instance.
 */
package com.belvadex.apng

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class ImageManager {

    /**
     * Decodes the image file, or returns null when it can't be decoded.
     */
    fun loadBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)
}
