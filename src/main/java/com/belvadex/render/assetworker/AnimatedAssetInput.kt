/*
 * Holds the parameters of one animated-asset render job and turns them into a WorkManager request
 * for AnimatedAssetWorker, tagged "androidNative", whose input data comes from the inherited
 * toData().
 */
package com.belvadex.render.assetworker

import androidx.work.OneTimeWorkRequest
import com.belvadex.render.BaseInputData

class AnimatedAssetInput(map: Map<String, Any>) : BaseInputData(map) {

    /**
     * Each property reads the map entry whose key equals its name, so keys must match exactly,
     * cropInfoVewImageLeft included; a missing key throws NoSuchElementException and a value of
     * another type throws ClassCastException when read.
     */
    val taskId: String by map
    val workerId: String by map
    val assetUrl: String by map
    val imagePath: String by map
    val isAnimated: Boolean by map

    val cropInfoScale: Float by map
    val cropInfoViewBitmapWidth: Float by map
    val cropInfoViewImageTop: Float by map
    val cropInfoVewImageLeft: Float by map

    val cropTop: Float by map
    val cropLeft: Float by map
    val cropWidth: Float by map
    val cropHeight: Float by map

    val stickerLeft: Float by map
    val stickerTop: Float by map
    val stickerRight: Float by map
    val stickerBottom: Float by map

    val stickerExtension: String by map
    val stickerRotation: Float by map
    val stickerScale: Float by map
    val stickerCenterY: Float by map
    val stickerCenterX: Float by map

    fun toWorkRequest(): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(AnimatedAssetWorker::class.java)
            .addTag("androidNative")
            .setInputData(toData())
            .build()
}
