package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * isStream: a piece of a stream; isWhole: the whole result of one recording.
 */
class RecognitionResult(val language: Language, val text: String, val session: Int, val isStream: Boolean, val isWhole: Boolean)
