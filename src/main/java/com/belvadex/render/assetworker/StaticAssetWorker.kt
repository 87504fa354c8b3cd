/*
 * Runs as the sticker step before a content worker. doWork fetches the sticker into the worker's
 * directory and picks a renderer. ApngFrameRenderer writes each frame as a PNG, which
 * FrameListVideoCommand turns into a mov using the frame durations; SingleFrameRenderer writes a
 * single PNG. Either file's path becomes the output, merged into the next worker's input as
 * filePath.
 */
package com.belvadex.render.assetworker

import android.content.Context
import androidx.work.WorkerParameters
import com.belvadex.apng.ApngDecoder
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.util.FileUtils
import com.belvadex.render.video.FrameListVideoCommand
import timber.log.Timber
import java.io.File

/**
 * Worker that renders the post's sticker as the overlay of the content: an animated sticker on a
 * clip becomes an overlay video, anything else one overlay picture.
 */
class StaticAssetWorker(context: Context, params: WorkerParameters) : AbstractRenderWorker(context, params) {

    override fun doWork(): Result {
        val input = StaticAssetInput(inputData.keyValueMap)
        setTaskId(input.taskId)
        Timber.d("Running StaticAssetWorker")
        val workDirectory = createWorkDirectory(applicationContext, input.workerId)
        val sticker = fetchAsset(input.assetUrl,
                                 File(workDirectory, "Sticker-${input.workerId}.${input.stickerExtension}"))
        val renderer = StickerRenderer(applicationContext)

        // Only an APNG on a clip is animated. Duration 12000 with apng gives the mov, while an
        // APNG on a picture, with duration 0, is drawn as one still frame.
        val overlay = if (input.duration > 0 && input.stickerExtension == "apng") {
            val framesDirectory = FileUtils.ensureDirectory(File(workDirectory, "Frames"))
                ?: throw Exception("Error creating frames directory for ${input.workerId}")
            val durations = ApngFrameRenderer(ApngDecoder(sticker), renderer)
                .renderFrames(input, framesDirectory, FRAME_NAME_PATTERN, CONTENT_RESOLUTION)
            // PNG frames keep their transparency in a mov.
            val overlayVideo = File(workDirectory, "Overlay-${input.workerId}.mov")
            FrameListVideoCommand(applicationContext, FRAME_NAME_PATTERN, durations,
                                  framesDirectory.path, overlayVideo.path).execute()
            overlayVideo
        } else {
            // The name is passed as the pattern, so the file is written under exactly this name
            // and found again below.
            val overlayName = "Overlay-${input.workerId}.png"
            SingleFrameRenderer(sticker, renderer)
                .renderFrames(input, workDirectory, overlayName, CONTENT_RESOLUTION)
            File(workDirectory, overlayName)
        }

        setOutputData(BaseInputData.FileOutput(overlay).toData())
        return Result.SUCCESS
    }

    companion object {
        private const val CONTENT_RESOLUTION = 1024
        private const val FRAME_NAME_PATTERN = "frame_%d.png"
    }
}
