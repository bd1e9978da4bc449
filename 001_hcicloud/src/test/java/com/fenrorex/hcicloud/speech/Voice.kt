/*
 * Builds the PCM that the recognition tests write. HciCloudAsr.toText divides each sample by 128
 * to get the text back.
 */
package com.fenrorex.hcicloud.speech

/**
 * The SDK stand-in's voice: one 16-bit little-endian sample of value b * 128 for each UTF-8
 * byte b of the text, then the given count of zero samples.
 */
fun voice(text: String, silence: Int = 0): ByteArray {
    val bytes = text.toByteArray()
    val audio = ByteArray(2 * (bytes.size + silence))
    for (i in bytes.indices) {
        // The largest sample is 255 * 128 = 32640, so every sample stays positive in 16 bits.
        val sample = (bytes[i].toInt() and 0xff) * 128
        audio[2 * i] = sample.toByte()
        audio[2 * i + 1] = (sample shr 8).toByte()
    }
    return audio
}
