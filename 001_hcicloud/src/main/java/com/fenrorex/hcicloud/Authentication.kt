/*
 * Initializes the HCI cloud SDK and makes sure a usable authorization exists, remembering success
 * in isVerify. start must run first: it stores the context weakly and makes the first attempt, and
 * checkAndGetAuth repeats the attempt only while the last one failed. Each attempt builds an
 * InitParam from the context, calls hciInit and accepts 0 or 101. It then checks authorization
 * through checkAndUpdateAuth and releases the SDK again if that check fails.
 */
package com.fenrorex.hcicloud

import android.content.Context
import android.os.Environment
import com.fenrorex.logger.Logger
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.sinovoice.hcicloudsdk.common.AuthExpireTime
import com.sinovoice.hcicloudsdk.common.InitParam
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Authentication {

    /**
     * Held weakly so this singleton does not keep the context alive; once the context is
     * collected, every attempt logs a warning and returns false.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Set only by init attempts and never reset to false, so after one success checkAndGetAuth
     * returns true without calling the SDK again.
     */
    private var isVerify = false

    fun start(context: Context) {
        this.contextRef = WeakReference(context)
        this.isVerify = initHcicloud()
    }

    fun checkAndGetAuth(): Boolean {
        if (!isVerify) {
            this.isVerify = initHcicloud()
        }
        return this.isVerify
    }

    private fun initHcicloud(): Boolean {
        var ret = false
        val context = contextRef?.get()
        if (context != null) {

            val params = getInitParams()
            // A null InitParam, which only happens when the context is gone, leaves ret false and
            // makes no SDK call.
            params?.let {
                val config = it.stringConfig

                var state = HciCloudSys.hciInit(config, context)
                when(state) {
                    // 101: SDK already initialized
                    0, 101 -> {
                        state = checkAndUpdateAuth()
                        when(state) {
                            0 -> {
                                ret = true
                                Logger.i("hcicloud init success")
                            }
                            else -> {
                                // Undoes the successful hciInit, so the next attempt starts again
                                // from initialization.
                                HciCloudSys.hciRelease()
                                Logger.w("hcicloud check and update auth error: ${HciCloudSys.hciGetErrorInfo(state)}")
                            }
                        }
                    }
                    else -> Logger.w("hcicloud init error: ${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
        } else {
            Logger.w("hcicloud authentication context is null")
        }
        return ret
    }

    private fun getInitParams(): InitParam? {
        var params: InitParam? = null
        val context = contextRef?.get()
        if (context != null) {

            // Authorization files live in the app's cache directory.
            val authDirPath = context.cacheDir.absolutePath

            params = InitParam()
            params?.addParam("authPath", authDirPath)

            params?.addParam("cloudUrl", HCIConstant.CLOUD_URL)

            params?.addParam("developerKey", HCIConstant.getDeveloperKey(context))

            params?.addParam("appKey", HCIConstant.getAPPKey(context))

            params?.addParam("udidType", "serial")

            // SDK logging is configured only while external storage is mounted; otherwise no log
            // parameters are added.
            val state = Environment.getExternalStorageState()
            state?.let {
                when (it) {
                    Environment.MEDIA_MOUNTED -> {
                        val path = "${HCIConstant.ROOT_PATH}/logger"
                        val file = File(path)
                        if (!file.exists()) {
                            file.mkdirs()
                        }
                        params?.addParam("logLevel", "5")
                        params?.addParam("logFilePath", path)
                    }
                }
            }
        } else {
            Logger.w("hcicloud authentication context is null")
        }
        return params
    }

    /**
     * Returns 0 if the cached authorization has not expired yet, otherwise the result of an online auth check.
     */
    private fun checkAndUpdateAuth(): Int {
        val authExpireTime = AuthExpireTime()
        var result = HciCloudSys.hciGetAuthExpireTime(authExpireTime)
        when (result) {
            0 -> {
                // expireTime is in seconds, so it is scaled to milliseconds for Date and for the
                // comparison below; for example, 1000 becomes 1000000.
                val date = Date(authExpireTime.expireTime * 1000)

                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CANADA)
                Logger.i("auth expire time : ${sdf.format(date)}")

                // A nonzero lookup result, or an expiry at or before now, falls through to the
                // online check below.
                if (authExpireTime.expireTime * 1000 > System.currentTimeMillis()) {

                    Logger.i("hcicloud check auth success")

                    return result
                }
            }
        }

        result = HciCloudSys.hciCheckAuth()
        when (result) {
            0 -> {
                Logger.i("hcicloud check auth success")
            }
            else -> Logger.e("hcicloud check auth failure : $result")
        }
        return result
    }
}
