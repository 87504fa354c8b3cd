/*
 * Stand-in for the obfuscated helper (package l.b.a) that hands out a context's WindowManager.
 */
package l.b.a

import android.content.Context
import android.view.WindowManager

object h_2 {
    fun a(context: Context): WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
