/*
 * Holds one CameraConfigManager and one ImageManager for the whole process and gives every worker
 * the same instances. A durationLimit set on cameraConfigManager therefore applies to every video
 * worker injected afterwards.
 */
package com.belvadex.di

import com.belvadex.apng.ImageManager
import com.belvadex.camera.CameraConfigManager
import com.belvadex.render.BaseInputData
import com.belvadex.render.contentworker.CombineVideoWorker
import com.belvadex.render.contentworker.ImageWorker
import com.belvadex.render.contentworker.ResizeVideoWorker
import com.belvadex.render.contentworker.ResizingImageWorker
import com.belvadex.render.contentworker.VideoWorkInput

/**
 * Sets what the content workers read before they run: their input, from the worker's input data,
 * and the shared managers. The app changes the camera config here.
 */
object WorkerRegistry {

    val cameraConfigManager = CameraConfigManager()
    private val imageManager = ImageManager()

    fun inject(worker: CombineVideoWorker) {
        worker.input = VideoWorkInput(worker.inputData.keyValueMap)
        // Reads filePath from the same input map, where a chain has merged in the previous
        // worker's output. FileOutput reads the key only when the property is used, so a missing
        // key fails then, not here.
        worker.assetworkerOutput = BaseInputData.FileOutput(worker.inputData.keyValueMap)
        worker.cameraConfigManager = cameraConfigManager
    }

    fun inject(worker: ResizeVideoWorker) {
        worker.input = VideoWorkInput(worker.inputData.keyValueMap)
        worker.cameraConfigManager = cameraConfigManager
    }

    fun inject(worker: ImageWorker) {
        worker.imageManager = imageManager
    }

    fun inject(worker: ResizingImageWorker) {
        worker.imageManager = imageManager
    }
}
