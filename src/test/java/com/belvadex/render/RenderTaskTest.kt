/*
 * Checks RenderTask's Parcelable round trip, and checks that each request factory fails with
 * NullPointerException when the post lacks the field that factory reads. post() builds a fresh
 * PostData on every call, so the apply blocks that null a field never leak into another check or
 * into the expected value.
 */
package com.belvadex.render

import android.os.Parcel
import com.belvadex.render.assetworker.RenderRequestFactory
import com.belvadex.render.contentworker.ImageWorker
import com.belvadex.render.contentworker.RenderTaskMapper
import com.belvadex.render.contentworker.RenderTaskWorkRequestFactory
import com.belvadex.render.contentworker.ResizingImageWorker
import com.belvadex.render.data.CropConfig
import com.belvadex.render.data.MediaInfo
import com.belvadex.render.data.PostData
import com.belvadex.render.model.RenderTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RenderTaskTest {

    private fun post() = PostData("worker-1", "file:/sticker.apng", "/clip.mp4",
                                  MediaInfo("apng", "apng", 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f),
                                  CropConfig(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f),
                                  "/image.jpg", "/clip.mp4", false, true)

    @Test
    fun renderTaskSurvivesAParcelRoundTrip() {
        val task = RenderTask.create(File("/render/task"), post())
        val parcel = Parcel.obtain()
        task.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the parcel, so without this rewind
        // createFromParcel would start reading past the data.
        parcel.setDataPosition(0)

        val read = RenderTask.CREATOR.createFromParcel(parcel)

        assertEquals(task.id, read.id)
        // The comparison is against a fresh post(), so it relies on PostData's equals comparing
        // values, nested MediaInfo and CropConfig included.
        assertEquals(post(), read.metadata)
        // The directory given to create comes back as renderData's filePath.
        assertEquals("/render/task", read.renderData.filePath)
    }

    @Test
    fun factoriesRefuseAPostMissingAFieldTheyRequire() {
        // Here ResizingImageWorker's factory needs imagePath, ImageWorker's factory needs
        // mediaInfo, the task factory needs videoPath and the animated asset request needs
        // cropConfig.
        val withoutImage = post().apply { imagePath = null }
        assertThrows(NullPointerException::class.java) {
            ResizingImageWorker.ImageWorkRequestFactory().createWorkRequest(withoutImage, "task")
        }
        assertThrows(NullPointerException::class.java) {
            ImageWorker.WorkRequestFactory().createWorkRequest(post().apply { mediaInfo = null }, "task")
        }
        val withoutVideo = RenderTask.create(File("/render/task"), post().apply { videoPath = null })
        assertThrows(NullPointerException::class.java) {
            RenderTaskWorkRequestFactory(RenderTaskMapper()).createWorkRequest(withoutVideo)
        }
        val withoutCrop = RenderTask.create(File("/render/task"), post().apply { cropConfig = null })
        assertThrows(NullPointerException::class.java) {
            RenderRequestFactory().buildAnimatedRequest(withoutCrop, true)
        }
    }
}
