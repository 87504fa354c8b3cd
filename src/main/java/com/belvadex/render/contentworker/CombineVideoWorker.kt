/*
 * Builds the final video for a post: it checks the source video and the overlay file, reads the
 * source's rotation and size, sets up a VideoFilterCommand to scale, optionally mirror, crop
 * square and overlay, runs it, and publishes the resulting file. doWork drives these steps in a
 * fixed order. The injected lateinit fields must be filled before any of them is read, and the
 * work directory must exist before the output path is built. The result is reported twice: as the
 * worker's output data and as a FileReadyEvent.
 */
package com.belvadex.render.contentworker

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.work.WorkerParameters
import com.belvadex.camera.CameraConfigManager
import com.belvadex.di.WorkerRegistry
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.RenderEventSource
import com.belvadex.render.util.FileUtils
import com.belvadex.render.video.VideoFilterCommand
import timber.log.Timber
import java.io.File

/**
 * Worker that scales the input video, compensates for the rotation stored in its metadata,
 * crops it square and combines it with the overlay produced by the asset worker.
 */
@Suppress("unused")
class CombineVideoWorker(context: Context, params: WorkerParameters)
	: AbstractRenderWorker(context, params) {

	lateinit var input: VideoWorkInput
	lateinit var assetworkerOutput: BaseInputData.FileOutput
	lateinit var cameraConfigManager: CameraConfigManager
	private lateinit var rootDirectory: File
	private lateinit var workDirectory: File

	/**
	 * Reads the rotation tag as a string such as "90". The !! throws NullPointerException when the
	 * file has no rotation metadata, and that exception fails the whole work.
	 */
	private fun extractRotation(file: File): String {
		val retriever = MediaMetadataRetriever()
		retriever.setDataSource(file.path)
		val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
		retriever.release()

		Timber.i("Rotation: %s.", rotation)
		return rotation!!
	}

	/**
	 * Creates RenderManager under the app's external files directory, then a per-worker folder
	 * inside it, and throws when either directory cannot be ensured.
	 */
	private fun createWorkDirectories(workerId: String) {
		val externalFilesDir = applicationContext.getExternalFilesDir(null)
		rootDirectory = FileUtils.ensureDirectory(File(externalFilesDir, "RenderManager"))
			?: throw Exception("Error creating root directory for publish manager")
		workDirectory = FileUtils.ensureDirectory(File(rootDirectory, input.workerId))
			?: throw Exception("Error creating work directory for $workerId")
	}

	override fun doWork(): Result {
		// Must come first, because input and the other lateinit fields are read below, and reading
		// one before it is assigned throws UninitializedPropertyAccessException.
		WorkerRegistry.inject(this)
		setTaskId(input.taskId)
		createWorkDirectories(input.workerId)

		val overlayPath = assetworkerOutput.filePath
		val videoFile = File(input.videoPath)
		FileUtils.checkFile(videoFile)

		val overlayFile = File(overlayPath)
		FileUtils.checkFile(overlayFile)

		val rotation = extractRotation(videoFile)
		// For workerId "w1" this gives Content-w1.mp4 inside the work directory, so a rerun with
		// the same id targets the same path.
		val outputFileName = String.format("Content-%s.mp4", input.workerId)
		val outputFile = File(workDirectory, outputFileName)
		val videoSize = ffmpeg.VideoProbe.readSize(videoFile)
		Timber.d(
			"Video Size: %s, %s.", videoSize.width, videoSize.height)

		val videoFilterCommand = VideoFilterCommand(applicationContext,
		                                            videoFile,
		                                            outputFile,
		                                            cameraConfigManager.durationLimit)
		configureEncoder(videoFilterCommand,
		                 input,
		                 videoSize,
		                 rotation,
		                 overlayFile).execute()

		setOutputData(BaseInputData.FileOutput(outputFile).toData())
		renderEventSource().dispatcher().dispatch(RenderEventSource.EventDispatcher.FileReadyEvent(outputFile))
		return Result.SUCCESS
	}

	private fun configureEncoder (videoFilterCommand: VideoFilterCommand,
	                              videoInput: VideoWorkInput,
	                              videoSize: ffmpeg.VideoSize,
	                              rotation: String,
	                              overlayFile: File): VideoFilterCommand {
		// The scale size is fixed at 1024 whatever the source dimensions, and mirroring follows
		// only the front-camera flag.
		videoFilterCommand.setScaleSize(1024)
		videoFilterCommand.setFlipHorizontal(videoInput.usingFrontCamera)
		if (videoInput.isFromCamera) {
			val wideVideoSize = videoSize.width
			val tallVideoSize = videoSize.height
			// Larger side of the frame. For a 1920x1080 source it is 1920, so rotation "270" gives
			// offset (1920, 0), "180" gives (1920, 1080), and "0", "90" or any unrecognised value
			// gives (0, 0).
			val maxVideoSize = if (wideVideoSize > tallVideoSize) wideVideoSize else tallVideoSize
			when (rotation) {
				"0"   -> videoFilterCommand.setCropOffset(0, 0)
				"90"  -> {
					videoFilterCommand.setCropOffset(0, 0)
				}
				"180" -> videoFilterCommand.setCropOffset(wideVideoSize, tallVideoSize)
				"270" -> {
					videoFilterCommand.setCropOffset(maxVideoSize, 0)
				}
				else  -> videoFilterCommand.setCropOffset(0, 0)
			}
			videoFilterCommand.setSquareCrop(true)
		}
		else {
			videoFilterCommand.setSquareCrop(true)
		}

		videoFilterCommand.setOverlayFile(overlayFile)
		videoFilterCommand.setImageSequenceOutput(false)
		return videoFilterCommand
	}
}
