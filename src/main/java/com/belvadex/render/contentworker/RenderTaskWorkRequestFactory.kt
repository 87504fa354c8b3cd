/*
 * Builds the one-time WorkManager request for a video render task. RenderTaskMapper supplies the
 * input data, and whether the metadata carries an asset URL picks CombineVideoWorker or
 * ResizeVideoWorker. Both requests get the same input and the androidNative tag.
 */
package com.belvadex.render.contentworker

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import com.belvadex.render.data.PostData
import com.belvadex.render.model.RenderTask

class RenderTaskWorkRequestFactory(private val mapper: RenderTaskMapper) {

    fun createWorkRequest(renderTask: RenderTask): OneTimeWorkRequest {
        val postData: PostData = renderTask.metadata
        val workData: Data = mapper.createWorkData(renderTask)
        return when {
            needsCombine(postData) -> {
                OneTimeWorkRequest.Builder(CombineVideoWorker::class.java)
                    .addTag("androidNative")
                    .setInputData(workData)
                    .build()
            }
            else -> {
                OneTimeWorkRequest.Builder(ResizeVideoWorker::class.java)
                    .setInputData(workData)
                    .addTag("androidNative")
                    .build()
            }
        }
    }

    /**
     * A non-null assetUrl means the video is combined with an asset, and null means a plain
     * resize.
     */
    private fun needsCombine(postData: PostData): Boolean =
        postData.assetUrl != null
}
