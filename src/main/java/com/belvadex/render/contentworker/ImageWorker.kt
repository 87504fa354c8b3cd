/*
 * Produces the content file of an image post from a still or animated source and an overlay made
 * earlier, then reports it as output data and as a FileReadyEvent. The companion builds the
 * WorkManager input map from PostData, InputData reads the same keys back by property name, and
 * doWork passes them, together with the overlay path, to renderImage. Still images go through
 * crop, bitmap overlay and JPEG encoding. Animated ones start from a copy of the overlay file and
 * go through VideoUtils.prepareVideo. Failures surface as thrown exceptions rather than as a
 * failure result.
 */
package com.belvadex.render.contentworker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.belvadex.apng.ImageManager
import com.belvadex.di.WorkerRegistry
import com.belvadex.render.AbstractRenderWorker
import com.belvadex.render.BaseInputData
import com.belvadex.render.RenderEventSource
import com.belvadex.render.assetworker.CropImageSaver
import com.belvadex.render.data.CropConfig
import com.belvadex.render.data.PostData
import com.belvadex.render.util.BitmapSaver
import com.belvadex.render.util.FileUtils
import com.belvadex.render.util.VideoUtils
import timber.log.Timber
import java.io.File

/**
 * Worker that produces the content file of an image post. Still images are cropped and
 * combined with the overlay; for animated images the overlay output is copied and
 * processed as a video.
 */
@Suppress("unused")
class ImageWorker(context: Context, params: WorkerParameters) : AbstractRenderWorker(context, params) {

	lateinit var imageManager: ImageManager


	/**
	 * Returns SUCCESS paired with the output file descriptor, or throws. The output is
	 * Content-<workerId>.jpg for still images and Content-<workerId>.mp4 for animated ones, under
	 * RenderManager/<workerId> in the external files directory.
	 */
	private fun renderImage (inputData: InputData, overlayPath: String): Pair<Result, BaseInputData> {
		val externalFilesDir = applicationContext.getExternalFilesDir(null)
		val rootDirectory = FileUtils.ensureDirectory(File(externalFilesDir, "RenderManager"))
		if (rootDirectory == null) {
			throw Exception("Error creating root directory for publish manager")
		}

		val workDirectory = FileUtils.ensureDirectory(File(rootDirectory, inputData.workerId))
		if (workDirectory == null) {
			throw Exception("Error creating work directory for " + inputData.workerId)
		}
		val ext = if (inputData.isAnimated) ".mp4" else ".jpg"
		val imageName = "Content-" + inputData.workerId + ext
		val outputFile = File(workDirectory, imageName)

		// Only still images are cropped
		if (!inputData.isAnimated) {
			val photoConfig = toRenderConfig(inputData)
			val croppedFile = File(workDirectory, "Cropped-${inputData.workerId}.png")
			// The crop is written to Cropped-<workerId>.png, and the returned path, not
			// inputData.imagePath, is what gets loaded next.
			val imagePath = CropImageSaver().saveCropToFile(photoConfig,
			                                                inputData.imagePath,
			                                                croppedFile)
			var bitmap = imageManager.loadBitmap(imagePath)
			val overlay = BitmapFactory.decodeFile(overlayPath)
			// When the overlay cannot be decoded, the cropped bitmap is saved without it. When the
			// bitmap itself fails to load, nothing is saved.
			if (overlay != null) {
				bitmap = bitmap?.let { BitmapSaver.combine(it, overlay, 1024) }
			}
			if (bitmap != null) {
				BitmapSaver.saveToFile(bitmap, outputFile, Bitmap.CompressFormat.JPEG, 85)
			}
			// Success is decided by the file being present on disk, not by a result from the save
			// call.
			if (outputFile.exists()) {
				Timber.d("Done running ImageWorker")

				renderEventSource().dispatcher().dispatch(RenderEventSource.EventDispatcher.FileReadyEvent(outputFile))
				return Result.SUCCESS to BaseInputData.FileOutput(outputFile)
			}
			else {
				throw Exception("ErrorOutput locating " + outputFile.name)
			}

		}
		// Animated image
		else {
			val overlay = File(overlayPath)
			FileUtils.checkFile(overlay)

			val retriever = MediaMetadataRetriever()
			// The overlay is copied over any existing file of that name, and both the copy and the
			// original overlay are passed to prepareVideo.
			overlay.copyTo(outputFile, true)
			val animatedDecodeFile = VideoUtils.prepareVideo(applicationContext,
			                                                 retriever,
			                                                 outputFile,
			                                                 overlay)
			retriever.setDataSource(animatedDecodeFile?.path)
			retriever.release()

			// This is an identity comparison, so the overlay file is deleted unless prepareVideo
			// returned that very File object.
			if (animatedDecodeFile !== overlay) {
				overlay.delete()
			}

			if (animatedDecodeFile != null) {
				if (animatedDecodeFile.exists()) {
					Timber.d("Done running ImageWorker")

					renderEventSource().dispatcher().dispatch(RenderEventSource.EventDispatcher.FileReadyEvent(animatedDecodeFile))
					return Result.SUCCESS to
						BaseInputData.FileOutput(
							animatedDecodeFile)
				}
				else {
					throw Exception("ErrorOutput locating " + animatedDecodeFile.name)
				}
			}
			else {
				throw java.lang.NullPointerException()
			}
		}
	}

