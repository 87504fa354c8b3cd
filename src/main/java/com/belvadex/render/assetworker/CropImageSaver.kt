/*
 * Crops an image through CropConfig.cropBitmap and stores the result as PNG, returning the target
 * path.
 */
package com.belvadex.render.assetworker

import android.graphics.Bitmap
import com.belvadex.render.data.CropConfig
import com.belvadex.render.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CropImageSaver {

     /**
     * 截取 ImagePath ，并保存到 outputFile
     */
     fun saveCropToFile(photoCropInfo: CropConfig, imagePath : String, outputFile : File) : String {

         val cropBitmap = photoCropInfo.cropBitmap(imagePath)

         writeBitmap(outputFile, cropBitmap, Bitmap.CompressFormat.PNG, 100)

         // The path is returned whether or not the write succeeded, because writeBitmap only
         // prints its failures.
         return outputFile.path
    }

    /**
     * Write bitmap to disk
     */
    private fun writeBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        var stream: FileOutputStream
        try {
            FileUtils.ensureDirectory(file.parent)
            stream = FileOutputStream(file)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the directory step or opening the stream throws, nothing is written and there is
            // no stream to close.
            return
        }

        try {
            bitmap.compress(format, quality, stream)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even when compress throws, so an opened stream is still flushed and closed
            // after a failed compress.
            try {
                stream.flush()
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
