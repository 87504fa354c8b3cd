/*
 * Stand-in for the ffmpeg wrapper library's video size, in pixels.
 */
package ffmpeg

class VideoSize(val width: Int, val height: Int)
