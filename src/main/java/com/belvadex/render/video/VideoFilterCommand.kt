/*
 * Builds and runs one ffmpeg command that square-crops a source video. It can also scale and
 * mirror the video, lay an overlay input on top and take audio from a separate file. The output is
 * either a video file or a numbered JPEG sequence in a directory. The constructor clears any
 * existing target and reads the source size. Input order fixes the stream indices: the source is
 * 0, the overlay is 1 when set, and the audio comes after them.
 */
package com.belvadex.render.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import ffmpeg.FfmpegCommand
import ffmpeg.VideoProbe
import java.io.File
import java.util.Locale

/**
 * Builds one ffmpeg command line. The setters must be called before buildCommand() because it
 * reads their current values.
 */
class VideoFilterCommand(context: Context, private val sourceVideo: File, private val targetVideo: File, private val durationLimit: Float) :
        FfmpegCommand(context) {
    /**
     * A value of 0 or less means no scale step, for the video and for the overlay alike.
     */
    private var scaleSize: Int = 0

    private var overlayFile: File? = null
    private var audioFile: File? = null

    private var cropX: Int = 0
    private var cropY: Int = 0
    private val videoWidth: Int
    private val videoHeight: Int

    private var imageSequenceOutput = false
    private var squareCrop: Boolean = false
    /**
     * Defaults to true, so hflip is added unless setFlipHorizontal(false) is called before
     * buildCommand().
     */
    private var flipHorizontal = true

    /**
     * The overlay is input 1 because buildInputs() appends it right after the source.
     */
    private val overlayInputIndex = 1

    private fun buildFilterComplex(): String {
        val filterBuilder = StringBuilder()

        // The crop side is the shorter dimension, so 1280x720 gives 720.
        var cropSize = videoWidth
        if (videoWidth >= videoHeight) {
            cropSize = videoHeight
        }

        if (squareCrop) {
            filterBuilder
                .append(String.format(Locale.US, "[0:v]crop=%1\$s:%1\$s", cropSize))
        } else {
            filterBuilder
                .append(String.format(Locale.US, "[0:v]crop=%1\$s:%1\$s:%2\$s:%3\$s", cropSize, cropX, cropY))
        }


        if (scaleSize > 0) {
            filterBuilder.append(String.format(Locale.US, ",scale=%1\$s:%1\$s", scaleSize))
        }

        if (flipHorizontal) {
            filterBuilder.append(",hflip")
        }

        // The processed video is labelled [finalVideo] so that overlay can take it as its first
        // input. With scaleSize 480, the overlay part becomes
        // "[1]scale=480:480[scaledFrame];[finalVideo][scaledFrame]overlay".
        if (overlayFile != null) {
            filterBuilder.append("[finalVideo]")
            filterBuilder.append(";")

            val isOverlayNeedResize = scaleSize > 0
            val overlayStream = if (isOverlayNeedResize) "[scaledFrame]" else "[$overlayInputIndex]"
            if (isOverlayNeedResize) {
                filterBuilder.append(String.format(Locale.ENGLISH, "[%1\$s]scale=%2\$s:%2\$s", overlayInputIndex, scaleSize))
                filterBuilder.append("[scaledFrame]")
                filterBuilder.append(";")
            }

            filterBuilder.append(String.format(Locale.ENGLISH, "[finalVideo]%1\$soverlay", overlayStream))
        }

        return String.format("-filter_complex \"%1\$s\"", filterBuilder.toString())
    }

    private fun buildInputs(): String {
        val inputsBuilder = StringBuilder()
        inputsBuilder.append(buildInputArg(sourceVideo))
        if (overlayFile != null) {
            inputsBuilder.append(" ").append(buildInputArg(overlayFile!!))
        }
        // In image-sequence mode the audio is not an input.
        if (!imageSequenceOutput) {
            if (audioFile != null) {
                inputsBuilder.append(" ").append(buildInputArg(audioFile!!))
            }
        }

        return inputsBuilder.toString()
    }

    private fun buildOutputArgs(): String {
        val outputArgsBuilder = StringBuilder()

        // The audio stream is mapped from input 2 when an overlay is present and from input 1
        // otherwise. This matches the order used in buildInputs().
        if (audioFile != null) {
            outputArgsBuilder.append(String.format("-map 0:v -map %1\$s:a", if (overlayFile != null) 2 else 1)).append(" ")
        }

        // Frames are written at 30 per second as 1.jpeg, 2.jpeg and so on inside the target path,
        // which run() creates as a directory.
        if (imageSequenceOutput) {
            outputArgsBuilder.append(String.format(Locale.ENGLISH, "-r 30")).append(" ")
            outputArgsBuilder.append(targetVideo.absolutePath + "/%d.jpeg")
        } else {
            outputArgsBuilder.append(String.format(Locale.ENGLISH, "-preset faster -strict -2 -crf 27 -shortest \"%1\$s\"", targetVideo.absolutePath))
        }

        return outputArgsBuilder.toString()
    }

    override fun run() {
        // The constructor deleted any earlier target, so the directory has to be created again
        // before ffmpeg writes frames into it.
        if (imageSequenceOutput) {
            targetVideo.mkdir()
        }
        super.run()
    }

    private val videoDurationSeconds: Float
        get() = getDurationSeconds(sourceVideo)

    /**
     * The trim arguments go before all inputs, so as input options they apply only to the first
     * input, the source video.
     */
    override fun buildCommand(): String {
        val trimCommand =
            if (videoDurationSeconds > durationLimit) {
                buildTrimArgs(Math.round(durationLimit)) + buildInputs()
            } else {
                buildInputs()
            }

        return String.format("ffmpeg %1\$s %2\$s %3\$s", trimCommand, buildFilterComplex(), buildOutputArgs())
    }

    /**
     * Returns 0 if the metadata can't be read or parsed, so buildCommand() adds no trim for a
     * non-negative limit.
     */
    private fun getDurationSeconds(file: File): Float {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file))
            return mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toFloat() / 1000
        } catch (exception: Exception) {
            return 0f
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    fun setScaleSize(size: Int) {
        scaleSize = size
    }

    fun setOverlayFile(file: File) {
        overlayFile = file
    }

    /**
     * Produces the same hh:mm:ss form as the crop command, so 90 gives "00:01:30".
     */
    private fun buildTrimArgs(duration: Int): String {
        return String.format(
            Locale.ENGLISH,
            "-ss 00:00:00  -t %02d:%02d:%02d ",
            duration / 3600, duration % 3600 / 60, duration % 60
        )
    }

    private fun buildInputArg(file: File): String {
        return String.format("-i \"%1\$s\"", file.absolutePath)
    }

    fun setCropOffset(x: Int, y: Int) {
        cropX = x
        cropY = y
    }

    fun setSquareCrop(isSquare: Boolean) {
        squareCrop = isSquare
    }

    fun setImageSequenceOutput(output: Boolean) {
        imageSequenceOutput = output
    }

    fun setFlipHorizontal(flip: Boolean) {
        flipHorizontal = flip
    }

    /**
     * The directory's files are deleted first because File.delete() does not remove a directory
     * that still has files in it. The width and height are read once here and used for every later
     * crop.
     */
    init {
        if (targetVideo.exists()) {
            if (targetVideo.isDirectory) {
                val files = targetVideo.listFiles()
                for (file in files) {
                    file.delete()
                }
            }
            targetVideo.delete()
        }

        val videoInfo = VideoProbe.readSize(sourceVideo)
        videoWidth = videoInfo.width
        videoHeight = videoInfo.height
    }

    companion object
}
