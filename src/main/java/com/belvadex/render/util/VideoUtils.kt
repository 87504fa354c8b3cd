/*
 * Points a caller's MediaMetadataRetriever at a local video through a file Uri, turning any
 * RuntimeException from setDataSource into null so that callers test the result instead of
 * catching.
 */
package com.belvadex.render.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

object VideoUtils {

    /**
     * Opens video, the worker's copy of source, with the retriever. Returns it, or null when the
     * retriever can't read it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepareVideo(context: Context, retriever: MediaMetadataRetriever, video: File, source: File): File? =
        try {
            retriever.setDataSource(context, Uri.fromFile(video))
            video
        } catch (e: RuntimeException) {
            null
        }
}
