/*
 * Adapts the speech SDK's ASR to IRecognition in two modes chosen by startRecognition. Mode 1
 * opens one realtime session that writeStreamAudio feeds, and each end of speech found while
 * writing sends a result at once. Mode 0 takes short utterances through writeShortAudio: either a
 * whole buffer in one pass, or a state 1 → writes → state 3 sequence on the recognition thread
 * that gathers text in resultBuf and sends it once at stop. startRealtimeASR fills the shared
 * config, session and result fields, the write methods use them, and stopRealtimeASR fetches the
 * final text, stops the session and releases the SDK. Synchronized methods and queued tasks hold
 * the same instance lock.
 */
package com.fenrorex.hcicloud.speech

import android.content.Context
import android.text.TextUtils
import com.fenrorex.hcicloud.Authentication
import com.fenrorex.hcicloud.HCIConstant
import com.fenrorex.hcicloud.HCIHelper
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.iso.LanguageISO
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.sinovoice.hcicloudsdk.api.asr.HciCloudAsr
import com.sinovoice.hcicloudsdk.common.Session
import com.sinovoice.hcicloudsdk.common.asr.AsrConfig
import com.sinovoice.hcicloudsdk.common.asr.AsrInitParam
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult
import java.util.concurrent.ThreadPoolExecutor

class HcicloudRecognizer(private val context: Context) : IRecognition {

    /**
     * -1 matches no branch, so writes and stops do nothing mode-specific before the first
     * startRecognition.
     */
    private var workMode = -1
    private var callback: IRecognitionCallback? = null
    private var language: Language? = null

    /**
     * Gates writeStreamAudio and stopRecognition; in mode 1 it is reset to false when the session
     * fails to open.
     */
    private var isRecognizer = false
    /**
     * These three are shared by startRealtimeASR, writeRealtimeAudio and stopRealtimeASR;
     * asrResult is replaced only when a session start returns 0.
     */
    private var asrConfig: AsrConfig? = null
    private var asrSession: Session? = null
    private var asrResult: AsrRecogResult? = null
    /**
     * Mode-0 text accumulator: created on a successful state-1 start, appended by handlerResult,
     * then sent and set to null in stopRealtimeASR.
     */
    private var resultBuf: StringBuilder? = null
    /**
     * True only while a mode-0 short session is open; queued writes check it, so audio after a
     * failed start or after a stop is dropped.
     */
    private var isShortRecognizer = false

    /**
     * Authentication is started once per instance; each recognition start only checks it through
     * isAuthOk and fails with 5001 when the check is false.
     */
    init {
        //初始化灵云授权
        Authentication.start(context)
    }

    /**
     * The field is read at every event, so replacing the callback mid-session redirects later
     * events.
     */
    override fun callback(callback: IRecognitionCallback): IRecognition {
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


    /**
     * Only changes the language for the next capkey lookup and result objects; an open session
     * keeps its capkey, and startRecognition overwrites this value.
     */
    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }

    @Synchronized
    override fun startRecognition(mode: Int, language: Language) {
        // On a restart the old session is closed with code 0, which skips the final fetch, and
        // pending tasks are dropped. workMode still holds the old mode here, so an old mode-0
        // session still sends its buffered text and onFinished.
        if (isRecognizer) {
            isShortRecognizer = false
            stopRealtimeASR(0, 0)
            getThread().queue.clear()
        }
        workMode = mode
        this.language = language
        isRecognizer = true
        when (mode) {
            // mode 1: realtime streaming recognition
            1 -> {
                // Stays true only if init and session start both returned 0. Else the SDK is
                // released here, as stopRecognition will skip it.
                isRecognizer = (startRealtimeASR() == 0)
                if (!isRecognizer) HciCloudAsr.hciAsrRelease()
            }
            // Mode 0 opens nothing here; sessions open per writeShortAudio call.
            0 -> {
                isRecognizer = true
            }
        }
    }

