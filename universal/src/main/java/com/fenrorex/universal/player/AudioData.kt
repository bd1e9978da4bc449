/*
 * A chunk of PCM, tagged with the session that PCMPlayer reports it under.
 */
package com.fenrorex.universal.player

class AudioData(val sessionId: Int, val data: ByteArray)
