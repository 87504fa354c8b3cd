/*
 * Holds a post's render inputs as mutable fields that callers fill in step by step, plus MediaInfo
 * for the sticker, and moves them between components by Parcel. Each class writes its fields in a
 * fixed order, and its CREATOR reads them back in the same order. A field added on one side must
 * be added on the other at the same place.
 */
package com.belvadex.render.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The post being rendered: its media, how the picture was cropped and where the sticker sits.
 * duration holds the path of the media file whose length the overlay must cover.
 */
data class PostData(var workerId: String? = null,
                    var assetUrl: String? = null,
                    var duration: String? = null,
                    var mediaInfo: MediaInfo? = null,
                    var cropConfig: CropConfig? = null,
                    var imagePath: String? = null,
                    var videoPath: String? = null,
                    var isFromCamera: Boolean? = null,
                    var usingFrontCamera: Boolean = false) : Parcelable {

	override fun describeContents (): Int {
		return 0
	}

	/**
	 * MediaInfo and CropConfig are written with writeParcelable, which also records a null, so a
	 * post without them reads back with nulls.
	 */
	override fun writeToParcel (dest: Parcel, flags: Int) {
		dest.writeString(workerId)
		dest.writeString(assetUrl)
		dest.writeString(duration)
		dest.writeParcelable(mediaInfo, flags)
		dest.writeParcelable(cropConfig, flags)
		dest.writeString(imagePath)
		dest.writeString(videoPath)
		// writeValue keeps null distinct from false, so isFromCamera reads back as null, true or
		// false.
		dest.writeValue(isFromCamera)
		// usingFrontCamera is never null and is sent as 1 or 0.
		dest.writeInt(if (usingFrontCamera) 1 else 0)
	}

	companion object CREATOR : Parcelable.Creator<PostData> {
		/**
		 * The readParcelable overload taking only a class loader is deprecated on newer Android
		 * releases; the suppression covers those calls.
		 */
		@Suppress("DEPRECATION")
		override fun createFromParcel (parcel: Parcel): PostData {
			return PostData(parcel.readString(),
			                parcel.readString(),
			                parcel.readString(),
			                parcel.readParcelable(MediaInfo::class.java.classLoader),
			                parcel.readParcelable(CropConfig::class.java.classLoader),
			                parcel.readString(),
			                parcel.readString(),
			                parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
			                parcel.readInt() != 0)
		}

		override fun newArray (size: Int): Array<PostData?> {
			return arrayOfNulls(size)
		}
	}
}

/**
 * The post's media format and its sticker: its file extension, its box in the post's coordinates,
 * and the rotation and scale applied around its centre.
 */
data class MediaInfo(var format: String? = null,
                     var stickerExtension: String? = null,
                     var stickerWidth: Float = 0f,
                     var stickerHeight: Float = 0f,
                     var stickerX: Float = 0f,
                     var stickerY: Float = 0f,
                     var stickerRight: Float = 0f,
                     var stickerBottom: Float = 0f,
                     var stickerRotation: Float = 0f,
                     var stickerScale: Float = 1f,
                     var stickerCenterX: Float = 0f,
                     var stickerCenterY: Float = 0f) : Parcelable {

	override fun describeContents (): Int {
		return 0
	}

	override fun writeToParcel (dest: Parcel, flags: Int) {
		dest.writeString(format)
		dest.writeString(stickerExtension)
		// Ten floats in one array: indices 0 to 9 hold stickerWidth through stickerCenterY, the
		// order in which createFromParcel passes them to the constructor.
		dest.writeFloatArray(floatArrayOf(stickerWidth, stickerHeight, stickerX, stickerY, stickerRight,
		                                  stickerBottom, stickerRotation, stickerScale, stickerCenterX,
		                                  stickerCenterY))
	}

	companion object CREATOR : Parcelable.Creator<MediaInfo> {
		override fun createFromParcel (parcel: Parcel): MediaInfo {
			// The two strings come before the float array, as they were written.
			val format = parcel.readString()
			val stickerExtension = parcel.readString()
			val values = parcel.createFloatArray()!!
			return MediaInfo(format, stickerExtension, values[0], values[1], values[2], values[3],
			                 values[4], values[5], values[6], values[7], values[8], values[9])
		}

		override fun newArray (size: Int): Array<MediaInfo?> {
			return arrayOfNulls(size)
		}
	}
}