    /**
     * Queued tasks that already left the queue finish before this lock is taken; tasks that run
     * after the stop see isShortRecognizer false and write nothing.
     */
    @Synchronized
    override fun stopRecognition() {
        Logger.i("stop recognizer")
        if (isRecognizer) {
            isRecognizer = false
            when (workMode) {
                // mode 0 has a session open only between writeShortAudio states 1 and 3
                0 -> {
                    if (isShortRecognizer) {
                        isShortRecognizer = false
                        stopRealtimeASR(0, 0)
                    }
                    getThread().queue.clear()
                }
                1 -> {
                    stopRealtimeASR(0, 0)
                    getThread().queue.clear()
                }
            }
        }
    }

    /**
     * Runs on the caller's thread in any mode, even when not recognizing. language must already be
     * set or recognition's !! throws; a file that yields null bytes is ignored without callbacks.
     */
    override fun writeFileAudio(session: Int, audioFile: String) {
        val audio = FileUtils.fileToBytes(audioFile)
        if (audio != null) {
            this.recognition(session, audio)
        }
    }

    /**
     * Only mode 0 acts. States other than 0, 1 and 3 just write their audio to an open session.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        when (workMode) {
            0 -> {
                when (state) {
                    // whole audio recognized in one pass
                    0 -> if (audio != null) {
                        // State 0 runs synchronously on the caller's thread, not through the
                        // queue.
                        this.recognition(session, audio)
                    }
                    // start of a short realtime recognition, after the last session's stop
                    1 -> enqueue {
                        val ret = startRealtimeASR()
                        if (ret == 0) {
                            resultBuf = StringBuilder()
                            isShortRecognizer = true
                        } else {
                            isShortRecognizer = false
                            callback?.onError(ret)
                            // Stopping with a code other than 211 or 214 skips the final fetch
                            // but still calls onFinished in mode 0.
                            stopRealtimeASR(5001, session)
                        }
                    }
                }
                // Audio is written only after a successful start. So for state 1 the same call's
                // audio is also written. Starts, writes and stops run in order on the shared
                // recognition thread, and state 3 stops the session only after its own audio is
                // written.
                enqueue {
                    if (isShortRecognizer) {
                        if (audio != null) {
                            writeRealtimeAudio(audio)
                        }
                        when (state) {
                            // end of the short audio
                            3 -> {
                                isShortRecognizer = false
                                // Code 214 makes stopRealtimeASR fetch the final text, which is
                                // appended to resultBuf before the whole buffer is sent.
                                stopRealtimeASR(214, session)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio outside an active mode-1 session is dropped silently; it is written on the caller's
     * thread, not queued.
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
     * One-shot recognition with its own init, session and release, not touching the realtime
     * fields. Example: an empty capkey sets state 5012, so the caller gets onError(5012) and
     * onFinished, and release is still called though init never ran.
     */
    private fun recognition(sessionId: Int, audio: ByteArray) {
        val capkey: String? = getLanguageISO(this.language!!)
        var state: Int
        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else if (!isAuthOk()) {
            state = 5001
        } else {
            //1.初始化Init方法，配置系统使用的能力和配置文件
            val asrInitParam = AsrInitParam()
            val dataPath = HCIConstant.ROOT_PATH + "/data"
            // Assets are copied to dataPath before every init.
            HCIHelper.copyAssetsFiles(context, dataPath)
            asrInitParam.addParam("initCapKeys", capkey!!)
            asrInitParam.addParam("dataPath", dataPath)
            state = HciCloudAsr.hciAsrInit(asrInitParam.stringConfig)
            when (state) {
                0 -> {
                    callback?.onBeginSpeech()

                    // 2.创建通道（Session区分），获取Session句柄
                    val asrConfig = AsrConfig()
                    //设置识别使用的能力
                    asrConfig.addParam("capKey", capkey)
                    //设置为离线文件识别模式
                    asrConfig.addParam("realtime", "no")
                    //设置音频格式-Speex格式
                    asrConfig.addParam("encode", "speex")
                    val session = Session()
                    state = HciCloudAsr.hciAsrSessionStart(asrConfig.stringConfig, session)
                    when (state) {
                        0 -> {
                            // 3.将音频写入识别
                            val asrResult = AsrRecogResult()
                            state = HciCloudAsr.hciAsrRecog(session, audio, null, null, asrResult)
                            // onEndSpeech fires after recog returns, whatever the result code.
                            callback?.onEndSpeech()
                            when (state) {
                                0 -> {
                                    val result = getAsrResult(asrResult)
                                    // Empty text sends no onResult, but onFinished still follows.
                                    if (!result.isNullOrEmpty()) {
                                        val recognitionResult = RecognitionResult(this.language!!, result, sessionId, false, true)
                                        callback?.onResult(recognitionResult)
                                    }

                                }

                                else -> Logger.w("hcicloud recognizer error:" + HciCloudSys.hciGetErrorInfo(state))
                            }
                        }
                        else -> Logger.w("hcicloud recognizer start error:" + HciCloudSys.hciGetErrorInfo(state))
                    }
                    //4.结束本次识别，取结束句柄
                    HciCloudAsr.hciAsrSessionStop(session)
                }
                else -> Logger.w("hcicloud recognizer init error:" + HciCloudSys.hciGetErrorInfo(state))
            }
        }

        // state holds the code of the first failing step, so each call gives at most one onError
        // and always one onFinished.
        if (state != 0) {
            callback?.onError(state)
        }
        callback?.onFinished()
        // 5.反初始化，释放系统资源
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * Same checks and init as recognition, but the config, session and result go to fields for
     * later writes. Returns 0 on success or the first failing code; on failure the caller must
     * release the SDK, as startRecognition and the state-1 path through stopRealtimeASR do.
     */
    private fun startRealtimeASR(): Int {
        val capkey: String? = getLanguageISO(this.language!!)
        var state: Int
        if (TextUtils.isEmpty(capkey)) {
            state = 5012
        } else if (!isAuthOk()) {
            state = 5001
        } else {
            //1.初始化Init方法，配置系统使用的能力和配置文件
            val asrInitParam = AsrInitParam()
            val dataPath = HCIConstant.ROOT_PATH + "/data"
            HCIHelper.copyAssetsFiles(context, dataPath)
            asrInitParam.addParam("initCapKeys", capkey!!)
            asrInitParam.addParam("dataPath", dataPath)
            state = HciCloudAsr.hciAsrInit(asrInitParam.stringConfig)
            when (state) {
                0 -> {
                    // onBeginSpeech fires once init succeeds, even if the session start then
                    // fails.
                    callback?.onBeginSpeech()

                    // 2.创建通道（Session区分），获取Session句柄
                    asrConfig = AsrConfig()
                    //设置识别使用的能力
                    asrConfig?.addParam("capKey", capkey)
                    //设置为实时识别
                    asrConfig?.addParam("realtime", "yes")
                    //设置音频格式-Speex格式实时输入
                    asrConfig?.addParam("encode", "speex")
                    asrSession = Session()
                    state = HciCloudAsr.hciAsrSessionStart(asrConfig?.stringConfig, asrSession)
                    when (state) {
                        0 -> {
                            asrResult = AsrRecogResult()
                        }
                        else -> Logger.e("hcicloud recognizer start error:" + HciCloudSys.hciGetErrorInfo(state))
                    }
                }
                else -> Logger.e("hcicloud recognizer init error:" + HciCloudSys.hciGetErrorInfo(state))
            }
        }
        return state
    }

    /**
     * Only codes 211 and 214 trigger a final recog with null audio. Example: stop(214, 7) in mode
     * 0 appends the fetched text, sends the whole buffer with session 7, then calls onFinished.
     * The session is stopped if one exists and the SDK is always released.
     */
    private fun stopRealtimeASR(state: Int, sessionId: Int) {
        callback?.onEndSpeech()
        when (state) {
            211, 214 -> {
                val ret = HciCloudAsr.hciAsrRecog(asrSession, null, asrConfig?.stringConfig, null, asrResult)
                when (ret) {
                    0 -> handlerResult(sessionId)
                    else -> {
                        Logger.e("hcicloud stop recognizer error:" + HciCloudSys.hciGetErrorInfo(ret))
                    }
                }
            }
        }

        Logger.i("stop realtime asr")
        // Mode 1 results were already sent one by one by handlerResult, so nothing is sent here.
        when (workMode) {
            0 -> {
                val text = resultBuf?.toString()
                if (!TextUtils.isEmpty(text)) {
                    val recognitionResult = RecognitionResult(this.language!!, text!!, sessionId, false, true)
                    callback?.onResult(recognitionResult)
                } else {
                    Logger.i("realtime asr result is null")
                }
                resultBuf = null
                callback?.onFinished()
            }
            else -> Logger.i("realtime result in stream ")
        }
        if (asrSession != null) {
            HciCloudAsr.hciAsrSessionStop(asrSession)
        }
        HciCloudAsr.hciAsrRelease()
    }

    private fun writeRealtimeAudio(audio: ByteArray): Int {
        // Volume is reported for every chunk before recog, even when recog then fails.
        val volume = Utils.volumeMeasure(audio)
        callback?.onVolume(volume)
        var state = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)
        when (state) {
            // These codes are treated as non-final: nothing more happens and the next chunk
            // continues the session.
            211, 216 -> Unit
            // end of speech detected, fetch the final result
            214 -> {
                // The fetch passes null audio; the result goes out with session 0, as this path
                // has no session id. In mode 0 it is appended, so one short session can gather
                // several segments before state 3.
                state = HciCloudAsr.hciAsrRecog(asrSession, null, null, null, asrResult)
                when (state) {
                    0 -> handlerResult(0)
                    else -> Logger.e("hcicloud end recognizer error:" + HciCloudSys.hciGetErrorInfo(state))
                }
            }
            else -> Logger.e("hcicloud recognizer error : " + HciCloudSys.hciGetErrorInfo(state))
        }
        return state
    }

