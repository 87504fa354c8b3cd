/*
 * Builds an ffmpeg command line that crops a source video to a square whose side is the shorter
 * source dimension, can scale and mirror it, and writes the result to the target file. If the
 * file's reported duration is over durationLimit, a trim to the rounded limit goes in front of the
 * input. The crop settings are fixed once in init. The command string is rebuilt from them on each
 * buildCommand() call.
 */
package com.belvadex.render.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import ffmpeg.FfmpegCommand
import ffmpeg.VideoSize
import java.io.File
import java.util.Locale

internal class CropRotateCommand(
        context: Context, private val sourceInfo: VideoSize,
        private val rotation: Int,
        private val sourceFile: File,
        private val targetFile: File,
        private val scaleSize: Int,
        private val flipHorizontal: Boolean,
        private val durationLimit: Float) : FfmpegCommand(context) {
    private var cropX: Int = 0
    private var cropY: Int = 0

    private var squareCrop: Boolean = false

    private val sourceWidth: Int
        get() = sourceInfo.width

    private val sourceHeight: Int
        get() = sourceInfo.height

    private fun setCropOffset(x: Int, y: Int) {
        cropX = x
        cropY = y
    }

    private val videoDurationSeconds: Float
        get() = getDurationSeconds(sourceFile)

    /**
     * This is rebuilt on every read, so each buildCommand() call queries the file duration again.
     */
    private val command: String
        get() {
            // The trim options come before -i, so they apply to the input. For example, a
            // durationLimit of 14.6 rounds to 15 and gives "-t 00:00:15".
            val trimCommand =
                if (videoDurationSeconds > durationLimit) {
                    buildTrimArgs(Math.round(durationLimit)) + buildInputs()
                } else {
                    buildInputs()
                }
            return String.format("ffmpeg %1\$s %2\$s %3\$s", trimCommand, buildFilterComplex(), buildOutputArgs())
        }

    override fun buildCommand(): String {
        return command
    }

    /**
     * Returns 0 if the metadata can't be read or parsed. Zero is never above a non-negative limit,
     * so an unreadable file is not trimmed.
     */
    private fun getDurationSeconds(file: File): Float {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(file))
            return mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toFloat() / 1000
        } catch (e: Exception) {
            return 0f
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds. For example, 3725 gives 3725/3600 = 1,
     * 125/60 = 2 and 3725%60 = 5, which is "01:02:05".
     */
    private fun buildTrimArgs(duration: Int): String {
        return String.format(Locale.ENGLISH, "-ss 00:00:00  -t %02d:%02d:%02d ",
                duration / 3600, duration % 3600 / 60, duration % 60)
    }

    private fun buildFilterComplex(): String {
        val filterBuilder = StringBuilder()
        // The crop side is the shorter dimension, so 1920x1080 gives crop=1080:1080. The square
        // form leaves out x:y, so ffmpeg centres the crop.
        val maxSize = Math.min(sourceWidth, sourceHeight)
        if (squareCrop) {
            filterBuilder
                .append(String.format(Locale.US, "[0:v]crop=%1\$s:%1\$s", maxSize))
        } else {
            filterBuilder
                .append(String.format(Locale.US, "[0:v]crop=%1\$s:%1\$s:%2\$s:%3\$s", maxSize, cropX, cropY))
        }

        // The scale step is added only for a positive size. With 0 or less, the output keeps the
        // cropped size.
        if (scaleSize > 0) {
            filterBuilder.append(String.format(Locale.US, ",scale=%1\$s:%1\$s", scaleSize))
        }

        if (flipHorizontal) {
            filterBuilder.append(",hflip")
        }

        return String.format("-filter_complex \"%1\$s\"", filterBuilder.toString())
    }

    private fun buildInputs(): String {
        val inputsBuilder = StringBuilder()
        inputsBuilder.append(buildInputArg(sourceFile))
        return inputsBuilder.toString()
    }

    private fun buildOutputArgs(): String {
        val outputArgsBuilder = StringBuilder()
        outputArgsBuilder.append(String.format(Locale.ENGLISH, "-preset faster -strict -2 -crf 27 -shortest \"%1\$s\"", targetFile.absolutePath))
        return outputArgsBuilder.toString()
    }

    private fun buildInputArg(file: File): String {
        return String.format("-i \"%1\$s\"", file.absolutePath)
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs after the field defaults
     * above and overwrites them. With flipping on, the offset depends on rotation. For a 1920x1080
     * source, 180 gives (1920, 1080) and 270 gives (1920, 0).
     */
    init {
        if (flipHorizontal) {
            val maxSize = Math.max(sourceWidth, sourceHeight)
            when (rotation) {
                180 -> {
                    setCropOffset(sourceWidth, sourceHeight)
                }
                270 -> {
                    setCropOffset(maxSize, 0)
                }
                else -> {
                    setCropOffset(0, 0)
                }
            }
            squareCrop = true
        } else {
            squareCrop = true
        }
    }

    companion object
}
