/*
 * Runs synthesis, recognition and translation in turn, with the languages and text taken from
 * system properties, and prints every callback. Synthesised PCM is appended to a cache file that
 * is emptied first, so a previous run's audio is not recognised again. A latch waits up to ten
 * seconds for synthesis to finish or fail before the file goes to recognition. Translation takes
 * the original text, not the recognised one, so it runs whatever the first two steps gave.
 */
package com.fenrorex.example

import com.fenrorex.hcicloud.speech.HcicloudRecognizer
import com.fenrorex.hcicloud.speech.HcicloudSynthesis
import com.fenrorex.hcicloud.translate.HcicloudTranslate
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.SynthesisData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The library as an app uses it: speaks -Dtext in the language -Dfrom, recognises the recording,
 * then translates the text into -Dto. Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val text = System.getProperty("text", "hello")
        // A value that is not an integer throws NumberFormatException before anything runs.
        val from = System.getProperty("from", "2").toInt()
        val to = System.getProperty("to", "1").toInt()
        val language = Language(from)
        val recording = File(context.cacheDir, "speech.pcm").apply { writeBytes(ByteArray(0)) }

        val spoken = CountDownLatch(1)
        val synthesis = HcicloudSynthesis(context).autoPlay(true).callback(object : ISynthesisCallback {
            override fun onStarted(sessionId: Int) = println("synthesis started: session $sessionId")
            override fun onPCMAudio(audio: ByteArray) {
                println("synthesis PCM: ${audio.size} bytes")
                recording.appendBytes(audio)
            }
            override fun onFinished() {
                println("synthesis finished")
                spoken.countDown()
            }
            override fun onError(sessionId: Int, code: Int) {
                println("synthesis error: session $sessionId, code $code")
                spoken.countDown()
            }
        })
        synthesis.startSynthesis(SynthesisData(1, text, language))
        // The await result is ignored: after a timeout the run goes on with whatever PCM has been
        // written.
        spoken.await(10, TimeUnit.SECONDS)
        synthesis.destroy()

        HcicloudRecognizer(context).callback(object : IRecognitionCallback {
            override fun onBeginSpeech() = println("recognition: speech begins")
            override fun onEndSpeech() = println("recognition: speech ends")
            override fun onVolume(volume: Int) = println("recognition: volume $volume")
            override fun onResult(result: RecognitionResult) =
                println("recognition result: session ${result.session}, \"${result.text}\"")
            override fun onError(code: Int) = println("recognition error: code $code")
            override fun onFinished() = println("recognition finished")
        }).apply {
            startRecognition(0, language)
            // Nothing waits for recognition's callbacks; translation starts as soon as
            // writeFileAudio returns.
            writeFileAudio(2, recording.path)
        }

        val result = HcicloudTranslate(context).translate(3, text, from, to)
        println("translation: session ${result.session}, code ${result.code}, '${result.from}' to '${result.to}'")
        // The list is null when translation fails, as for an unmapped language, and then only the
        // summary line is printed.
        result.result?.forEach { println("translation result: \"${it.query}\" -> \"${it.translation}\"") }
    }
}
