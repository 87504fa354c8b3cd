/*
 * Wraps a RenderData as a Renderable, exposing its id, metadata and animated flag, and parcels
 * itself by delegating to RenderData's own format. Equality follows RenderData, so tasks with the
 * same id are equal even when their upload status or progress differ.
 */
package com.belvadex.render.model

import android.os.Parcel
import android.os.Parcelable
import com.belvadex.render.data.PostData
import com.belvadex.render.data.Renderable
import java.io.File
import java.util.UUID

@Suppress("unused")
data class RenderTask(val renderData: RenderData) : Renderable {
	val id: String
		get() = renderData.id
	val metadata: PostData
		get() = renderData.metadata
	val isAnimated: Boolean
		get() = renderData.animated
	/**
	 * These are read only by toString here. Neither field is written to the parcel, so both are 0
	 * after createFromParcel.
	 */
	private var uploadStatus = 0
	private var progress = 0

	override fun equals (other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false

		other as RenderTask

		return renderData == other.renderData
	}

	override fun hashCode (): Int {
		return renderData.hashCode()
	}

	override fun toString (): String {
		return "RenderTask(renderData=" + renderData +
		       ", uploadStatus=" + uploadStatus +
		       ", progress=" + progress + ")"
	}

	override fun describeContents (): Int {
		return 0
	}

	override fun writeToParcel (dest: Parcel, flags: Int) {
		this.renderData.writeToParcel(dest, 0)
	}

	companion object RenderTaskFactory {
		@JvmField
		val CREATOR: Parcelable.Creator<RenderTask> = object : Parcelable.Creator<RenderTask> {
			override fun createFromParcel (parcel: Parcel): RenderTask {
				return RenderTask(RenderData.CREATOR.createFromParcel(parcel))
			}

			override fun newArray (size: Int): Array<RenderTask?> {
				return arrayOfNulls(size)
			}
		}

		/**
		 * Gives each task a fresh random UUID id, marks it as not animated and stores the file's
		 * absolute path.
		 */
		fun create (file: File, metadata: PostData): RenderTask {
			val id = UUID.randomUUID().toString()
			return RenderTask(RenderData(id, metadata, false, file.absolutePath))
		}
	}
}
