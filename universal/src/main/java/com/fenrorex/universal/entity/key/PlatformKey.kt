/*
 * Holds the recognizer key and secret that ConfigUtils.getKey reads for one platform.
 */
package com.fenrorex.universal.entity.key

/**
 * A platform's keys from config.json.
 */
class PlatformKey(val recognizer: AppKey?)

class AppKey(val key: String, val secret: String)
