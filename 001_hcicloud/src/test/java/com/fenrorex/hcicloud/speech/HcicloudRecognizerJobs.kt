/*
 * Recognition tests for HcicloudRecognizer, fed with audio made by voice(). Every callback is
 * added as a string to one blocking queue, so the tests can compare the exact order of events
 * across threads. whileWriting lets a test block inside onVolume, and latches on shared executors
 * hold work back so that requests queue in a known order.
 */
package com.fenrorex.hcicloud.speech

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The recognition jobs. Each part runs them on its own HcicloudRecognizer, which stands first on
 * that part's class path, through a subclass named HcicloudRecognizerTest.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HcicloudRecognizerJobs {

    private val context: Context = RuntimeEnvironment.getApplication()

    private val english = Language(2, ConfigUtils.getRecognizeISO(context, 7, 2))

    /**
     * This queue is thread-safe because callbacks may arrive on the recognition thread while the
     * test thread reads.
     */
    private val events = LinkedBlockingQueue<String>()

    /** Runs in onVolume, on the thread that writes the audio. */
    private var whileWriting = {}

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh recognizer and an empty
     * event queue.
     */
    private val recognizer = HcicloudRecognizer(context).callback(object : IRecognitionCallback {
        override fun onBeginSpeech() { events.add("begin") }
        override fun onEndSpeech() { events.add("end") }
        override fun onVolume(volume: Int) {
            events.add("volume")
            whileWriting()
        }
        override fun onResult(result: RecognitionResult) {
            events.add("result ${result.session} ${result.isStream} ${result.isWhole} ${result.text}")
        }
        override fun onError(code: Int) { events.add("error $code") }
        override fun onFinished() { events.add("finished") }
    })

    /** The events up to onFinished, which may come from the recognition thread. */
    private fun untilFinished(): List<String> {
        val seen = mutableListOf<String>()
        while (seen.lastOrNull() != "finished") {
            // Five seconds without an event ends the loop and returns what was seen, so a missing
            // event fails the assertion instead of hanging the run.
            seen.add(events.poll(5, TimeUnit.SECONDS) ?: break)
        }
        return seen
    }

    @Test
    fun recognisesWholeRecording() {
        val file = File(context.cacheDir, "hello.pcm").apply { writeBytes(voice("hello 你好")) }
        recognizer.startRecognition(0, english)
        recognizer.writeFileAudio(4, file.path)
        assertEquals(listOf("begin", "end", "result 4 false true hello 你好", "finished"), untilFinished())
    }

    @Test
    fun joinsShortAudioChunksIntoOneResult() {
        recognizer.startRecognition(0, english)
        recognizer.writeShortAudio(1, 6, voice("one "))
        // The 200 zero samples here exceed HciCloudAsr's END_SILENCE of 160, yet the three chunks
        // are still expected to join into one result.
        recognizer.writeShortAudio(2, 6, voice("two ", 200))
        recognizer.writeShortAudio(3, 6, voice("three"))
        assertEquals(listOf("begin", "end", "result 6 false true one two three", "finished"),
            untilFinished().filter { it != "volume" })
    }

    @Test
    fun nextShortSessionStartsAfterTheLastStops() {
        recognizer.startRecognition(0, english)
        val gate = CountDownLatch(1)
        // This task is queued ahead of the writes and blocks the recognition executor until
        // countDown. Session 7's events are still expected only after session 6 has finished.
        ExecutorManager.build().recognitionThread.execute { gate.await() }
        for (session in 6..7) {
            recognizer.writeShortAudio(1, session, voice("one "))
            recognizer.writeShortAudio(3, session, voice("two"))
        }
        gate.countDown()
        for (session in 6..7) {
            assertEquals(listOf("begin", "end", "result $session false true one two", "finished"),
                untilFinished().filter { it != "volume" })
        }
    }

    @Test
    fun stopDuringAChunkWriteClosesTheSessionAfterIt() {
        val writing = CountDownLatch(1)
        val gate = CountDownLatch(1)
        whileWriting = {
            writing.countDown()
            gate.await()
        }
        recognizer.startRecognition(0, english)
        recognizer.writeShortAudio(1, 6, voice("one ", 200))
        writing.await(5, TimeUnit.SECONDS)
        val stop = Thread { recognizer.stopRecognition() }.apply { start() }
        // Stop gets half a second while the write is held. It is expected to wait for the chunk,
        // whose result still arrives, under session 0.
        stop.join(500)
        gate.countDown()
        stop.join()
        // The queue is read without draining it: once stop has joined, every event is expected to
        // be there already.
        assertEquals(listOf("begin", "volume", "end", "result 0 false true one ", "finished"), events.toList())
    }

    @Test
    fun streamsOnePiecePerUtterance() {
        recognizer.startRecognition(1, english)
        assertTrue(recognizer.isRecognition())
        assertEquals(1, recognizer.getRecognitionMode())
        recognizer.writeStreamAudio(voice("good "))
        // Its 160 trailing zero samples fill HciCloudAsr's END_SILENCE, so this write ends the
        // first utterance. Its text is expected as one streamed, non-whole result.
        recognizer.writeStreamAudio(voice("morning", 160))
        recognizer.writeStreamAudio(voice("", 400))
        recognizer.writeStreamAudio(voice("bye", 160))
        recognizer.stopRecognition()
        assertFalse(recognizer.isRecognition())
        // Streaming is expected to end with onEndSpeech at stop and no onFinished, unlike the
        // other modes here.
        assertEquals(listOf("begin", "volume", "volume", "result 0 true false good morning", "volume", "volume",
            "result 0 true false bye", "end"), events.toList())
    }

    @Test
    fun languageWithoutCapKeyIsAnError() {
        recognizer.startRecognition(0, Language(99))
        recognizer.writeShortAudio(0, 1, voice("hello"))
        assertEquals(listOf("error 5012", "finished"), untilFinished())
    }
}
