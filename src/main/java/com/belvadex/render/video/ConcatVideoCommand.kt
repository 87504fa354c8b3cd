package com.belvadex.render.video

import android.content.Context
import ffmpeg.FfmpegCommand
import java.io.File
import java.io.IOException
import java.io.PrintWriter

internal class ConcatVideoCommand(
        context: Context,
        private val sequencePattern: String,
        private val delays: LongArray,
        workingDirectory: String,
        private val outputPath: String
) : FfmpegCommand(context) {

    /**
     * concat.txt goes in the working directory. The init block deletes any old copy and the old
     * output so every run starts empty.
     */
    private val concatFilePath = workingDirectory + File.separator + "concat.txt"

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

        // Frame i comes from the pattern with %d replaced by i. The delay is in ms and is written
        // in seconds, e.g. 250 -> 0.25.
        for (i in delays.indices) {
            pw.println(String.format("file %1\$s", sequencePattern.replace("%d", i.toString())))
            pw.println(String.format("duration %1\$s", delays[i] / 1000f))
        }

        // The last frame is listed again with duration 0 after the last real entry, so the last
        // real frame's duration is still applied.
        pw.println(String.format("file %1\$s", sequencePattern.replace("%d", maxOf(delays.lastIndex, 0).toString())))
        pw.println(String.format("duration %1\$s", 0))

        pw.close()

        // The writer is closed before the command runs because buildCommand() passes concat.txt to
        // ffmpeg as its input. The file is deleted only after super.run() returns.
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
        private val commandTemplate = "ffmpeg -i %1\$s -c:v libx264 -profile:v baseline -crf 28 -pix_fmt yuv420p %2\$s"
    }
}
