package com.fenrorex.universal.entity.language

import com.fenrorex.universal.entity.iso.LanguageISO

/**
 * A language by its id in config.json, with the recognition cap key of the platform in use.
 */
class Language(val id: Int, val recognition: LanguageISO? = null)
