package com.fenrorex.universal.entity.iso

/**
 * What one platform calls a language: a cap key or a language code.
 */
class LanguageISO(val language: String)
