/*
 * Stand-in for the logger under timber.log, in the obfuscated form the library calls (a and b):
 * formats the message with its arguments and writes it to android.util.Log.
 */
package timber.log

import android.util.Log

object Timber {
    private const val TAG = "Render"

    fun a(message: String, vararg args: Any?) {
        Log.d(TAG, message.format(*args))
    }

    fun b(message: String, vararg args: Any?) {
        Log.i(TAG, message.format(*args))
    }
}
