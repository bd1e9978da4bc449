/*
 * Speech recognition built on the HciCloud ASR SDK, exposed through IRecognition. workMode picks
 * the path. Mode 0 recognizes whole clips with one-shot non-realtime sessions, or feeds chunked
 * short audio into a realtime session that state 1 opens and state 3 closes. Mode 1 opens one
 * realtime session in startRecognition and feeds it with writeStreamAudio. startRealtimeASR stores
 * the config, session and result in fields that writeRealtimeAudio, handlerResult and
 * stopRealtimeASR all use. Short-audio steps run in order on the recognition thread under the
 * object lock, and text, volume and errors reach the caller through callback.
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

/**
 * Authentication is started once, when the object is built. Every init path checks it again
 * through isAuthOk.
 */
class HcicloudRecognizer(private val context: Context) : IRecognition {
    /**
     * Stays -1 until startRecognition runs. That value matches neither 0 nor 1, so the write
     * methods do nothing before a start.
     */
    private var workMode: Int = -1
    private var language: Language? = null
    /**
     * In mode 1 this is true only if the realtime session started with code 0. In mode 0 it is set
     * true without opening any session.
     */
    private var isRecognizer: Boolean = false

    //实时
    private var asrConfig: AsrConfig? = null
    /**
     * Each startRealtimeASR call overwrites this field and asrResult. Later writes and the final
     * stop use whatever the last start stored.
     */
    private var asrSession: Session? = null
    private var asrResult: AsrRecogResult? = null
    private var callback: IRecognitionCallback? = null
    /**
     * Holds mode-0 chunk text from a successful state-1 start until stopRealtimeASR emits it and
     * sets it to null.
     */
    private var resultBuf: StringBuilder? = null
    /**
     * Gates the chunk writes. It is true only between a successful state-1 start and either state
     * 3 or stopRecognition.
     */
    private var isShortRecognizer: Boolean = false

    init {
        Authentication.start(context)
    }

    override fun getRecognitionMode() = workMode

    /**
     * Returns this so calls can be chained.
     */
    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    /**
     * Changes only the field. A session that is already open keeps its capKey, because capKey is
     * read only at init time.
     */
    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    @Synchronized
    override fun startRecognition(mode: Int, language: Language) {
        // Stops any earlier session before the new init. The lock is reentrant, so this
        // synchronized call runs inside the current one.
        stopRecognition()
        workMode = mode
        this.language = language
        isRecognizer = true
        // Modes other than 0 and 1 leave isRecognizer true with nothing started.
        when (workMode) {
            0 -> isRecognizer = true
            1 -> {
                val ret = startRealtimeASR()
                isRecognizer = ret == 0 //0 init true,else false
                // stopRecognition skips a failed start, so what init took is released here.
                if (!isRecognizer) HciCloudAsr.hciAsrRelease()
            }
        }
    }

    override fun isRecognition(): Boolean {
        return isRecognizer
    }

    @Synchronized
    override fun stopRecognition() {
        if (isRecognizer) {
            isRecognizer = false
            // Code 0 matches neither 211 nor 214, so no final flush call is made. Mode 0 has a
            // session to stop only between writeShortAudio states 1 and 3; text already in
            // resultBuf is still emitted, with session 0.
            if (workMode != 0 || isShortRecognizer) {
                isShortRecognizer = false
                stopRealtimeASR(0, 0)
            }
        }
        // Drops tasks still queued on the recognition thread. A task that is already running is
        // not interrupted.
        thread.queue.clear()
    }

