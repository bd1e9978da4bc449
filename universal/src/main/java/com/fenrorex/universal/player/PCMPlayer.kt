/*
 * Plays PCM on one daemon thread. writeAudio queues AudioData, and play writes each item in order
 * to a streaming AudioTrack in 100 ms pieces, reporting when a session starts and finishes.
 * stopPlay and cleanPlay empty the queue from other threads, and stopPlay also bumps the stops
 * counter so the audio being written is cut short. destroy interrupts the thread, which then
 * releases its track.
 */
package com.fenrorex.universal.player

import android.media.AudioFormat
import android.media.AudioTrack
import com.fenrorex.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

/**
 * Plays 16 kHz mono 16-bit PCM through AudioTrack on its own thread, in the order it is queued.
 * A session starts with its first audio and finishes when none of its audio is left queued.
 */
class PCMPlayer {

    private val queue = LinkedBlockingQueue<AudioData>()

    private var callback: IPlayerCallback? = null

    private var thread: Thread? = null

    @Volatile
    private var track: AudioTrack? = null

    /**
     * Counts stopPlay calls, so the audio being written when one comes is cut short.
     */
    @Volatile
    private var stops = 0

    fun callback(callback: IPlayerCallback) {
        this.callback = callback
    }

    /**
     * Starts at most one player thread; destroy sets thread back to null, so a later call starts a
     * new thread with a new AudioTrack.
     */
    fun startPlay() {
        if (thread == null) {
            thread = Thread({ play() }, "pcm-player").apply {
                isDaemon = true
                start()
            }
        }
    }

    fun writeAudio(audio: AudioData) {
        queue.put(audio)
    }

    /**
     * Drops the audio that is queued and not yet playing.
     */
    fun cleanPlay() {
        queue.clear()
    }

    /**
     * Also stops what plays; audio written after this still plays.
     */
    fun stopPlay() {
        cleanPlay()
        stops++
        track?.run {
            pause()
            flush()
            play()
        }
    }

    fun destroy() {
        cleanPlay()
        thread?.interrupt()
        thread = null
    }

    private fun play() {
        val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        val track = AudioTrack.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        this.track = track
        track.play()
        // the session whose audio plays, -1 for none
        var playing = -1
        try {
            while (!Thread.currentThread().isInterrupted) {
                val audio = queue.take()
                // The counter is checked only between pieces, so a stop ends this audio after the
                // piece being written: a 9600-byte chunk stopped during its first piece writes
                // just 3200 bytes.
                val stop = stops
                if (audio.sessionId != playing) {
                    playing = audio.sessionId
                    callback?.onPlayerStarted(playing)
                }
                var offset = 0
                while (offset < audio.data.size && stop == stops) {
                    val written = track.write(audio.data, offset, min(PIECE, audio.data.size - offset))
                    if (written < 0) {
                        Logger.w("player write error: $written")
                        callback?.onPlayerFailure(playing, written)
                        break
                    }
                    offset += written
                }
                // A cut-short or failed audio ends with no onPlayerFinished, and resetting playing
                // makes the next audio, even of the same session, report onPlayerStarted again.
                if (offset < audio.data.size) {
                    playing = -1
                } else if (queue.none { it.sessionId == playing }) {
                    callback?.onPlayerFinished(playing)
                    playing = -1
                }
            }
        } catch (e: InterruptedException) {
            Logger.i("player destroyed")
        }
        this.track = null
        track.stop()
        track.release()
    }

    companion object {
        private const val SAMPLE_RATE = 16000

        /**
         * Bytes written at a time: 100 ms.
         */
        private const val PIECE = 3200
    }
}
