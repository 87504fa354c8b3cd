/*
 * Turns a RenderTask's metadata into WorkManager requests: a static one through StaticAssetInput
 * and an animated one through AnimatedAssetInput, each packing crop and sticker geometry into a
 * string-keyed map. Required metadata fields are unwrapped with !!, so a missing one throws
 * NullPointerException before any request is built. A missing workerId is replaced with a random
 * UUID, giving each such request its own id.
 */
package com.belvadex.render.assetworker

import android.media.MediaMetadataRetriever
import androidx.work.OneTimeWorkRequest
import com.belvadex.render.model.RenderTask
import timber.log.Timber
import java.util.UUID

class RenderRequestFactory {

    fun buildStaticRequest(renderTask: RenderTask): OneTimeWorkRequest {
        val postData = renderTask.metadata
        val assetUrl = postData.assetUrl!!
        // postData.duration is treated as a media path; when present, the file's length in
        // milliseconds is read, otherwise the duration is 0.
        val duration = postData.duration?.let(::readDuration) ?: 0
        val mediaInfo = postData.mediaInfo!!

        val staticAssetInput = StaticAssetInput(mapOf(
                "taskId" to renderTask.id,
                "workerId" to (postData.workerId ?: UUID.randomUUID().toString()),
                "assetUrl" to assetUrl,
                "duration" to duration,
                "stickerWidth" to mediaInfo.stickerWidth,
                "stickerHeight" to mediaInfo.stickerHeight,
                "stickerExtension" to (mediaInfo.stickerExtension ?: ""),
                "stickerX" to mediaInfo.stickerX,
                "stickerY" to mediaInfo.stickerY,
                "stickerRotation" to mediaInfo.stickerRotation,
                "stickerScale" to mediaInfo.stickerScale,
                "stickerCenterX" to mediaInfo.stickerCenterX,
                "stickerCenterY" to mediaInfo.stickerCenterY))

        return staticAssetInput.toWorkRequest()
    }

    fun buildAnimatedRequest(renderTask: RenderTask, isAnimated: Boolean): OneTimeWorkRequest {
        val postData = renderTask.metadata
        val assetUrl = postData.assetUrl!!
        val mediaInfo = postData.mediaInfo!!
        val cropConfig = postData.cropConfig!!
        val imagePath = postData.imagePath!!

        // Keys must match AnimatedAssetInput's property names, whose reads cast to Float or
        // Boolean, so the crop and sticker values put here need those types; stickerLeft and
        // stickerTop reuse stickerX and stickerY.
        val animatedAssetInput = AnimatedAssetInput(mapOf(
                "taskId" to renderTask.id,
                "workerId" to (postData.workerId ?: UUID.randomUUID().toString()),
                "assetUrl" to assetUrl,
                "imagePath" to imagePath,
                "isAnimated" to isAnimated,

                "cropInfoScale" to cropConfig.cropInfoScale,
                "cropInfoViewBitmapWidth" to cropConfig.cropInfoViewBitmapWidth,
                "cropInfoViewImageTop" to cropConfig.cropInfoViewImageTop,
                "cropInfoVewImageLeft" to cropConfig.cropInfoViewImageLeft,
                "cropTop" to cropConfig.cropTop,
                "cropLeft" to cropConfig.cropLeft,
                "cropWidth" to cropConfig.cropWidth,
                "cropHeight" to cropConfig.cropHeight,

                "stickerLeft" to mediaInfo.stickerX,
                "stickerTop" to mediaInfo.stickerY,
                "stickerRight" to mediaInfo.stickerRight,
                "stickerBottom" to mediaInfo.stickerBottom,

                "stickerWidth" to mediaInfo.stickerWidth,
                "stickerHeight" to mediaInfo.stickerHeight,
                "stickerExtension" to (mediaInfo.stickerExtension ?: ""),
                "stickerX" to mediaInfo.stickerX,
                "stickerY" to mediaInfo.stickerY,
                "stickerRotation" to mediaInfo.stickerRotation,
                "stickerScale" to mediaInfo.stickerScale,
                "stickerCenterX" to mediaInfo.stickerCenterX,
                "stickerCenterY" to mediaInfo.stickerCenterY))

        return animatedAssetInput.toWorkRequest()
    }

    private fun readDuration(path: String): Int {
        val retriever = MediaMetadataRetriever()
        // setDataSource throws IllegalArgumentException for a path it cannot use, which reaches
        // the caller of buildStaticRequest.
        retriever.setDataSource(path)
        // The duration metadata is a decimal string of milliseconds; if it is absent, parseInt
        // throws NumberFormatException.
        val duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        retriever.release()
        Timber.i("Duration: %s.", duration)
        return duration
    }
}
