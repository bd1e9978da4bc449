/*
 * Each lookup reopens and parses assets/config.json, picks the platform's entry by its id as a
 * string, and walks optional objects, so a missing level gives null rather than an exception. The
 * three ISO getters differ only in the job name they pass to getISO.
 */
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.iso.LanguageISO
import com.fenrorex.universal.entity.key.AppKey
import com.fenrorex.universal.entity.key.PlatformKey
import org.json.JSONObject

/**
 * Reads the app's assets/config.json: one entry per platform id, holding its optional keys and
 * what it calls each language id.
 * {"7": {"key": {"recognizer": {"key": "..", "secret": ".."}},
 *        "languages": {"1": {"recognition": "..", "synthesis": "..", "translate": ".."}}}}
 */
object ConfigUtils {

    private const val CONFIG_FILE = "config.json"

    fun getKey(context: Context, platform: Int): PlatformKey? {
        // Null when the platform has no key.recognizer object; a key or secret missing there
        // becomes an empty string from optString, not null.
        val recognizer = getPlatform(context, platform)?.optJSONObject("key")?.optJSONObject("recognizer")
            ?: return null
        return PlatformKey(AppKey(recognizer.optString("key"), recognizer.optString("secret")))
    }

    fun getRecognizeISO(context: Context, platform: Int, languageId: Int): LanguageISO? {
        return getISO(context, platform, languageId, "recognition")
    }

    fun getSynthesisISO(context: Context, platform: Int, languageId: Int): LanguageISO? {
        return getISO(context, platform, languageId, "synthesis")
    }

    fun getTranslateISO(context: Context, platform: Int, languageId: Int): LanguageISO? {
        return getISO(context, platform, languageId, "translate")
    }

    /**
     * Null when the language has no value for that job.
     */
    private fun getISO(context: Context, platform: Int, languageId: Int, job: String): LanguageISO? {
        // optString gives an empty string for a missing job, so isNullOrEmpty catches both a
        // missing level (null) and a missing or empty value: platform 7, language 1 with no
        // synthesis field gives null.
        val value = getPlatform(context, platform)?.optJSONObject("languages")
            ?.optJSONObject(languageId.toString())?.optString(job)
        return if (value.isNullOrEmpty()) null else LanguageISO(value)
    }

    private fun getPlatform(context: Context, platform: Int): JSONObject? {
        return try {
            // Read again on every call, with use closing the stream; a missing asset or malformed
            // JSON is logged and gives null, as does a platform id with no object.
            val text = context.assets.open(CONFIG_FILE).use { it.readBytes().toString(Charsets.UTF_8) }
            JSONObject(text).optJSONObject(platform.toString())
        } catch (e: Exception) {
            Logger.w("config read error: ${e.message}")
            null
        }
    }
}
