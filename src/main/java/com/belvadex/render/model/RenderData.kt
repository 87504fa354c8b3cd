/*
 * Holds one render job's id, post metadata, animated flag and file path, and carries them across
 * Parcel boundaries. Equality, hashing and toString use only id, so two instances with the same id
 * compare equal whatever their other fields hold.
 */
package com.belvadex.render.model

import android.os.Parcel
import android.os.Parcelable
import com.belvadex.render.data.PostData

@Suppress("unused")
data class RenderData(var id: String = "",
                      var metadata: PostData = PostData(),
                      var animated: Boolean = false,
                      var filePath: String = "") : Parcelable {

	override fun equals (other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false

		other as RenderData

		return id == other.id
	}

	override fun hashCode (): Int {
		return id.hashCode()
	}

	override fun toString (): String {
		return "RenderData{" +
		       "id='" + id + '\'' +
		       '}'
	}

	override fun describeContents (): Int {
		return 0
	}

	/**
	 * The write order is id, metadata, animated as 0 or 1, then filePath. createFromParcel reads
	 * in that same order, so the two must change together.
	 */
	override fun writeToParcel (dest: Parcel, flags: Int) {
		dest.writeString(this.id)
		this.metadata.writeToParcel(dest, 0)
		dest.writeInt(if (animated) 1 else 0)
		dest.writeString(this.filePath)
	}

	companion object CREATOR : Parcelable.Creator<RenderData> {
		override fun createFromParcel (parcel: Parcel): RenderData {
			return RenderData(parcel.readString()!!,
			                  PostData.CREATOR.createFromParcel(parcel),
			                  parcel.readInt() != 0,
			                  parcel.readString()!!)
		}

		override fun newArray (size: Int): Array<RenderData?> {
			return arrayOfNulls(size)
		}
	}
}
