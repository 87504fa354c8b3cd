/*
 * Stand-in for the logger timber.log.Timber, which is served only as an Android AAR that this
 * Maven build can't put on its class path: d and i format the message with its arguments and
 * write it to android.util.Log at the debug and info levels.
 */
package timber.log

import android.util.Log

object Timber {
    private const val TAG = "Render"

    fun d(message: String, vararg args: Any?) {
        // Formats even when no arguments are given, unlike Timber.
        Log.d(TAG, message.format(*args))
    }

    fun i(message: String, vararg args: Any?) {
        Log.i(TAG, message.format(*args))
    }
}
