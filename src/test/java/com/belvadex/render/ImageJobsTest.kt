/*
 * Robolectric tests that push a 600 x 400 red-and-blue photo through the image workers with
 * Host.runChain, then decode the written file to check its size and sample pixels. Each test
 * builds a PostData, wraps it in a RenderTask under the temporary folder, and reads the result
 * path back from the chain's output with FileOutput. The sticker tests hand runChain an asset
 * request from RenderRequestFactory before the ImageWorker request, while the plain test runs a
 * ResizingImageWorker request alone. Colours in scaled or lossy output are compared with
 * TestMedia.near rather than exactly.
 */
package com.belvadex.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.belvadex.example.Host
import com.belvadex.render.BaseInputData.FileOutput
import com.belvadex.render.assetworker.RenderRequestFactory
import com.belvadex.render.contentworker.ImageWorker
import com.belvadex.render.contentworker.ResizingImageWorker
import com.belvadex.render.data.CropConfig
import com.belvadex.render.data.MediaInfo
import com.belvadex.render.data.PostData
import com.belvadex.render.model.RenderTask
import com.belvadex.render.util.saveBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageJobsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A 600 x 400 photo, red on its left half and blue on its right.
     */
    private fun photo(): File {
        // Saved as lossless PNG at quality 100, so the colour edge sits exactly at x 300 when a
        // crop reads it.
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.RED)
            drawRect(300f, 0f, 600f, 400f, Paint().apply { color = Color.BLUE })
        }
        return File(folder.root, "photo.png").also { bitmap.saveBitmap(it, Bitmap.CompressFormat.PNG, 100) }
    }

    // The centred 400 x 400 square, the photo shown at its own size.
    private val centredSquare = CropConfig(1f, 600f, 0f, 0f, 0f, 100f, 400f, 400f)

    private fun pixel(file: File, x: Int, y: Int) = BitmapFactory.decodeFile(file.path).getPixel(x, y)

    @Test
    fun photoAloneBecomesTheCroppedSquareAndItsEventReachesTheListener() {
        val post = PostData(workerId = "photo", imagePath = photo().path, cropConfig = centredSquare)
        val task = RenderTask.create(folder.root, post)
        val events = ArrayList<File>()
        // The listener is added before the chain runs so that it catches the event fired for the
        // written file, and the test expects exactly one event, naming the content file.
        RenderEventSource.forTask(task.id).addListener { events.add(it.file) }

        val request = ResizingImageWorker.ImageWorkRequestFactory().createWorkRequest(post, task.id)
        // FileOutput reads the content file's path out of the key-value map of the output that the
        // chain returns.
        val content = File(FileOutput(Host.runChain(context, request).keyValueMap).filePath)

        assertEquals(listOf(content), events)
        val bitmap = BitmapFactory.decodeFile(content.path)
        // The 400-pixel square crop is scaled up to 1024 on each side, a factor of 2.56.
        assertEquals(1024, bitmap.width)
        assertEquals(1024, bitmap.height)
        // centredSquare keeps one pixel per unit and starts its 400-unit box at x 100, so the crop
        // spans x 100 to 500, red up to 300 and blue after. Once scaled, that edge lands at 512,
        // so x 200 reads red and x 824 reads blue.
        assertTrue(TestMedia.near(Color.RED, bitmap.getPixel(200, 512)))
        assertTrue(TestMedia.near(Color.BLUE, bitmap.getPixel(824, 512)))
    }

    @Test
    fun cropConfigMapsTheViewRectangleOntoTheImagePixels() {
        val image = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        // Only the green square is drawn and the rest of a new ARGB_8888 bitmap stays transparent,
        // so a crop that strayed outside the square would fail the exact checks.
        Canvas(image).drawRect(400f, 100f, 600f, 300f, Paint().apply { color = Color.GREEN })
        val file = File(folder.root, "image.png").also { image.saveBitmap(it, Bitmap.CompressFormat.PNG, 100) }

        // Shown 200 wide and zoomed twice, so one view unit is two pixels, with its corner at (10, 20).
        val cropped = CropConfig(2f, 200f, 20f, 10f, 70f, 210f, 100f, 100f).cropBitmap(file.path)

        // The test expects the crop at pixel (400, 100), that is (210 − 10) × 2 and (70 − 20) × 2,
        // with the 100-unit box becoming 200 pixels, which is exactly the green square.
        assertEquals(200, cropped.width)
        assertEquals(200, cropped.height)
        // Exact equality holds because the PNG is lossless and 200 pixels are copied to 200, with
        // no resampling.
        assertEquals(Color.GREEN, cropped.getPixel(0, 0))
        assertEquals(Color.GREEN, cropped.getPixel(199, 199))
    }

    @Test
    fun photoWithAPngStickerGetsTheStickerWherePlaced() {
        val sticker = TestMedia.png(File(folder.root, "sticker.png"), 50, 50, Color.GREEN)
        val post = PostData(workerId = "photo-png", assetUrl = sticker.toURI().toString(),
                            imagePath = photo().path, cropConfig = centredSquare,
                            mediaInfo = MediaInfo(format = "png", stickerExtension = "png", stickerX = 100f,
                                                  stickerY = 100f, stickerWidth = 200f, stickerHeight = 200f))
        val task = RenderTask.create(folder.root, post)

        val output = Host.runChain(context,
                                   RenderRequestFactory().buildStaticRequest(task),
                                   ImageWorker.WorkRequestFactory().createWorkRequest(post, task.id))

        val content = File(FileOutput(output.keyValueMap).filePath)
        // This static sticker path writes a JPEG, hence the tolerant colour checks below.
        assertTrue(content.name.endsWith(".jpg"))
        assertEquals(1024, BitmapFactory.decodeFile(content.path).width)
        // Green is expected at (200, 200), inside 100 to 300 as given. The same box scaled up from
        // the 400-pixel crop would start at 256, so the assertions take this box in the 1024-pixel
        // output's units.
        assertTrue(TestMedia.near(Color.GREEN, pixel(content, 200, 200)))
        assertTrue(TestMedia.near(Color.RED, pixel(content, 200, 600)))
        assertTrue(TestMedia.near(Color.BLUE, pixel(content, 824, 200)))
    }

    @Test
    fun photoWithAnApngStickerBecomesAVideoWithOneFramePerStickerFrame() {
        val colors = intArrayOf(Color.GREEN, Color.YELLOW, Color.MAGENTA)
        // One frame per colour, each lasting 40 ms, so the video should carry three frames in this
        // order.
        val sticker = TestMedia.apng(File(folder.root, "sticker.apng"), *colors)
        // The sticker box is in the cropped picture's pixels: its middle half.
        val post = PostData(workerId = "photo-apng", assetUrl = sticker.toURI().toString(),
                            imagePath = photo().path, cropConfig = centredSquare,
                            mediaInfo = MediaInfo(format = "apng", stickerExtension = "apng", stickerX = 100f,
                                                  stickerY = 100f, stickerRight = 300f, stickerBottom = 300f))
        val task = RenderTask.create(folder.root, post)

        val output = Host.runChain(context,
                                   RenderRequestFactory().buildAnimatedRequest(task, true),
                                   ImageWorker.WorkRequestFactory().createWorkRequest(post, task.id))

        val content = File(FileOutput(output.keyValueMap).filePath)
        // The file name carries the post's workerId.
        assertEquals("Content-photo-apng.mp4", content.name)
        assertEquals("1024,1024", TestMedia.probe(content, "stream=width,height"))
        // The centre lies in the sticker box, which spans 256 to 768 once the crop's 100 to 300 is
        // scaled by 2.56, so video frame n must show colour n.
        val middle = TestMedia.framePixels(content, 512, 512)
        colors.forEachIndexed { index, color -> assertTrue(TestMedia.near(color, middle[index])) }
        // At x 100 every frame falls outside the box and in the crop's red half.
        assertTrue(TestMedia.framePixels(content, 100, 512).all { TestMedia.near(Color.RED, it) })
    }
}
