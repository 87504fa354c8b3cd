/*
 * Runs as a WorkManager job that crops a still image and scales it to a 1024x1024 JPEG for the
 * render pipeline. ImageWorkRequestFactory builds the request from PostData through
 * createInputData, which flattens the crop settings into worker input. doWork rebuilds them as
 * ResizingImageInput, crops with CropImageSaver, loads the crop through ImageManager, then
 * rescales it and writes it back. The output file is set as output data and announced as a
 * FileReadyEvent.
 */
package com.belvadex.render.contentworker

import android.content.Context
import android.graphics.Bitmap
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.belvadex.di.WorkerRegistry
import com.belvadex.apng.ImageManager
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.RenderEventSource
import com.belvadex.render.data.CropConfig
import com.belvadex.render.data.PostData
import com.belvadex.render.assetworker.CropImageSaver
import com.belvadex.render.util.BitmapSaver
import com.belvadex.render.util.FileUtils
import timber.log.Timber
import java.io.File

class ResizingImageWorker(
    context: Context,
    params: WorkerParameters
) : AbstractRenderWorker(context, params) {

    /**
     * Never assigned here, so it must already be set when resizeImage uses it after the inject
     * call in doWork.
     */
    lateinit var imageManager: ImageManager

    override fun doWork(): Result {
        WorkerRegistry.inject(this)
        val input = ResizingImageInput(inputData.keyValueMap)
        setTaskId(input.taskId)
        val outputPair = resizeImage(input)
        setOutputData(outputPair.second.toData())
        // The pair carries both the status and the output, so setOutputData runs before the status
        // is returned.
        return outputPair.first
    }

    private fun resizeImage(input: ResizingImageInput): Pair<Result, BaseInputData> {
        Timber.d(RUNNING)

        val rootDirectory = FileUtils.ensureDirectory(File(applicationContext.getExternalFilesDir(null), ROOT_DIRECTORY))
            ?: throw Exception("Error creating root directory for publish manager")

        val workDirectory = FileUtils.ensureDirectory(File(rootDirectory, input.workerId))
            ?: throw Exception("Error creating work directory for ${input.workerId}")

        val contentName = "Content-${input.workerId}.jpg"
        // The cropped image and the final JPEG share this file: the crop is written first and is
        // then overwritten by the scaled copy.
        val outputFile = File(workDirectory, contentName)

        // Crop the source image into the output file.
        val cropParam: CropConfig = input.toCropParams()
        val path = CropImageSaver().saveCropToFile(cropParam, input.imagePath, outputFile)

        // The crop has to be loaded into memory here, before BitmapSaver replaces the same file.
        val imageBitmap = imageManager.loadBitmap(path)

        // Resize image to 1024x1024
        val resized = Bitmap.createScaledBitmap(
            imageBitmap,
            CONTENT_RESOLUTION,
            CONTENT_RESOLUTION,
            true
        )
        BitmapSaver.saveToFile(
            resized,
            outputFile,
            Bitmap.CompressFormat.JPEG,
            100
        )

        // A file that is missing after saving becomes an exception instead of a success result.
        if (outputFile.exists().not()) throw Exception("ErrorOutput locating ${outputFile.name}")

        Timber.d(DONE)
        renderEventSource().dispatcher().dispatch(RenderEventSource.EventDispatcher.FileReadyEvent(outputFile))
        return Result.SUCCESS to BaseInputData.FileOutput(outputFile)
    }

    companion object {

        private const val CONTENT_RESOLUTION = 1024
        private const val ROOT_DIRECTORY = "RenderManager"
        private const val RUNNING = "Running ResizingImageWorker"
        private const val DONE = "Done running ResizingImageWorker"

        /**
         * Throws NullPointerException when cropConfig, workerId or imagePath is null, and copies
         * the crop floats as they are.
         */
        fun createInputData(postData: PostData, taskId: String): Data {
            val cropConfig = postData.cropConfig!!
            val map = mapOf(
                "taskId" to taskId,
                "workerId" to postData.workerId!!,
                "imagePath" to postData.imagePath!!,
                "cropInfoScale" to cropConfig.cropInfoScale,
                "cropInfoViewBitmapWidth" to cropConfig.cropInfoViewBitmapWidth,
                "cropInfoViewImageTop" to cropConfig.cropInfoViewImageTop,
                "cropInfoVewImageLeft" to cropConfig.cropInfoViewImageLeft,
                "cropTop" to cropConfig.cropTop,
                "cropLeft" to cropConfig.cropLeft,
                "cropWidth" to cropConfig.cropWidth,
                "cropHeight" to cropConfig.cropHeight
            )
            return ResizingImageInput(map).toData()
        }
    }

    class ImageWorkRequestFactory {

        fun createWorkRequest(postData: PostData, taskId: String): OneTimeWorkRequest {
            val inputData = ResizingImageWorker.createInputData(postData, taskId)
            return OneTimeWorkRequest.Builder(ResizingImageWorker::class.java)
                .addTag("androidNative")
                .setInputData(inputData)
                .build()
        }
    }

    /**
     * Each delegated property reads the entry whose key equals its name, so a missing or mistyped
     * key fails only when that property is read.
     */
    private class ResizingImageInput(map: Map<String, Any?>) :
        BaseInputData(map) {

        val taskId: String by map
        val workerId: String by map
        val imagePath: String by map
        val cropInfoScale: Float by map
        val cropInfoViewBitmapWidth: Float by map
        val cropInfoViewImageTop: Float by map
        val cropInfoVewImageLeft: Float by map
        val cropTop: Float by map
        val cropLeft: Float by map
        val cropWidth: Float by map
        val cropHeight: Float by map
    }

    /**
     * The arguments are positional, so their order must follow CropConfig's constructor.
     */
    private fun ResizingImageInput.toCropParams(): CropConfig = CropConfig(
        cropInfoScale,
        cropInfoViewBitmapWidth,
        cropInfoViewImageTop,
        cropInfoVewImageLeft,
        cropTop,
        cropLeft,
        cropWidth,
        cropHeight
    )
}
