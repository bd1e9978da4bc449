/*
 * Receives a synthesis engine's session starts, errors, raw PCM and its finish.
 */
package com.fenrorex.universal.speech

interface ISynthesisCallback {

    fun onStarted(sessionId: Int)

    fun onFinished()

    fun onError(sessionId: Int, code: Int)

    fun onPCMAudio(audio: ByteArray)
}
