/*
 * Helpers shared by the asset workers. The same workerId always yields the same directory, so
 * every worker of one post writes into one place and names its files by that id.
 */
package com.belvadex.render.assetworker

import android.content.Context
import com.belvadex.render.util.FileUtils
import java.io.File
import java.net.URL

/**
 * The worker's directory, externalFilesDir/RenderManager/<workerId>, as the content workers lay it
 * out. Failing to create it aborts the work with an exception.
 */
internal fun createWorkDirectory(context: Context, workerId: String): File =
    FileUtils.ensureDirectory(File(File(context.getExternalFilesDir(null), "RenderManager"), workerId))
        ?: throw Exception("Error creating work directory for $workerId")

/**
 * Copies the sticker at assetUrl, a file: or http: URL, into the file.
 */
internal fun fetchAsset(assetUrl: String, file: File): File {
    // An existing file is overwritten, and both streams are closed even when the copy fails.
    URL(assetUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}