    /**
     * Runs on the caller's thread, not through enqueue. If fileToBytes gives null, nothing happens
     * and no callback fires.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        val audio = FileUtils.fileToBytes(audioFile)
        audio?.apply {
            recognition(session, audio)
        }
    }

    /**
     * In mode 0, state 0 recognizes the clip at once and state 1 opens a session. After either,
     * the chunk task below is still queued. For example, (1,s,a), (2,s,b), (3,s,null) starts the
     * session, then writes a, then writes b. Because the last audio is null, ret becomes 214 and
     * the session is stopped with that code.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        when (workMode) {
            0 -> {
                when (state) {
                    0 -> {
                        audio?.apply {
                            recognition(session, audio)
                        }
                    }
                    1 -> enqueue {
                        // State 1 opens a realtime session once the last one has stopped. Chunks
                        // are written to it only if this start returned 0.
                        val ret = startRealtimeASR()
                        when (ret) {
                            0 -> {
                                resultBuf = StringBuilder()
                                isShortRecognizer = true
                            }
                            else -> {
                                isShortRecognizer = false
                                callback?.onError(ret)
                                // Code 5001 is not 211 or 214, so no final recog is made. This
                                // still fires onEndSpeech and onFinished after onError, then
                                // releases the SDK.
                                stopRealtimeASR(5001, session)
                            }
                        }
                    }
                }
                enqueue {
                    if (isShortRecognizer) {
                        // When writeRealtimeAudio meets 214, it returns the code of its own
                        // follow-up recog, 0 on success. stopRealtimeASR then does no second
                        // flush.
                        val ret = if (audio != null) writeRealtimeAudio(audio) else 214
                        // state 3 marks the last chunk of the utterance
                        if (state == 3) {
                            isShortRecognizer = false
                            // The last write's return code (214 when there is no audio) decides in
                            // stopRealtimeASR whether a final null-audio recog call is made to
                            // collect the remaining text.
                            stopRealtimeASR(ret, session)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread without the lock. It acts only in mode 1 while recognition is
     * active.
     */
    override fun writeStreamAudio(audio: ByteArray) {
        if (isRecognizer)
            when (workMode) {
                1 -> {
                    writeRealtimeAudio(audio)
                }
            }
    }

    private fun isAuthOk(): Boolean {
        return Authentication.checkAndGetAuth()
    }

