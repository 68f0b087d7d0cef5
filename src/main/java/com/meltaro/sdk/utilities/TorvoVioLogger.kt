/*
 * Writes debug and error lines to Logcat under the tag TorvoVio.
 */
package com.meltaro.sdk.utilities

import android.util.Log

internal object TorvoVioLogger {
    private const val TAG = "TorvoVio"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
