/*
 * Holds the cloud endpoint and a directory under the shared root, and reads the app key and
 * developer secret from the recognizer entry that ConfigUtils returns for 7, using fixed literals
 * when either is missing.
 */
package com.fenrorex.hcicloud

import android.content.Context
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.utils.ConfigUtils

object HCIConstant {

    const val CLOUD_URL = "api.hcicloud.com:8888"

    val ROOT_PATH : String by lazy { "${Constant.ROOT_PATH}/hcicloud" }

    fun getAPPKey (context: Context): String {
        val key = ConfigUtils.getKey(context, 7)
        return key?.recognizer?.key ?: "YOUR_APP_KEY"
    }

    fun getDeveloperKey (context: Context): String {
        val key = ConfigUtils.getKey(context, 7)
        return key?.recognizer?.secret ?: "YOUR_DEVELOPER_KEY"
    }
}
