/*
 * Typed view over video worker input, where each property reads the map entry named exactly like
 * it.
 */
package com.belvadex.render.contentworker

import com.belvadex.render.BaseInputData

class VideoWorkInput(map: Map<String, Any?>) : BaseInputData(map) {

    val taskId: String by map
    val workerId: String by map
    val isFromCamera: Boolean by map
    val videoPath: String by map
    val usingFrontCamera: Boolean by map

}
