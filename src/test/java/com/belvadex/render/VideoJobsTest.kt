/*
 * Robolectric tests of the video side. They run whole chains from a RenderTask to a 1024 x 1024
 * MP4, and they also check ApngFrameRenderer, VideoFilterCommand and ApngDecoder directly. Clips
 * and stickers are made with TestMedia's ffmpeg helpers in the temporary folder, and results are
 * read back with ffprobe or by sampling one pixel per frame. One test lowers the shared
 * WorkerRegistry.cameraConfigManager limit and restores it in a finally block, so later tests see
 * the original value.
 */
package com.belvadex.render

import android.content.Context
import android.graphics.Color
import com.belvadex.apng.ApngDecoder
import com.belvadex.di.WorkerRegistry
import com.belvadex.example.Host
import com.belvadex.render.BaseInputData.FileOutput
import com.belvadex.render.assetworker.ApngFrameRenderer
import com.belvadex.render.assetworker.RenderRequestFactory
import com.belvadex.render.assetworker.StaticAssetInput
import com.belvadex.render.assetworker.StickerRenderer
import com.belvadex.render.contentworker.CombineVideoWorker
import com.belvadex.render.contentworker.RenderTaskMapper
import com.belvadex.render.contentworker.RenderTaskWorkRequestFactory
import com.belvadex.render.contentworker.ResizeVideoWorker
import com.belvadex.render.data.MediaInfo
import com.belvadex.render.data.PostData
import com.belvadex.render.model.RenderTask
import com.belvadex.render.video.VideoFilterCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun clip(seconds: Int): File =
        TestMedia.clip(File(folder.root, "clip.mp4"), seconds).also {
            // The clip is registered with Host, its length given in milliseconds, so 3 seconds
            // becomes 3000.
            Host.register(context, it, 0, seconds * 1000L)
        }

    @Test
    fun clipAloneBecomesASquareVideoTrimmedToTheLimit() {
        val post = PostData(workerId = "clip", videoPath = clip(3).path, isFromCamera = false)
        val task = RenderTask.create(folder.root, post)
        val events = ArrayList<File>()
        RenderEventSource.forTask(task.id).addListener { events.add(it.file) }
        val request = RenderTaskWorkRequestFactory(RenderTaskMapper()).createWorkRequest(task)
        // With only a non-camera video in the post, the factory picks ResizeVideoWorker.
        assertEquals(ResizeVideoWorker::class.java, request.workerClass)

        val limit = WorkerRegistry.cameraConfigManager.durationLimit
        // The limit is lowered to 1 so that the 3-second clip has to be cut. The finally block
        // restores it even when the chain throws, because the registry outlives this test.
        WorkerRegistry.cameraConfigManager.durationLimit = 1f
        val content = try {
            File(FileOutput(Host.runChain(context, request).keyValueMap).filePath)
        } finally {
            WorkerRegistry.cameraConfigManager.durationLimit = limit
        }

        assertEquals(listOf(content), events)
        assertEquals("1024,1024", TestMedia.probe(content, "stream=width,height"))
        // A length of about one second, within 0.15, shows the clip was trimmed to the limit.
        assertEquals(1.0, TestMedia.probe(content, "format=duration").toDouble(), 0.15)
    }

    @Test
    fun clipWithAnApngStickerGetsTheStickerOverTheFlippedClip() {
        val sticker = TestMedia.apng(File(folder.root, "sticker.apng"), Color.GREEN, Color.GREEN)
        val clip = clip(1)
        val post = PostData(workerId = "clip-apng", assetUrl = sticker.toURI().toString(), duration = clip.path,
                            videoPath = clip.path, isFromCamera = true, usingFrontCamera = true,
                            mediaInfo = MediaInfo(stickerExtension = "apng", stickerX = 100f, stickerY = 100f,
                                                  stickerWidth = 200f, stickerHeight = 200f))
        val task = RenderTask.create(folder.root, post)
        val request = RenderTaskWorkRequestFactory(RenderTaskMapper()).createWorkRequest(task)
        // With a sticker and the camera flags set, the same factory picks CombineVideoWorker.
        assertEquals(CombineVideoWorker::class.java, request.workerClass)

        val output = Host.runChain(context, RenderRequestFactory().buildStaticRequest(task), request)

        val content = File(FileOutput(output.keyValueMap).filePath)
        assertEquals("1024,1024", TestMedia.probe(content, "stream=width,height"))
        // The sticker's two frames are both green, so every video frame sampled inside the box
        // should read green.
        assertTrue(TestMedia.framePixels(content, 200, 200).all { TestMedia.near(Color.GREEN, it) })
        // The front camera's clip is mirrored: its red left half shows on the right.
        assertTrue(TestMedia.near(Color.RED, TestMedia.framePixels(content, 900, 600)[0]))
        assertTrue(TestMedia.near(Color.BLUE, TestMedia.framePixels(content, 100, 600)[0]))
    }

    @Test
    fun apngFramesRepeatUntilTheirDurationsCoverTheClip() {
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
        val decoder = ApngDecoder(TestMedia.apng(File(folder.root, "sticker.apng"), *colors))
        val input = StaticAssetInput(mapOf("duration" to 130, "stickerX" to 0f, "stickerY" to 0f,
                                           "stickerWidth" to 64f, "stickerHeight" to 64f,
                                           "stickerRotation" to 0f, "stickerScale" to 1f))

        // Three 40 ms frames cover only 120 of the 130 ms, so a fourth frame is written, reaching
        // 160 ms.
        val durations = ApngFrameRenderer(decoder, StickerRenderer(context))
            .renderFrames(input, folder.root, "frame_%d.png", 64)

        assertEquals(listOf(40L, 40L, 40L, 40L), durations)
        val last = android.graphics.BitmapFactory.decodeFile(File(folder.root, "frame_3.png").path)
        // frame_3.png, the fourth file, matches the first colour, which shows that the frames wrap
        // around.
        assertEquals(Color.RED, last.getPixel(32, 32))

        // Frames of zero delay add no time, so one pass of them is written.
        val file = File(folder.root, "zero.apng")
        val bytes = TestMedia.apng(file, *colors).readBytes()
        // ISO-8859-1 maps each byte to one char, so match offsets are byte offsets. After the fcTL
        // type come the sequence number, width, height and x and y offsets, so bytes 24 and 25 are
        // delay_num, and zeroing them gives every frame a zero delay.
        Regex("fcTL").findAll(String(bytes, Charsets.ISO_8859_1)).forEach {
            bytes.fill(0, it.range.first + 24, it.range.first + 26)
        }
        file.writeBytes(bytes)
        // Rendering runs on another thread with a one-minute limit, so that rendering that never
        // ends fails the test instead of hanging it.
        val zeroDelays = Executors.newSingleThreadExecutor().submit(Callable {
            ApngFrameRenderer(ApngDecoder(file), StickerRenderer(context)).renderFrames(input, folder.root, "frame_%d.png", 64)
        })
        assertEquals(listOf(0L, 0L, 0L), zeroDelays.get(1, TimeUnit.MINUTES))
    }

    @Test
    fun videoFilterDrawsTheOverlayOnImageSequenceFrames() {
        val frames = File(folder.root, "frames")
        // The clip is scaled to 64 and written as an image sequence into frames, and the green
        // overlay is expected at the centre of the first image.
        VideoFilterCommand(context, clip(1), frames, 60f).apply {
            setScaleSize(64)
            setOverlayFile(TestMedia.png(File(folder.root, "overlay.png"), 8, 8, Color.GREEN))
            setImageSequenceOutput(true)
        }.execute()

        val first = android.graphics.BitmapFactory.decodeFile(File(frames, "1.jpeg").path)
        assertTrue(TestMedia.near(Color.GREEN, first.getPixel(32, 32)))
    }

    @Test
    fun apngDecoderComposesEachFrameOnTheWholeCanvas() {
        // A 16 px red box moving right by 16 px a frame; ffmpeg stores the later frames as
        // sub-rectangles that replace what was under them.
        val file = File(folder.root, "moving.apng")
        // Alpha is 255 only where X lies within N*16 to N*16+15 and Y is under 16, so frame 0 has
        // the box at x 0 to 15, frame 1 at 16 to 31 and frame 2 at 32 to 47. At 10 fps each frame
        // lasts 100 ms.
        TestMedia.ffmpeg("-f", "lavfi", "-i",
                         "color=black:s=64x64:r=10:d=0.3,format=rgba," +
                         "geq=r=255:g=0:b=0:a='255*between(X,N*16,N*16+15)*lt(Y,16)'",
                         "-plays", "0", "-f", "apng", file.path)

        val frames = ApngDecoder(file).frames

        assertEquals(listOf(100L, 100L, 100L), frames.map { it.duration })
        frames.forEachIndexed { index, frame ->
            assertEquals(64, frame.bitmap.width)
            // Each frame is sampled 8 px inside the box, 8 px past its right edge and 8 px before
            // its left; for frame 1 these are x 24, 40 and 8.
            assertEquals(Color.RED, frame.bitmap.getPixel(index * 16 + 8, 8))
            assertEquals(Color.TRANSPARENT, frame.bitmap.getPixel(index * 16 + 24, 8))
            // The spot the box left must be clear again, so the decoder replaced the earlier
            // region instead of keeping it.
            if (index > 0) assertEquals(Color.TRANSPARENT, frame.bitmap.getPixel(index * 16 - 8, 8))
        }
    }
}