    /**
     * In mode 0 text is appended only while resultBuf exists; in mode 1 each text is sent at once
     * with flags (true, false), unlike the (false, true) used for whole-session results. Empty
     * text is ignored.
     */
    private fun handlerResult(session: Int) {
        if (asrResult != null) {
            val result = getAsrResult(asrResult!!)
            Logger.i("asr result : $result")
            if (!TextUtils.isEmpty(result)) {
                when (workMode) {
                    0 -> {
                        if (resultBuf != null) {
                            resultBuf?.append(result)
                        }
                    }
                    1 -> {
                        val recognitionResult = RecognitionResult(this.language!!, result, session, true, false)
                        callback?.onResult(recognitionResult)
                    }
                }
            }
        }
    }

    /**
     * Joins every item's text in order with no separator, e.g. items "ab" and "cd" give "abcd"; an
     * empty list gives "".
     */
    private fun getAsrResult(recogResult: AsrRecogResult): String {
        val result = StringBuilder()
        val resultList = recogResult.recogItemList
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
     * Fetched on each call; queue.clear on it removes only tasks not yet started.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /** Runs the work on the recognition thread after what is queued, holding this recognizer's lock. */
    private fun enqueue(work: () -> Unit) = getThread().execute { synchronized(this, work) }

    /**
     * Null when there is no entry; callers treat null or empty as error 5012.
     */
    private fun getLanguageISO(language: Language): String? {
        val recognizeISO: LanguageISO? = ConfigUtils.getRecognizeISO(context, 7, language.id)
        return recognizeISO?.language
    }
}
