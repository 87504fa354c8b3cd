/*
 * Stands in for the host in tests. runChain runs work requests one after another on the calling
 * thread and passes each worker's output on as the next worker's input. registerClip and register
 * make a clip's rotation and duration readable through Robolectric's MediaMetadataRetriever
 * shadow. registerClip probes the real file with ffprobe and hands the values to register, so a
 * clip must be registered before any code reads its metadata.
 */
package com.belvadex.example

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The part of the app's host that the example and the tests play: WorkManager running a chain of
 * requests, and the device reading a clip's metadata.
 */
object Host {

    /**
     * Runs the requests in order, as WorkManager runs a chain: each worker is created from its
     * class with (Context, WorkerParameters), its input being the request's data with the output of
     * the worker before merged over it. Returns the last worker's output.
     */
    fun runChain(context: Context, vararg requests: OneTimeWorkRequest): Data {
        // Starts empty, so the first worker sees only its own request's data, and a call with no
        // requests returns empty Data.
        var output = Data(emptyMap())
        for (request in requests) {
            // The previous output is put last, so where both hold a key the previous output's
            // value wins; this is how a FileOutput's filePath reaches the next worker.
            val input = Data.Builder()
                .putAll(request.inputData.keyValueMap)
                .putAll(output.keyValueMap)
                .build()
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(input))
            // A worker that does not succeed ends the chain with an IllegalStateException naming
            // its class, and later requests never run.
            check(worker.doWork() == Worker.Result.SUCCESS) { "${request.workerClass.simpleName} failed" }
            output = worker.getOutputData()
        }
        return output
    }

    /**
     * Registers the clip's rotation and duration, read with ffprobe, as what the device's
     * MediaMetadataRetriever reads from it.
     */
    fun registerClip(context: Context, clip: File) {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                                     "-show_entries", "stream_side_data=rotation:format=duration",
                                     "-of", "default=nw=1", clip.path).start()
        // With default=nw=1 each line is key=value, e.g. rotation=-90 and duration=12.345000. The
        // output is read to its end before waitFor, so the process can't stall on a full pipe.
        val values = process.inputStream.bufferedReader().readLines()
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        check(process.waitFor() == 0) { "ffprobe could not read ${clip.path}" }
        // ffprobe gives the counter-clockwise turn, the device the clockwise one.
        val rotation = (360 - (values["rotation"]?.toDouble()?.toInt() ?: 0)) % 360
        // 12.345 s becomes 12345 ms, with any fraction of a ms cut off; a missing duration throws
        // NoSuchElementException from getValue.
        register(context, clip, rotation, (values.getValue("duration").toDouble() * 1000).toLong())
    }

    /**
     * Registers what the device reads from the clip, by its path and by its Uri.
     */
    fun register(context: Context, clip: File, rotation: Int, durationMs: Long) {
        // Each value is added under both the path and the Uri source, so a retriever opened with
        // either form finds it. The values are strings, the form in which extractMetadata returns
        // them.
        val uriSource = DataSource.toDataSource(context, Uri.fromFile(clip))
        for ((key, value) in mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "$rotation",
                                   MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs")) {
            ShadowMediaMetadataRetriever.addMetadata(clip.path, key, value)
            ShadowMediaMetadataRetriever.addMetadata(uriSource, key, value)
        }
    }
}
