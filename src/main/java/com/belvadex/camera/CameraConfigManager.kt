package com.belvadex.camera

/**
 * The camera settings that the video workers follow.
 */
class CameraConfigManager {

    /**
     * The longest clip, in seconds, that the camera config allows; the video commands trim longer
     * clips to it.
     */
    var durationLimit: Float = 60f
}
