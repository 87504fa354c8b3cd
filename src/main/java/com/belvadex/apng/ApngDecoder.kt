/*
 * Reads the whole file, splits it into chunks and groups each frame's image data under the fcTL
 * before it. Each frame is then decoded as a small standalone PNG and drawn onto one canvas bitmap
 * that persists across frames. Each frame's snapshot therefore shows the frames before it after
 * their blend and dispose steps. frames is filled once, in the constructor, and holds a
 * full-canvas copy per frame, so 30 frames of 512x512 take about 30 MB.
 */
package com.belvadex.apng

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Decodes an animated PNG into its frames, each a bitmap of the whole canvas and the time it shows,
 * following the format's blend and dispose operations.
 */
class ApngDecoder(file: File) {

    /**
     * duration is in ms.
     */
    class Frame(val bitmap: Bitmap, val duration: Long)

    val frames: List<Frame>

    private class Chunk(val type: String, val data: ByteArray)

    /**
     * Reads one fcTL. The delay's numerator and denominator are unsigned 2-byte values: 1/10 gives
     * 100 ms, 5 over 0 gives 5000 / 100 = 50 ms, and 1/3 gives 333 because integer division drops
     * the remainder.
     */
    private class FrameControl(data: ByteArray) {
        /**
         * A sequence number sits at offset 0; width, height and the x and y offsets follow as
         * 4-byte ints. ByteBuffer reads big-endian by default, the order PNG stores them in.
         */
        private val buffer = ByteBuffer.wrap(data)
        val width = buffer.getInt(4)
        val height = buffer.getInt(8)
        val left = buffer.getInt(12)
        val top = buffer.getInt(16)
        // The delay is a fraction of a second; a denominator of 0 means hundredths.
        val duration = buffer.getShort(20).toUShort().toLong() * 1000 /
                       (buffer.getShort(22).toUShort().toLong().takeIf { it != 0L } ?: 100)
        val disposeOp = data[24].toInt()
        val blendOp = data[25].toInt()
        /**
         * Collects the frame's compressed data across chunks, since one stream may span several
         * IDAT or fdAT chunks.
         */
        val imageData = ByteArrayOutputStream()
    }

    init {
        val bytes = file.readBytes()
        val chunks = ArrayList<Chunk>()
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence the step
        // of length + 12. The loop ends once fewer than 8 bytes remain.
        var offset = PNG_SIGNATURE.size
        while (offset + 8 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, offset, 4).int
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            chunks.add(Chunk(type, bytes.copyOfRange(offset + 8, offset + 8 + length)))
            offset += length + 12
        }

        // Chunks other than these, seen before the image data (a palette, transparency, colour
        // space), apply to every frame.
        val header = chunks.first { it.type == "IHDR" }.data
        // takeWhile stops at the first image data, so chunks after it are not shared. IHDR is
        // rebuilt for each frame, and the animation chunks are left out.
        val shared = chunks.takeWhile { it.type != "IDAT" && it.type != "fdAT" }
            .filter { it.type !in setOf("IHDR", "acTL", "fcTL") }
        val controls = ArrayList<FrameControl>()
        // An fdAT's data starts with a 4-byte sequence number, which is skipped so that only the
        // compressed data is kept, in the same form as IDAT data.
        for (chunk in chunks) {
            when (chunk.type) {
                "fcTL" -> controls.add(FrameControl(chunk.data))
                // Image data before the first fcTL is a default image outside the animation.
                "IDAT" -> controls.lastOrNull()?.imageData?.write(chunk.data)
                "fdAT" -> controls.last().imageData.write(chunk.data, 4, chunk.data.size - 4)
            }
        }

        // IHDR holds the canvas width and height as its first two ints.
        val canvasWidth = ByteBuffer.wrap(header).getInt(0)
        val canvasHeight = ByteBuffer.wrap(header).getInt(4)
        val output = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // CLEAR empties an area to transparent. SRC copies pixels together with their alpha, so a
        // restored area replaces what is there instead of blending over it.
        val clear = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        val replace = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        frames = controls.mapIndexed { index, control ->
            val area = Rect(control.left, control.top, control.left + control.width, control.top + control.height)
            // To dispose to the previous state, the canvas is kept as it was before this frame; the
            // first frame has none, so it disposes to the background.
            val previous = if (control.disposeOp == DISPOSE_PREVIOUS && index > 0) output.copy(Bitmap.Config.ARGB_8888, false) else null
            val image = decodeFrame(header, shared, control)
            // Blend source replaces the area, transparency included; otherwise the frame is drawn
            // over the canvas with alpha.
            if (control.blendOp == BLEND_SOURCE) {
                canvas.drawRect(area, clear)
            }
            canvas.drawBitmap(image, control.left.toFloat(), control.top.toFloat(), null)
            // The snapshot is taken before disposal, since disposal only changes the canvas that
            // the next frame starts from.
            val frame = Frame(output.copy(Bitmap.Config.ARGB_8888, false), control.duration)
            when {
                // Restores or clears only the frame's own area; the rest of the canvas carries
                // over to the next frame unchanged.
                previous != null -> canvas.drawBitmap(previous, area, area, replace)
                control.disposeOp != DISPOSE_NONE -> canvas.drawRect(area, clear)
            }
            frame
        }
    }

    /**
     * Decodes one frame's image data as a PNG of its own: the file's header with the frame's size,
     * the shared chunks and the data.
     */
    private fun decodeFrame(header: ByteArray, shared: List<Chunk>, control: FrameControl): Bitmap {
        // The copy keeps the file's bit depth, colour type and other IHDR fields; only the width
        // and height, its first eight bytes, become the frame's.
        val frameHeader = header.copyOf()
        ByteBuffer.wrap(frameHeader).putInt(0, control.width).putInt(4, control.height)
        val png = ByteArrayOutputStream()
        png.write(PNG_SIGNATURE)
        val out = DataOutputStream(png)
        val parts = listOf(Chunk("IHDR", frameHeader)) + shared +
                    Chunk("IDAT", control.imageData.toByteArray()) + Chunk("IEND", ByteArray(0))
        for (chunk in parts) {
            val type = chunk.type.toByteArray(Charsets.US_ASCII)
            // The CRC covers type and data, as PNG requires. value is an unsigned 32-bit Long
            // whose low 32 bits toInt keeps, and DataOutputStream writes ints big-endian.
            val crc = CRC32().apply { update(type); update(chunk.data) }
            out.writeInt(chunk.data.size)
            out.write(type)
            out.write(chunk.data)
            out.writeInt(crc.value.toInt())
        }
        val bytes = png.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * The fcTL dispose and blend codes. Dispose 1 and blend 1 fall to the other branches of the
     * checks.
     */
    companion object {
        private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        private const val DISPOSE_NONE = 0
        private const val DISPOSE_PREVIOUS = 2
        private const val BLEND_SOURCE = 0
    }
}
