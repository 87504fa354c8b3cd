/*
 * Delegated properties read the map lazily, so a missing or mistyped entry fails on first use
 * rather than in the constructor. toWorkRequest wraps the same map as the input of a
 * StaticAssetWorker request, tagged androidNative so the work can be looked up by that tag.
 */
package com.belvadex.render.assetworker

import androidx.work.OneTimeWorkRequest
import com.belvadex.render.BaseInputData

/**
 * Each property reads the map entry of the same name, as RenderRequestFactory writes it. duration
 * is the clip's length in ms, 0 for a picture.
 */
class StaticAssetInput(map: Map<String, Any?>) : BaseInputData(map) {

    val taskId: String by map
    val workerId: String by map
    val assetUrl: String by map
    val duration: Int by map

    val stickerWidth: Float by map
    val stickerHeight: Float by map
    val stickerExtension: String by map
    val stickerX: Float by map
    val stickerY: Float by map
    val stickerRotation: Float by map
    val stickerScale: Float by map

    fun toWorkRequest(): OneTimeWorkRequest =
        OneTimeWorkRequest.Builder(StaticAssetWorker::class.java)
            .addTag("androidNative")
            .setInputData(toData())
            .build()
}
