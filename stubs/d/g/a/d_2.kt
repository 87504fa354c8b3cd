/*
 * Stand-in for the ffmpeg wrapper library's video size (package d.g.a): a is the width, b the
 * height.
 */
package d.g.a

class d_2(val a: Int, val b: Int)
