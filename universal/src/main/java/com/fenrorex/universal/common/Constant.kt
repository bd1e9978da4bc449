/*
 * Holds paths shared by the library, rooted on the device's external storage.
 */
package com.fenrorex.universal.common

import android.os.Environment

object Constant {

    /**
     * The library's folder on external storage.
     */
    val ROOT_PATH: String = "${Environment.getExternalStorageDirectory().absolutePath}/fenrorex"
}
