/*
 * Translates text with the HciCloud machine-translation cloud capability. translate maps the
 * language ids to codes, builds a capability key from them, and authenticates and initialises the
 * engine on first use. It then runs one engine session per call. The result is always a
 * TransResult carrying 0 or an error code. isVerify caches a successful auth-and-init, so a failed
 * attempt is retried on the next call.
 */
package com.fenrorex.hcicloud.translate

import android.content.Context

import com.fenrorex.hcicloud.Authentication
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.sinovoice.hcicloudsdk.api.mt.HciCloudMt
import com.sinovoice.hcicloudsdk.common.Session
import com.sinovoice.hcicloudsdk.common.mt.MtConfig
import com.sinovoice.hcicloudsdk.common.mt.MtInitParam
import com.sinovoice.hcicloudsdk.common.mt.MtTransResult

class HcicloudTranslate(private val context: Context) : ITranslate {

    /**
     * Example: the codes "en" and "zh" give the capkey "mt.cloud.en2zh".
     */
    private val CAP_PREFIX = "mt.cloud."
    /**
     * Becomes true only after both auth and engine init succeed, and then stays true, so later
     * calls skip both steps.
     */
    private var isVerify: Boolean = false

    init {
        Authentication.start(context.applicationContext)
    }

    override fun onDestroy() {
    }

    /**
     * Codes: 59003 when either id has no mapping, 52003 when auth or init fails, otherwise the
     * engine's own code.
     */
    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        var results: Array<Result>? = null
        val fromLang = getLanguage(fromId)
        val toLang = getLanguage(toId)
        var capkey = ""
        var state = if (fromLang != null && toLang != null) {
            capkey = "$CAP_PREFIX$fromLang$CAP_TO$toLang"

            if (!isVerify) {
                checkAuth()
                if (!isVerify) {
                    52003
                } else {
                    0
                }
            } else {
                0
            }
        } else {
            59003
        }

        // Session stop runs once session start has been attempted, whatever its result.
        if (state == 0) {
            val config = MtConfig()
            config.addParam("capKey", capkey)
            val mtSession = Session()
            state = HciCloudMt.hciMtSessionStart(config.stringConfig, mtSession)
            if (state == 0) {
                val mtResult = MtTransResult()
                state = HciCloudMt.hciMtTrans(mtSession, query, config.stringConfig, mtResult)
                if (state == 0) {
                    // One Result pairs the query with its translation; results stays null on any
                    // failure.
                    results = arrayOf(Result(query, mtResult.transResult))
                }
            }
            HciCloudMt.hciMtSessionStop(mtSession)
        }
        if (state != 0) {
            Logger.w("hcicloud translate failure, capkey = $capkey, code = $state, info = ${HciCloudSys.hciGetErrorInfo(state)}")
        }
        // A missing language is reported as an empty string.
        return TransResult(session, fromLang ?: "", toLang ?: "", state, result = results)
    }

    override fun retryCount(count: Int) {
    }

    /**
     * Init is attempted only after auth passes.
     */
    private fun checkAuth() {
        isVerify = Authentication.checkAndGetAuth()
        if (isVerify) {
            isVerify = initTranslate() == 0
        }
    }

    private fun initTranslate(): Int {
        val params = MtInitParam()
        // Every "files" in the path becomes "lib", e.g. /data/data/<pkg>/files turns into
        // /data/data/<pkg>/lib.
        val path = context.filesDir.absolutePath.replace(FILES_DIR, LIB_DIR)
        params.addParam("dataPath", path)
        params.addParam("fileFlag", "android_so")
        // 601 counts as success, so an init repeated after an earlier one still sets isVerify.
        return when (val state = HciCloudMt.hciMtInit(params.stringConfig)) {
            // 601: already initialized
            0, 601 -> 0
            else -> {
                Logger.e("hcicloud translate error: $state info: ${HciCloudSys.hciGetErrorInfo(state)}")
                state
            }
        }
    }

    private fun getLanguage(id: Int): String? {
        // 7 is the hcicloud platform id in the language config
        return ConfigUtils.getTranslateISO(context, 7, id)?.language
    }

    companion object {
        private val FILES_DIR = "files"
        private val LIB_DIR = "lib"
        private val CAP_TO = "2"
    }

}
