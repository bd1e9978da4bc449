/*
 * Sets the contract for a speech recognizer: set the callback and language, call startRecognition
 * in a mode, feed audio through the write method for that mode, then call stopRecognition or
 * destroy. callback and languageSwitcher both return an IRecognition.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * Mode 0: whole recordings or short audio in chunks, one whole result each.
 * Mode 1: a stream of audio, one streamed piece per utterance.
 */
interface IRecognition {

    fun callback(callback: IRecognitionCallback): IRecognition

    fun destroy()

    fun getRecognitionMode(): Int

    fun isRecognition(): Boolean

    fun languageSwitcher(language: Language): IRecognition

    fun startRecognition(mode: Int, language: Language)

    fun stopRecognition()

    fun writeFileAudio(session: Int, audioFile: String)

    /**
     * state 0: the whole audio; 1: the first chunk, 2: a next one, 3: the last one.
     */
    fun writeShortAudio(state: Int, session: Int, audio: ByteArray?)

    fun writeStreamAudio(audio: ByteArray)
}
