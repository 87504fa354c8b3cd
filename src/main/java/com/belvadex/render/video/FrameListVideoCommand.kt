/*
 * Encodes a numbered image sequence through ffmpeg's concat demuxer. The constructor removes any
 * earlier concat.txt in the frames directory and any earlier output. run() writes the list, runs
 * ffmpeg and then deletes the list. Frame i's file name is sequencePattern with "%d" replaced by
 * i.
 */
package com.belvadex.render.video

import android.content.Context
import ffmpeg.FfmpegCommand
import java.io.File
import java.io.IOException
import java.io.PrintWriter

internal class FrameListVideoCommand (
        context: Context,
        private val sequencePattern: String,
        private val delays: List<Long>,
        framesDirectory: String,
        private val outputPath: String
) : FfmpegCommand(context) {

    private val concatFilePath = framesDirectory + File.separator + "concat.txt"

    init {
        val concatFile = File(concatFilePath)

        if (concatFile.exists()) {
            concatFile.delete()
        }

        try {
            concatFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val outputFile = File(outputPath)

        if (outputFile.exists()) {
            outputFile.delete()
        }
    }

    override fun run() {

        // create concat.txt
        val pw = PrintWriter(concatFilePath, "UTF-8")
        pw.println("ffconcat version 1.0")

        // Frame names start at index 0, and each delay is converted from milliseconds to seconds,
        // so 40 becomes 0.04.
        for (i in delays.indices) {
            pw.println(String.format("file %1\$s", sequencePattern.replace("%d", i.toString())))
            pw.println(String.format("duration %1\$s", delays[i].toFloat() / 1000f))
        }

        // This trailing entry, the last frame again, lets the preceding frame keep its duration. It
        // adds no time itself.
        pw.println(String.format("file %1\$s", sequencePattern.replace("%d", maxOf(delays.lastIndex, 0).toString())))
        // maxOf keeps the index at 0 when delays is empty, where lastIndex is -1.
        pw.println(String.format("duration %1\$s", 0))

        // Closing flushes the list to disk before super.run() hands it to ffmpeg as the input.
        pw.close()

        super.run()

        val concatFile = File(concatFilePath)

        if (concatFile.exists()) {
            concatFile.delete()
        }
    }

    override fun buildCommand(): String {
        return String.format(commandTemplate, concatFilePath, outputPath)
    }

    companion object {
        /**
         * The list is the only input, and the output is encoded with the png codec.
         */
        private val commandTemplate = "ffmpeg -i %1\$s -vcodec png %2\$s"
    }
}
