/*
 * Drives one render end to end from system properties. It builds the PostData for a photo or clip,
 * with a sticker centred on it when one is given, then creates the task, picks the chain of work
 * requests the post needs and runs it through Host.runChain. The last worker's output names the
 * content file, which is copied to the out path. The listener is attached to the task's event
 * source before the chain runs, so file-ready events dispatched during the run are printed.
 */
package com.belvadex.example

import android.content.Context
import android.graphics.BitmapFactory
import androidx.work.OneTimeWorkRequest
import com.belvadex.render.BaseInputData
import com.belvadex.render.RenderEventSource
import com.belvadex.render.assetworker.RenderRequestFactory
import com.belvadex.render.contentworker.ImageWorker
import com.belvadex.render.contentworker.RenderTaskMapper
import com.belvadex.render.contentworker.RenderTaskWorkRequestFactory
import com.belvadex.render.contentworker.ResizingImageWorker
import com.belvadex.render.data.CropConfig
import com.belvadex.render.data.MediaInfo
import com.belvadex.render.data.PostData
import com.belvadex.render.model.RenderTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/**
 * Renders one's own photo or clip as the app does, Robolectric standing for the device and Host for
 * WorkManager. Reads -Dimage=<photo> or -Dvideo=<clip>, optionally -Dsticker=<png or apng> and
 * -DfrontCamera=true, and writes the content file to -Dout=<file>. See the README for the commands.
 */
@RunWith(RobolectricTestRunner::class)
class RenderExample {

    @Test
    fun render() {
        val context: Context = RuntimeEnvironment.getApplication()
        val image = System.getProperty("image")?.let { File(it).absoluteFile }
        val video = System.getProperty("video")?.let { File(it).absoluteFile }
        val sticker = System.getProperty("sticker")?.let { File(it).absoluteFile }
        val out = File(System.getProperty("out") ?: error("Give -Dout=<file> for the result")).absoluteFile
        // An APNG carries an acTL chunk that a plain PNG lacks. ISO_8859_1 maps each byte to
        // exactly one char, so the chunk name can be searched for in the raw bytes.
        val animated = sticker != null && String(sticker.readBytes(), Charsets.ISO_8859_1).contains("acTL")

        val post = PostData(workerId = UUID.randomUUID().toString(), assetUrl = sticker?.toURI()?.toString())
        when {
            image != null -> {
                // Only the size is read; no pixels are decoded.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(image.path, bounds)
                val side = minOf(bounds.outWidth, bounds.outHeight).toFloat()
                post.imagePath = image.path
                // A centred square crop with view units equal to pixels (scale 1, image at 0,0).
                // Example: a 4000x3000 photo gives side 3000, cropTop 0, cropLeft 500 and a
                // 3000x3000 crop.
                post.cropConfig = CropConfig(1f, bounds.outWidth.toFloat(), 0f, 0f, (bounds.outHeight - side) / 2,
                                             (bounds.outWidth - side) / 2, side, side)
                // An animated sticker is drawn on the cropped picture, a still one on the 1024 content.
                post.mediaInfo = sticker?.let { stickerInfo(it, if (animated) side else 1024f, animated) }
            }
            video != null -> {
                // A clip that does not exist is not probed, so no metadata is registered for it.
                if (video.exists()) Host.registerClip(context, video)
                post.videoPath = video.path
                post.duration = video.path
                post.usingFrontCamera = System.getProperty("frontCamera") == "true"
                // The clip counts as from the camera exactly when the front camera was named.
                post.isFromCamera = post.usingFrontCamera
                post.mediaInfo = sticker?.let { stickerInfo(it, 1024f, animated) }
            }
            else -> error("Give -Dimage=<photo> or -Dvideo=<clip>")
        }
        val task = RenderTask.create(out, post)
        // forTask returns the same source that the workers reach by this task id.
        RenderEventSource.forTask(task.id).addListener { println("File ready: ${it.file}") }

        // When there is a sticker, its request comes first so that its output file reaches the
        // content worker's input through runChain's merge. A clip with any sticker gets the static
        // request; a picture gets the animated request only for an animated sticker.
        val requests: List<OneTimeWorkRequest> = when {
            video != null && sticker != null -> listOf(RenderRequestFactory().buildStaticRequest(task),
                                                       RenderTaskWorkRequestFactory(RenderTaskMapper()).createWorkRequest(task))
            video != null -> listOf(RenderTaskWorkRequestFactory(RenderTaskMapper()).createWorkRequest(task))
            animated -> listOf(RenderRequestFactory().buildAnimatedRequest(task, true),
                               ImageWorker.WorkRequestFactory().createWorkRequest(post, task.id))
            sticker != null -> listOf(RenderRequestFactory().buildStaticRequest(task),
                                      ImageWorker.WorkRequestFactory().createWorkRequest(post, task.id))
            else -> listOf(ResizingImageWorker.ImageWorkRequestFactory().createWorkRequest(post, task.id))
        }
        // The failure is printed and rethrown, so the test still fails.
        val output = try {
            Host.runChain(context, *requests.toTypedArray())
        } catch (e: Exception) {
            println("The render failed: $e")
            throw e
        }
        // The chain's output holds filePath, read through FileOutput; copyTo overwrites out if it
        // already exists.
        File(BaseInputData.FileOutput(output.keyValueMap).filePath).copyTo(out, true)
        println("Content written to $out")
    }

    /**
     * The sticker half as wide as the picture, in its middle; side is the picture's width in the
     * coordinates the sticker is drawn in.
     */
    private fun stickerInfo(sticker: File, side: Float, animated: Boolean): MediaInfo {
        // Example: side 1024 and a 400x200 sticker give a 512x256 box from (256, 384) to (768,
        // 640), centred at (512, 512).
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sticker.path, bounds)
        val width = side / 2
        // Keeps the sticker's aspect ratio.
        val height = width * bounds.outHeight / bounds.outWidth
        val left = (side - width) / 2
        val top = (side - height) / 2
        // Rotation and scale keep MediaInfo's defaults, 0 and 1.
        return MediaInfo(format = if (animated) "apng" else "png", stickerExtension = if (animated) "apng" else "png",
                         stickerWidth = width, stickerHeight = height, stickerX = left, stickerY = top,
                         stickerRight = left + width, stickerBottom = top + height,
                         stickerCenterX = side / 2, stickerCenterY = side / 2)
    }
}
