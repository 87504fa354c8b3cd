/*
 * Runs as a WorkManager job that crops, rotates and scales one recorded video to the 1024 content
 * resolution. doWork reads its VideoWorkInput and makes a per-worker directory under the app's
 * external files. It then reads the source rotation and size and hands them, with the camera
 * duration limit, to CropRotateCommand. The finished file is set as output data and also announced
 * through the render event source.
 */
package com.belvadex.render.contentworker

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.work.WorkerParameters
import com.belvadex.di.WorkerRegistry
import com.belvadex.camera.CameraConfigManager
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.RenderEventSource
import com.belvadex.render.video.CropRotateCommand
import com.belvadex.render.util.FileUtils
import ffmpeg.VideoProbe
import timber.log.Timber
import java.io.File

/**
 * Worker that receives a video and resizes it to the content resolution, used when the content
 * is not combined with an asset.
 */
class ResizeVideoWorker(
    context: Context,
    params: WorkerParameters
) : AbstractRenderWorker(context, params) {

    private lateinit var rootDirectory: File
    private lateinit var workDirectory: File
    lateinit var input: VideoWorkInput
    /**
     * input and cameraConfigManager are never assigned in this class, so they must already be set
     * when doWork reads them after the inject call; otherwise reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraConfigManager: CameraConfigManager

    override fun doWork(): Result {
        Timber.d("Running ResizeVideoWorker")
        WorkerRegistry.inject(this)
        setTaskId(input.taskId)
        prepareDirectories(input.workerId)

        val videoFile = File(input.videoPath)
        FileUtils.checkFile(videoFile)

        val rotation = readRotation(videoFile)
        // Create video file for this task
        val fileName = String.format("Content-%s.mp4", input.workerId)
        val contentFile = File(workDirectory, fileName)
        val info = VideoProbe.readSize(videoFile)
        CropRotateCommand(
            applicationContext,
            info,
            rotation,
            videoFile,
            contentFile,
            CONTENT_RESOLUTION,
            input.usingFrontCamera,
            cameraConfigManager.durationLimit
        ).execute()

        // Answer with the result.
        setOutputData(BaseInputData.FileOutput(contentFile).toData())
        renderEventSource().dispatcher().dispatch(RenderEventSource.EventDispatcher.FileReadyEvent(contentFile))
        return Result.SUCCESS
    }

    /**
     * Both lateinit directory fields are filled here, and a directory that cannot be made throws
     * instead of returning.
     */
    private fun prepareDirectories(workerId: String) {
        rootDirectory = FileUtils.ensureDirectory(File(applicationContext.getExternalFilesDir(null), ROOT_DIRECTORY))
            ?: throw Exception("Error creating root directory for publish manager")
        workDirectory = FileUtils.ensureDirectory(File(rootDirectory, input.workerId))
            ?: throw Exception("Error creating work directory for $workerId")
    }

    private fun readRotation(videoFile: File): Int {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoFile.path)
        val rotateInfo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        retriever.release()
        Timber.i("Rotation: %s.", rotateInfo)
        // The rotation tag is text in degrees, so "90" becomes 90.
        return rotateInfo.toInt()
    }

    companion object {

        private const val CONTENT_RESOLUTION = 1024
        private const val ROOT_DIRECTORY = "RenderManager"
    }
}
