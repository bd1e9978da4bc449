/*
 * An interface with no members; it is the type that ISynthesis.ttsAudioCallback takes.
 */
package com.fenrorex.universal.speech

interface ITTSAudioCallback
