/*
 * Adapts the HCI cloud speech recognizer to IRecognition, reporting speech boundaries, volume,
 * results, errors and completion through the callback. Mode 1 streams audio into one realtime
 * session that startRecognition opens and stopRecognition closes. Mode 0 takes clips either whole
 * or in chunks. A whole clip goes to recognition, which runs init, session, recognition and
 * release in one synchronous call. Chunks go through writeShortAudio, whose start, writes and stop
 * run in order on the shared recognition thread. asrConfig, asrSession and asrResult carry the
 * open session from start through writes to stop, and resultBuf gathers chunked mode 0 text until
 * stop delivers it as one result.
 */
package com.fenrorex.hcicloud.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.hcicloud.Authentication
import com.fenrorex.hcicloud.HCIConstant
import com.fenrorex.hcicloud.HCIHelper
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.sinovoice.hcicloudsdk.api.asr.HciCloudAsr
import com.sinovoice.hcicloudsdk.common.Session
import com.sinovoice.hcicloudsdk.common.asr.AsrConfig
import com.sinovoice.hcicloudsdk.common.asr.AsrInitParam
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult
import java.util.concurrent.ThreadPoolExecutor

class HcicloudRecognizer(private val context: Context):
    IRecognition {

    /**
     * Stays -1 until startRecognition runs, so writeShortAudio and writeStreamAudio do nothing
     * before then.
     */
    private var workMode = -1

    private var callback: IRecognitionCallback? = null

    private var language: Language? = null

    /**
     * stopRecognition tears down a session only while this is true.
     */
    private var isRecognizer = false

    private var asrConfig : AsrConfig? = null

    private var asrSession : Session? = null

    private var asrResult : AsrRecogResult? = null

    /**
     * Created when a chunked mode 0 session opens; handlerResult appends to it, and
     * stopRealtimeASR delivers it and then drops it.
     */
    private var resultBuf: StringBuilder? = null

    /**
     * True from a successful state 1 start until the state 3 stop or stopRecognition; queued chunk
     * writes do nothing while it is false.
     */
    private var isShortRecognizer = false

    /**
     * Starting authentication at construction lets the first session find it already done.
     */
    init {
        Authentication.start(context)
    }

    override fun callback(callback: IRecognitionCallback) : IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return isRecognizer
    }

    override fun languageSwitcher(language: Language) : IRecognition {
        this.language = language
        return this
    }

    /**
     * Closes whatever session is active first. Mode 0 only marks the recognizer active because its
     * sessions come from writeShortAudio, and any other mode also stays active with no session.
     */
    @Synchronized
    override fun startRecognition(mode: Int, language: Language) {

        stopRecognition()

        this.workMode = mode

        this.language = language

        isRecognizer = true

        when(workMode) {
            0 -> {
                isRecognizer = true
            }
            1 -> {
                val ret = startRealtimeASR()
                isRecognizer = when(ret) {
                    0 -> true
                    else -> false
                }
                // stopRecognition skips a failed start, so what init took is released here.
                if (!isRecognizer) HciCloudAsr.hciAsrRelease()
            }
        }
    }

    @Synchronized
    override fun stopRecognition() {
        if (isRecognizer) {
            isRecognizer = false
            // State 0 skips the final flush. Mode 0 has a session to stop only between
            // writeShortAudio states 1 and 3, and it still delivers any buffered text.
            if (workMode != 0 || isShortRecognizer) {
                isShortRecognizer = false
                stopRealtimeASR(0, 0)
            }
        }
        // Runs even when nothing was active, dropping queued chunk tasks that have not started
        // yet.
        thread.queue.clear()
    }

    /**
     * Recognizes the whole file synchronously, whatever workMode is; if fileToBytes returns null,
     * no callback fires.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        val audio = FileUtils.fileToBytes(audioFile)
        audio?.let {
            recognition(session, it)
        }
    }

    /**
     * State 0 recognizes a complete clip synchronously. State 1 opens a realtime session and a
     * fresh buffer once the last session has stopped. Chunks are written in the background, and
     * state 3 writes the last chunk, if any, and then stops.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        // Every task queued here holds the lock, so a chunk write never overlaps startRecognition
        // or stopRecognition.
        when(workMode){
            0 -> {
                when(state) {
                    0 -> {
                        audio?.let {
                            recognition(session, it)
                        }
                    }
                    // The start is queued rather than run here, so it follows any stop still
                    // waiting on the recognition thread.
                    1 -> enqueue {
                        val ret = startRealtimeASR()
                        when (ret) {
                            0 -> {
                                resultBuf = StringBuilder()
                                isShortRecognizer = true
                            }
                            else -> {
                                isShortRecognizer = false
                                callback?.onError(ret)
                                // This code is neither 211 nor 214, so stop skips the flush but
                                // still fires onEndSpeech and onFinished and releases the SDK.
                                stopRealtimeASR(5001, session)
                            }
                        }
                    }
                }

                // Queued for every state, so the audio of a state 1 call is written right after
                // its own start task, and states other than 0, 1 and 3 only write.
                enqueue {
                    if (isShortRecognizer) {
                        val ret = if (audio != null) writeRealtimeAudio(audio) else 214
                        when (state) {
                            // Passes the write result on (214 for a last call without audio), so
                            // codes 211 and 214 make stop fetch a final result.
                            3 -> {
                                isShortRecognizer = false
                                stopRealtimeASR(ret, session)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread without the lock, and only in mode 1 while active.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        if (isRecognizer) {
            when (workMode) {
                1 -> writeRealtimeAudio(audio)
            }
        }
    }

    private fun isAuthOk(): Boolean {
        return Authentication.checkAndGetAuth()
    }

    /**
     * onFinished and hciAsrRelease run on every path out of this method, including the early auth
     * and capability key failures.
     */
    private fun recognition(sessionId: Int, audio: ByteArray) {
        var state = 0

        val capkey = language?.recognition?.language
        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else if (!isAuthOk()) {
            state = 5001
        } else {

            val asrParams = AsrInitParam()

            val path = "${HCIConstant.ROOT_PATH}/data"
            HCIHelper.copyAssetsFiles(context, path)
            asrParams.addParam("initCapKeys", capkey)
            asrParams.addParam("dataPath", path)
            state = HciCloudAsr.hciAsrInit(asrParams.stringConfig)

            when (state) {
                0 -> {

                    callback?.onBeginSpeech()

                    val sessionConfig = AsrConfig()
                    sessionConfig.addParam("capKey", capkey)
                    // Unlike startRealtimeASR, realtime is off and the whole clip goes through one
                    // hciAsrRecog call.
                    sessionConfig.addParam("realtime", "no")
                    sessionConfig.addParam("encode", "speex")
                    val asrSession = Session()
                    state = HciCloudAsr.hciAsrSessionStart(sessionConfig.stringConfig, asrSession)

                    when (state) {
                        0 -> {
                            val asrResult = AsrRecogResult()
                            state = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)
                            callback?.onEndSpeech()
                            when (state) {
                                0 -> {
                                    val data = getAsrResult(asrResult)
                                    if (!TextUtils.isEmpty(data)) {
                                        val result = RecognitionResult(language!!, data, sessionId, false, true)
                                        callback?.onResult(result)
                                    }
                                }
                                else -> Logger.w("hcicloud recognizer error:${HciCloudSys.hciGetErrorInfo(state)}")
                            }
                        }
                        else -> Logger.w("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(state)}")
                    }

                    // Reached whenever init succeeded, so the session is stopped even when its
                    // start or recognition failed.
                    HciCloudAsr.hciAsrSessionStop(asrSession)
                }
                else -> Logger.w("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(state)}")
            }
        }

        // A nonzero code from the local checks, init, session start or recognition reaches
        // onError, and onFinished follows either way.
        if (state != 0) {
            callback?.onError(state)
        }

        callback?.onFinished()
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * Returns 0 only when init and session start both succeed. After a failed start the SDK stays
     * initialized, which is why startRecognition releases it and writeShortAudio calls
     * stopRealtimeASR.
     */
    private fun startRealtimeASR(): Int {
        Logger.d("hcicloud recognizer start:")
        var state = 0

        val capkey = language?.recognition?.language
        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else if (!isAuthOk()) {
            state = 5001
        } else {

            val asrParams = AsrInitParam()

            val path = "${HCIConstant.ROOT_PATH}/data"
            HCIHelper.copyAssetsFiles(context, path)
            asrParams.addParam("initCapKeys", capkey)
            asrParams.addParam("dataPath", path)
            state = HciCloudAsr.hciAsrInit(asrParams.stringConfig)

            when (state) {
                0 -> {

                    callback?.onBeginSpeech()

                    // Kept in fields because writeRealtimeAudio and stopRealtimeASR work on this
                    // same session.
                    asrConfig = AsrConfig()
                    asrConfig?.addParam("capKey", capkey)
                    asrConfig?.addParam("realtime", "yes")
                    asrConfig?.addParam("encode", "speex")
                    asrSession = Session()
                    state = HciCloudAsr.hciAsrSessionStart(asrConfig?.stringConfig, asrSession)

                    when (state) {
                        0 -> {
                            asrResult = AsrRecogResult()
                        }
                        else ->  {
                            Logger.e("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(state)}")
                        }
                    }
                }
                else -> Logger.e("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(state)}")
            }
        }

        return state
    }

    /**
     * Any state other than 211 or 214 skips the final fetch. Mode 0 then delivers resultBuf as one
     * result and fires onFinished, while mode 1 gets no onFinished here. The session stop and the
     * release always run.
     */
    private fun stopRealtimeASR(state: Int, sessionId: Int) {
        Logger.i("hcicloud stop recognizer:")

        Logger.i("state $state")

        callback?.onEndSpeech()

        when (state) {
            211, 214 -> {
                // Flush the session to fetch the final result
                val ret = HciCloudAsr.hciAsrRecog(asrSession, null, asrConfig?.stringConfig, null, asrResult)
                when (ret) {
                    0 -> {
                        handlerResult(sessionId)
                    }
                    else -> Logger.e("hcicloud stop recognizer error:${HciCloudSys.hciGetErrorInfo(ret)}")
                }
            }
        }

        when(workMode) {
            0 -> {
                // Chunks that yield "he" and "llo" arrive as a single result "hello", tagged with
                // the caller's session.
                val data = resultBuf?.toString()
                if (!TextUtils.isEmpty(data)) {
                    val result = RecognitionResult(language!!, data!!, sessionId, false, true)
                    callback?.onResult(result)
                }
                resultBuf = null
                callback?.onFinished()
            }
        }

        if (asrSession != null) {
            HciCloudAsr.hciAsrSessionStop(asrSession)
        }

        HciCloudAsr.hciAsrRelease()
    }


    /**
     * Reports the chunk's volume before writing it. Codes 211 and 216 need nothing more, and 214
     * fetches the result at once with session 0. The returned code is that of the fetch, so a
     * successful fetch returns 0 and a later stop skips its own fetch.
     */
    private fun writeRealtimeAudio(audio: ByteArray) : Int
    {
        val volume = Utils.volumeMeasure(audio)
        callback?.onVolume(volume)
        var state = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)

        when (state) {
            211, 216 -> {}
            214 -> {
                state = HciCloudAsr.hciAsrRecog(asrSession, null, null, null, asrResult)
                when (state) {
                    0 -> {
                        handlerResult(0)
                    }
                    else -> Logger.e("hcicloud end recognizer error:${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
            else -> Logger.e("hcicloud recognizer error : ${HciCloudSys.hciGetErrorInfo(state)}")
        }

        return state
    }

    /**
     * Mode 0 collects text for delivery at stop, mode 1 emits each piece at once, and any other
     * mode drops it.
     */
    private fun handlerResult(session: Int) {
        asrResult?.let {
            val data = getAsrResult(it)
            if (!TextUtils.isEmpty(data)) {
                when(workMode) {
                    0 -> {
                        resultBuf?.append(data)
                        Logger.e("hcicloud asrResult : $resultBuf")
                    }
                    1 -> {
                        val result = RecognitionResult(language!!, data, session, true, false)
                        callback?.onResult(result)
                    }
                }
            }
        }
    }

    /**
     * Joins the text of all recognized items.
     */
    private fun getAsrResult(recogResult: AsrRecogResult): String {
        val result = StringBuilder()
        val resultList = recogResult.recogItemList
        // With no items the result is an empty string, which every caller treats as nothing to
        // deliver.
        if (resultList.size < 1) {
            Logger.w("hcicloud recognize result is null")
        } else {
            for (index in resultList.indices) {
                result.append(resultList[index].recogResult)
                Logger.i("hcicloud result index : $index, result : $result")
            }
        }
        return result.toString()
    }

    /**
     * Looked up from ExecutorManager on each access; enqueue submits to it and stopRecognition
     * clears its queue.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    /**
     * Runs the work on the recognition thread after what is queued, holding this recognizer's lock.
     */
    private fun enqueue(work: () -> Unit) = thread.execute { synchronized(this, work) }
}
