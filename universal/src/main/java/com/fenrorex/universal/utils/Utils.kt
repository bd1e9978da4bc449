/*
 * Measures the loudness of raw PCM bytes.
 */
package com.fenrorex.universal.utils

import kotlin.math.log10
import kotlin.math.sqrt

object Utils {

    /**
     * Loudness of 16-bit little-endian PCM in decibels over one sample step, 0 for silence.
     */
    fun volumeMeasure(audio: ByteArray): Int {
        val samples = audio.size / 2
        if (samples == 0) {
            return 0
        }
        var sum = 0.0
        for (i in 0 until samples) {
            // The low byte is masked and the high byte stays signed, so bytes 0x00, 0x80 give
            // -32768.
            val sample = (audio[2 * i].toInt() and 0xff) or (audio[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / samples)
        // An rms of 1000 gives 60; below 1 gives 0, which avoids a negative or infinite log10.
        return if (rms < 1) 0 else (20 * log10(rms)).toInt()
    }
}
