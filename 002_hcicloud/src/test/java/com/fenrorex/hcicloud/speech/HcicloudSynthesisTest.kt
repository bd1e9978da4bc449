/*
 * Tests HcicloudSynthesis through its callback, keeping events as strings and PCM buffers in a
 * separate queue. settled() takes a second without events as the end of a run. holdSynthesisThread
 * blocks the synthesis executor so that several requests wait before any runs, which the queue
 * tests need. The first test hands the synthesised PCM to HcicloudRecognizer to check that it
 * carries the text.
 */
package com.fenrorex.hcicloud.speech

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.sinovoice.hcicloudsdk.common.HciErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HcicloudSynthesisTest {

    private val context = RuntimeEnvironment.getApplication()

    private val english = Language(2)

    private val events = LinkedBlockingQueue<String>()

    private val pcm = LinkedBlockingQueue<ByteArray>()

    private val synthesis = HcicloudSynthesis(context).callback(object : ISynthesisCallback {
        override fun onStarted(sessionId: Int) { events.add("started $sessionId") }
        override fun onFinished() { events.add("finished") }
        override fun onError(sessionId: Int, code: Int) { events.add("error $sessionId $code") }
        override fun onPCMAudio(audio: ByteArray) { pcm.add(audio) }
    })

    @After
    fun destroy() {
        synthesis.destroy()
    }

    /** The events until none comes for a second. */
    private fun settled(): List<String> {
        val seen = mutableListOf<String>()
        while (true) {
            seen.add(events.poll(1, TimeUnit.SECONDS) ?: return seen)
        }
    }

    /** Holds the synthesis thread until the latch is counted down, so that requests queue. */
    private fun holdSynthesisThread() = CountDownLatch(1).also { gate ->
        ExecutorManager.build().synthesisThread.execute { gate.await() }
    }

    @Test
    fun speaksTextAndHandsOverItsPcm() {
        synthesis.startSynthesis(SynthesisData(3, "hello 你好", english))
        // Only started and finished arrive as events. The audio comes through onPCMAudio and is
        // expected as a single buffer, since pcm.single() throws on any other count.
        assertEquals(listOf("started 3", "finished"), settled())

        val text = LinkedBlockingQueue<String>()
        HcicloudRecognizer(context).callback(object : IRecognitionCallback {
            override fun onBeginSpeech() {}
            override fun onEndSpeech() {}
            override fun onVolume(volume: Int) {}
            override fun onResult(result: RecognitionResult) { text.add(result.text) }
            override fun onError(code: Int) {}
            override fun onFinished() {}
        }).apply {
            startRecognition(0, english)
            // Each byte of text is one sample in this PCM, so recognising it is expected to give
            // the text back unchanged.
            writeShortAudio(0, 1, pcm.single())
        }
        // poll without a timeout does not wait, so the result must already have come by the time
        // writeShortAudio returns.
        assertEquals("hello 你好", text.poll())
    }

    @Test
    fun languageWithoutCapKeyIsAnError() {
        synthesis.startSynthesis(SynthesisData(8, "hello", Language(99)))
        // Only onError is expected, carrying the request's session, with no started or finished
        // event.
        assertEquals(listOf("error 8 ${HciErrorCode.PARAM_INVALID}"), settled())
        assertTrue(pcm.isEmpty())
    }

    @Test
    fun queueCleanAutoPlayAndStopRules() {
        var gate = holdSynthesisThread()
        synthesis.putSynthesis(SynthesisData(1, "one", english))
        synthesis.putSynthesis(SynthesisData(2, "two", english))
        gate.countDown()
        assertEquals(listOf("started 1", "finished", "started 2", "finished"), settled())

        // a request put behind startSynthesis is kept
        gate = holdSynthesisThread()
        synthesis.startSynthesis(SynthesisData(1, "one", english))
        synthesis.putSynthesis(SynthesisData(2, "two", english))
        gate.countDown()
        assertEquals(listOf("started 1", "finished", "started 2", "finished"), settled())

        // with autoCleanPlay a request drops the queued one
        gate = holdSynthesisThread()
        // The setting stays on for the later steps. Only the count of starts is checked, not which
        // request played.
        synthesis.autoCleanPlay(true).putSynthesis(SynthesisData(3, "three", english))
        synthesis.putSynthesis(SynthesisData(4, "four", english))
        gate.countDown()
        assertEquals(1, settled().count { it.startsWith("started") })

        gate = holdSynthesisThread()
        synthesis.putSynthesis(SynthesisData(5, "five", english))
        // Stopping while request 5 waits behind the gate is expected to drop it, so no event
        // follows.
        synthesis.stopSynthesis()
        gate.countDown()
        assertEquals(listOf<String>(), settled())

        // This clears the PCM left by the earlier steps.
        pcm.clear()
        synthesis.autoPlay(false).startSynthesis(SynthesisData(6, "six", english))
        assertEquals(listOf<String>(), settled())
        // With autoPlay off no events are expected, yet onPCMAudio still hands over one buffer.
        assertEquals(1, pcm.size)
    }
}
