/*
 * Maps a crop chosen on screen back onto the image's pixels, and carries it between components as
 * a parcel of eight floats written and read in constructor order.
 */
package com.belvadex.render.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt

/**
 * The crop the user chose in the editor. The crop rectangle is in view coordinates, where the
 * image was shown cropInfoViewBitmapWidth wide, zoomed by cropInfoScale, with its top left corner
 * at (cropInfoViewImageLeft, cropInfoViewImageTop).
 */
data class CropConfig(val cropInfoScale: Float,
                      val cropInfoViewBitmapWidth: Float,
                      val cropInfoViewImageTop: Float,
                      val cropInfoViewImageLeft: Float,
                      val cropTop: Float,
                      val cropLeft: Float,
                      val cropWidth: Float,
                      val cropHeight: Float) : Parcelable {

	/**
	 * Decodes the image and cuts out the part under the crop rectangle, kept inside the image.
	 */
	fun cropBitmap (imagePath: String): Bitmap {
		val image = BitmapFactory.decodeFile(imagePath)
		// Example: an image 3000 px wide shown 1000 units wide at scale 1.5 gives 3000 / 1500 = 2
		// pixels per view unit.
		val pixelsPerViewUnit = image.width / (cropInfoViewBitmapWidth * cropInfoScale)
		// Crop edges are measured from the image's shown corner: cropLeft 400 with the image at
		// -100 gives (400 + 100) * 2 = 1000 px. Left and top are kept inside the image.
		val left = ((cropLeft - cropInfoViewImageLeft) * pixelsPerViewUnit).roundToInt().coerceIn(0, image.width - 1)
		val top = ((cropTop - cropInfoViewImageTop) * pixelsPerViewUnit).roundToInt().coerceIn(0, image.height - 1)
		// Width and height are at least 1 and end at the image's edge, so createBitmap always gets
		// a rectangle inside the image.
		val width = (cropWidth * pixelsPerViewUnit).roundToInt().coerceIn(1, image.width - left)
		val height = (cropHeight * pixelsPerViewUnit).roundToInt().coerceIn(1, image.height - top)
		return Bitmap.createBitmap(image, left, top, width, height)
	}

	override fun describeContents (): Int {
		return 0
	}

	override fun writeToParcel (dest: Parcel, flags: Int) {
		// The order here must match the indices that createFromParcel reads.
		dest.writeFloatArray(floatArrayOf(cropInfoScale, cropInfoViewBitmapWidth, cropInfoViewImageTop,
		                                  cropInfoViewImageLeft, cropTop, cropLeft, cropWidth, cropHeight))
	}

	companion object CREATOR : Parcelable.Creator<CropConfig> {
		override fun createFromParcel (parcel: Parcel): CropConfig {
			val values = parcel.createFloatArray()!!
			return CropConfig(values[0], values[1], values[2], values[3], values[4], values[5],
			                  values[6], values[7])
		}

		override fun newArray (size: Int): Array<CropConfig?> {
			return arrayOfNulls(size)
		}
	}
}
