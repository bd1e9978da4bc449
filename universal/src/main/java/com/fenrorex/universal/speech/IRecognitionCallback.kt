/*
 * Receives a recognizer's events, from speech detection and volume up to results, errors and the
 * end.
 */
package com.fenrorex.universal.speech

interface IRecognitionCallback {

    fun onBeginSpeech()

    fun onEndSpeech()

    fun onVolume(volume: Int)

    fun onResult(result: RecognitionResult)

    fun onError(code: Int)

    fun onFinished()
}
