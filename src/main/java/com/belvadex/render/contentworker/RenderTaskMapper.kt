/*
 * Turns a render task's metadata into WorkManager input for the video workers, under the keys that
 * VideoWorkInput reads back by property name.
 */
package com.belvadex.render.contentworker

import androidx.work.Data
import com.belvadex.render.model.RenderTask

class RenderTaskMapper {

    fun createWorkData(renderTask: RenderTask): Data {
        val postData = renderTask.metadata
        // Throws NullPointerException when workerId or videoPath is missing, while a null
        // isFromCamera becomes true.
        val workerId = postData.workerId!!
        val isFromCamera: Boolean = postData.isFromCamera
            ?: true
        val videoPath: String = postData.videoPath!!
        val map = mapOf(
            "taskId" to renderTask.id,
            "workerId" to workerId,
            "isFromCamera" to isFromCamera,
            "videoPath" to videoPath,
            "usingFrontCamera" to postData.usingFrontCamera
        )
        return VideoWorkInput(map).toData()
    }
}
