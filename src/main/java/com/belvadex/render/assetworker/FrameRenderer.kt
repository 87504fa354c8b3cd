/*
 * StaticAssetWorker passes 1024 as size and, for a single overlay, a plain file name as the
 * pattern.
 */
package com.belvadex.render.assetworker

import java.io.File

/**
 * Renders the sticker's frames into outputDirectory, named by frameNamePattern, and returns how
 * long each frame shows, in ms.
 */
interface FrameRenderer {
    fun renderFrames(input: StaticAssetInput, outputDirectory: File,
                     frameNamePattern: String, size: Int): ArrayList<Long>
}
