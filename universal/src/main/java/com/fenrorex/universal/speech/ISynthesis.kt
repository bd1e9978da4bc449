/*
 * Sets the contract for a text-to-speech engine: its setters return an ISynthesis, and
 * startSynthesis or putSynthesis takes SynthesisData and reports acceptance as a Boolean.
 */
package com.fenrorex.universal.speech

interface ISynthesis {

    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis

    fun autoCleanPlay(clean: Boolean): ISynthesis

    fun autoPlay(autoPlay: Boolean): ISynthesis

    fun callback(callback: ISynthesisCallback): ISynthesis

    fun destroy()

    fun putSynthesis(data: SynthesisData): Boolean

    fun startSynthesis(data: SynthesisData): Boolean

    fun stopSynthesis()
}
