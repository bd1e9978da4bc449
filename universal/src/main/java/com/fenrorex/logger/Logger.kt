/*
 * Sends messages to android.util.Log at four levels under one fixed tag, so all of the library's
 * output can be filtered together.
 */
package com.fenrorex.logger

import android.util.Log

/**
 * The library's log: every line goes to android.util.Log under one tag.
 */
object Logger {

    private const val TAG = "fenrorex"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