	override fun doWork(): Result {
		WorkerRegistry.inject(this)
		// Both the crop fields and the overlay path come from this worker's single input map. That
		// map must therefore hold the InputData keys as well as the key FileOutput reads.
		val inputData = InputData(this.inputData.keyValueMap)
		setTaskId(inputData.taskId)
		val overlayPath = BaseInputData.FileOutput(this.inputData.keyValueMap).filePath
		val outputFileData = renderImage(inputData, overlayPath)
		setOutputData(outputFileData.second.toData())
		return outputFileData.first
	}

	/**
	 * The arguments are positional and must follow CropConfig's constructor order.
	 */
	private fun toRenderConfig (inputData: InputData): CropConfig {
		return CropConfig(inputData.cropInfoScale,
		                  inputData.cropInfoViewBitmapWidth,
		                  inputData.cropInfoViewImageTop,
		                  inputData.cropInfoVewImageLeft,
		                  inputData.cropTop,
		                  inputData.cropLeft,
		                  inputData.cropWidth,
		                  inputData.cropHeight)
	}

	// The property names are the keys of the input data map
	private class InputData(map: Map<String, Any?>) : BaseInputData(map) {
		/**
		 * Each property throws NoSuchElementException on first access if its key is absent from
		 * the map.
		 */
		val taskId: String by map
		val workerId: String by map
		val imagePath: String by map
		/**
		 * Picks the branch in renderImage and the output extension.
		 */
		val isAnimated: Boolean by map
		val cropInfoScale: Float by map
		val cropInfoViewBitmapWidth: Float by map
		val cropInfoViewImageTop: Float by map
		val cropInfoVewImageLeft: Float by map
		val cropTop: Float by map
		val cropLeft: Float by map
		val cropWidth: Float by map
		val cropHeight: Float by map
	}

	@Suppress("MemberVisibilityCanBePrivate")
	class WorkRequestFactory {
		/**
		 * Tags the request androidNative and fills its input from createInputData.
		 */
		fun createWorkRequest (postData: PostData,
		                       taskId: String): OneTimeWorkRequest {
			return OneTimeWorkRequest
				.Builder(ImageWorker::class.java)
				.addTag("androidNative")
				.setInputData(InputDataFactory.createInputData(postData, taskId))
				.build()
		}
	}

	companion object InputDataFactory {
		fun createInputData (postData: PostData,
		                     taskId: String): Data {
			// Each !! throws NullPointerException when the PostData lacks the crop config, image
			// path, media format or worker id, so no request can be built for an incomplete post.
			@Suppress("DEPRECATION") val photoConfig = postData.cropConfig!!
			val imagePath = postData.imagePath!!
			val isAnimated =
				isAnimatedFormat(
					postData.mediaInfo?.format!!)
			@Suppress("DEPRECATION")
			val workerId = postData.workerId!!

			// Keys must match the InputData property names exactly, including
			// cropInfoVewImageLeft, which is filled from photoConfig.cropInfoViewImageLeft.
			return InputData(mapOf(
				"taskId" to taskId,
				"workerId" to workerId,
				"imagePath" to imagePath,
				"isAnimated" to isAnimated,
				"cropInfoScale" to photoConfig.cropInfoScale,
				"cropInfoViewBitmapWidth" to photoConfig.cropInfoViewBitmapWidth,
				"cropInfoViewImageTop" to photoConfig.cropInfoViewImageTop,
				"cropInfoVewImageLeft" to photoConfig.cropInfoViewImageLeft,
				"cropTop" to photoConfig.cropTop,
				"cropLeft" to photoConfig.cropLeft,
				"cropWidth" to photoConfig.cropWidth,
				"cropHeight" to photoConfig.cropHeight)).toData()
		}

		/**
		 * The check ignores case, so "GIF" and "apng" count as animated, while any other format,
		 * such as "png", does not.
		 */
		private fun isAnimatedFormat (format: String): Boolean {
			return if (format.equals("gif",
			                         ignoreCase = true) || format.equals("apng",
			                                                             ignoreCase = true)) {
				true
			}
			else false
		}
	}
}
