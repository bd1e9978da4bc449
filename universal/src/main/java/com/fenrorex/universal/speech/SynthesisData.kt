/*
 * One text to speak, in a Language, under a session id.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

class SynthesisData(val sessionId: Int, val text: String, val language: Language)