    /**
     * @param sessionId 音频id
     * @param audio     音频数据
     */
    private fun recognition(sessionId: Int, audio: ByteArray) {
        // Init, a non-realtime session and a single recog over the whole buffer. Any non-zero code
        // reaches onError, and onFinished fires on every path.
        val capkey: String? = language?.recognition?.language

        var state: Int

        // An empty capkey gives 5012 and failed auth gives 5001. Both skip init, yet release at
        // the end still runs.
        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else {
            if (!isAuthOk()) {
                state = 5001
            } else {
                val asrParams = AsrInitParam()
                val initDataPath = HCIConstant.ROOT_PATH + "/data"
                // The assets are copied into dataPath before every init.
                HCIHelper.copyAssetsFiles(context, initDataPath)
                asrParams.addParam("initCapKeys", capkey)
                asrParams.addParam("dataPath", initDataPath)

                state = HciCloudAsr.hciAsrInit(asrParams.stringConfig)
                when (state) {
                    0 -> {
                        callback?.onBeginSpeech()
                        val asrConfig = AsrConfig()
                        asrConfig.addParam("capKey", capkey)
                        asrConfig.addParam("realtime", "no")
                        asrConfig.addParam("encode", "speex")

                        val asrSession = Session()
                        state = HciCloudAsr.hciAsrSessionStart(asrConfig.stringConfig, asrSession)
                        when (state) {
                            0 -> {
                                val asrResult = AsrRecogResult()
                                state = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)
                                callback?.onEndSpeech()
                                when (state) {
                                    0 -> {
                                        getAsrResult(asrResult).apply {
                                            if (!TextUtils.isEmpty(this))
                                                callback?.onResult(RecognitionResult(language!!, this, sessionId, false, true))
                                        }
                                    }
                                    else -> Logger.w("hcicloud recognizer error:${HciCloudSys.hciGetErrorInfo(state)}")
                                }
                            }
                            else -> Logger.w("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(state)}")
                        }
                        // The session is stopped after every successful init, whether or not its
                        // start succeeded.
                        HciCloudAsr.hciAsrSessionStop(asrSession)
                    }
                    else -> Logger.w("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
        }
        if (state != 0) {
            callback?.onError(state)
        }
        callback?.onFinished()
        // Release runs on every path, including ones where init never ran.
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * Same steps as recognition, but with realtime set to yes and the objects kept in fields. It
     * returns 0 on success or the first failing code. It does not release; callers release through
     * hciAsrRelease or stopRealtimeASR.
     */
    private fun startRealtimeASR(): Int {
        Logger.d("hcicloud recognizer start:")
        val capkey: String? = language?.recognition?.language
        var state: Int

        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else {
            if (!isAuthOk()) {
                state = 5001
            } else {
                val asrParams = AsrInitParam()
                val initDataPath = HCIConstant.ROOT_PATH + "/data"
                HCIHelper.copyAssetsFiles(context, initDataPath)
                asrParams.addParam("initCapKeys", capkey)
                asrParams.addParam("dataPath", initDataPath)

                state = HciCloudAsr.hciAsrInit(asrParams.stringConfig)
                when (state) {
                    0 -> {
                        callback?.onBeginSpeech()
                        asrConfig = AsrConfig()
                        asrConfig?.addParam("capKey", capkey)
                        asrConfig?.addParam("realtime", "yes")
                        asrConfig?.addParam("encode", "speex")

                        // A new Session is created for each start.
                        asrSession = Session()
                        state = HciCloudAsr.hciAsrSessionStart(asrConfig?.stringConfig, asrSession)
                        when (state) {
                            0 -> asrResult = AsrRecogResult()
                            else -> Logger.e("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(state)}")
                        }
                    }
                    else -> Logger.e("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
        }
        return state
    }

    /**
     * Fires onEndSpeech. For codes 211 and 214 it makes a null-audio recog to collect the
     * remaining text. In mode 0 it then emits the buffered text as one result with sessionId. It
     * ends by stopping the session and releasing the SDK. For example, a last write that returned
     * 211 leads to the final recog, and its text is appended and then emitted.
     */
    private fun stopRealtimeASR(state: Int, sessionId: Int) {
        callback?.onEndSpeech()
        when (state) {
            211, 214 -> {
                // Unlike the per-chunk calls, this final call passes the session config string.
                HciCloudAsr.hciAsrRecog(asrSession, null, asrConfig?.stringConfig, null, asrResult).apply {
                    when (this) {
                        0 -> handlerResult(sessionId)
                        else -> Logger.e("hcicloud stop recognizer error:${HciCloudSys.hciGetErrorInfo(this)}")
                    }
                }
            }
        }
        when (workMode) {
            0 -> {
                resultBuf?.toString()?.apply {
                    if (!TextUtils.isEmpty(this))
                        callback?.onResult(RecognitionResult(language!!, this, sessionId, false, true))
                }
                resultBuf = null
                callback?.onFinished()
            }
        }
        // asrSession is null only if no realtime start has ever run.
        if (asrSession != null)
            HciCloudAsr.hciAsrSessionStop(asrSession) //忽略该函数的返回结果..
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * The volume is measured and reported for each chunk before it goes to the recognizer.
     */
    private fun writeRealtimeAudio(audio: ByteArray): Int {
        val volume = Utils.volumeMeasure(audio)
        callback?.onVolume(volume)
        var state = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)
        when (state) {
            // Codes 211 and 216 are returned without reading a result. Code 214 triggers an
            // immediate null-audio recog to collect text. Other codes are logged and returned.
            211, 216 -> {
            }
            214 -> {
                state = HciCloudAsr.hciAsrRecog(asrSession, null, null, null, asrResult)
                when (state) {
                    // The session id is 0 because this method has none. In mode 0 the text goes
                    // into resultBuf, so the id is unused. In mode 1 partial results carry 0.
                    0 -> handlerResult(0)
                    else -> Logger.e("hcicloud end recognizer error:${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
            else -> Logger.e("hcicloud recognizer error : ${HciCloudSys.hciGetErrorInfo(state)}")
        }
        return state
    }

    /**
     * Mode 0 appends to resultBuf, and does nothing if no buffer is open. Mode 1 emits the text at
     * once.
     */
    private fun handlerResult(session: Int) {
        if (asrResult != null) {
            getAsrResult(asrResult!!).apply {
                if (!TextUtils.isEmpty(this)) {
                    when (workMode) {
                        0 -> {
                            resultBuf?.append(this)
                        }
                        1 -> {
                            callback?.onResult(RecognitionResult(language!!, this, session, true, false))
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the recogResult of every item in list order, with no separator.
     */
    private fun getAsrResult(recogResult: AsrRecogResult): String {
        val result = StringBuilder()
        val resultList = recogResult.recogItemList
        // An empty item list yields an empty string, which callers skip.
        if (resultList.isNotEmpty()) {
            for (i in resultList.indices) {
                result.append(resultList[i].recogResult)
                Logger.i("hcicloud result index : $i, result : $result")
            }
        } else {
            Logger.w("hcicloud recognize result is null")
        }
        return result.toString()
    }

    /**
     * Looked up from ExecutorManager.build() on every access.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    /**
     * Runs the work on the recognition thread after what is queued, holding this recognizer's lock.
     */
    private fun enqueue(work: () -> Unit) = thread.execute { synchronized(this, work) }
}
