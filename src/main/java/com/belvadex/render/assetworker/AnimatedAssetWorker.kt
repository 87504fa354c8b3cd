/*
 * Runs as one step of a render chain for a picture with an animated sticker. doWork reads its
 * input, fetches the sticker into the worker's directory and crops the picture to a PNG there.
 * ApngFrameExporter then writes one JPEG per sticker frame over the cropped picture, and the
 * frames are joined with their durations into an mp4. The mp4's path becomes the output, which the
 * next worker in a chain receives as filePath.
 */
package com.belvadex.render.assetworker

import android.content.Context
import androidx.work.WorkerParameters
import com.belvadex.apng.ApngDecoder
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.data.CropConfig
import com.belvadex.render.util.FileUtils
import com.belvadex.render.video.ConcatVideoCommand
import timber.log.Timber
import java.io.File

/**
 * Worker that draws every frame of the post's animated sticker over the cropped picture and joins
 * the frames into a video.
 */
class AnimatedAssetWorker(context: Context, params: WorkerParameters) : AbstractRenderWorker(context, params) {

    override fun doWork(): Result {
        val input = AnimatedAssetInput(inputData.keyValueMap)
        // Set first, so renderEventSource works for the rest of the run.
        setTaskId(input.taskId)
        Timber.d("Running AnimatedAssetWorker")
        val workDirectory = createWorkDirectory(applicationContext, input.workerId)
        val sticker = fetchAsset(input.assetUrl,
                                 File(workDirectory, "Sticker-${input.workerId}.${input.stickerExtension}"))

        // The constructor takes the image top before its left, and the arguments keep that order.
        val cropConfig = CropConfig(input.cropInfoScale,
                                    input.cropInfoViewBitmapWidth,
                                    input.cropInfoViewImageTop,
                                    input.cropInfoVewImageLeft,
                                    input.cropTop,
                                    input.cropLeft,
                                    input.cropWidth,
                                    input.cropHeight)
        val croppedPath = CropImageSaver().saveCropToFile(cropConfig, input.imagePath,
                                                          File(workDirectory, "Cropped-${input.workerId}.png"))

        val framesDirectory = FileUtils.ensureDirectory(File(workDirectory, "Frames"))
            ?: throw Exception("Error creating frames directory for ${input.workerId}")
        // Frames are written at CONTENT_RESOLUTION, 1024, under FRAME_NAME_PATTERN, the same
        // pattern the video command reads them by.
        val durations = ApngFrameExporter(ApngDecoder(sticker), FrameCompositor(applicationContext))
            .exportFrames(input, framesDirectory, FRAME_NAME_PATTERN, CONTENT_RESOLUTION, croppedPath)
        val video = File(workDirectory, "Animated-${input.workerId}.mp4")
        ConcatVideoCommand(applicationContext, FRAME_NAME_PATTERN, durations,
                           framesDirectory.path, video.path).execute()

        setOutputData(BaseInputData.FileOutput(video).toData())
        return Result.SUCCESS
    }

    companion object {
        private const val CONTENT_RESOLUTION = 1024
        private const val FRAME_NAME_PATTERN = "frame_%d.jpg"
    }
}
