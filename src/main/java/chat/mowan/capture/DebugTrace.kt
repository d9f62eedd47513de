/*
 * Sends debug trace lines to Logcat at debug level under one fixed tag.
 */
package chat.mowan.capture

import android.util.Log

/** 调试轨迹：写入 Logcat。 */
object DebugTrace {
    private const val TAG = "JevTrace"

    fun log(msg: String) {
        Log.d(TAG, msg)
    }
}
