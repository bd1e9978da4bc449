/*
 * Turns text into speech with the HciCloud TTS engine and can play the PCM it returns through a
 * PCMPlayer. Each request first passes an auth check in synthesis, then runs as a task on the
 * shared synthesis executor. The task walks the engine through init, session start, synthesis,
 * session stop and release. Engine output arrives in HciCallback, which writes it to the player
 * and forwards it to the ISynthesisCallback. stopSynthesis and HciCallback share the volatile
 * isSynthesis flag, so a stop can cut off audio that is still being delivered. The builder-style
 * setters return this and are read while each task runs.
 */
package com.fenrorex.hcicloud.speech

import android.content.Context

import com.fenrorex.hcicloud.Authentication
import com.fenrorex.hcicloud.HCIConstant
import com.fenrorex.hcicloud.HCIHelper
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.sinovoice.hcicloudsdk.api.HciCloudSys
import com.sinovoice.hcicloudsdk.api.tts.HciCloudTts
import com.sinovoice.hcicloudsdk.common.Session
import com.sinovoice.hcicloudsdk.common.tts.ITtsSynthCallback
import com.sinovoice.hcicloudsdk.common.tts.TtsConfig
import com.sinovoice.hcicloudsdk.common.tts.TtsInitParam
import com.sinovoice.hcicloudsdk.common.tts.TtsSynthResult

import java.util.concurrent.ThreadPoolExecutor

class HcicloudSynthesis(private val context: Context) : ISynthesis {

    /**
     * Read on the worker thread for every audio chunk; when false, audio goes only to onPCMAudio
     * and the player receives nothing.
     */
    private var isAutoPlay = true
    /**
     * Only putSynthesis uses this; startSynthesis always cleans.
     */
    private var isAutoClean = false
    private var callback: ISynthesisCallback? = null

    private var player: PCMPlayer? = null

    /**
     * Written by stopSynthesis on the caller's thread and by each task on the worker, and read in
     * HciCallback; volatile so the worker sees a stop at once.
     */
    @Volatile
    private var isSynthesis: Boolean = false

    /**
     * Reads the callback field when each event fires, so a callback set after construction still
     * gets player events.
     */
    private val playerCallback: IPlayerCallback = object : IPlayerCallback {
        override fun onPlayerFailure(sessionId: Int, error: Int) {
            callback?.onError(sessionId, error)
        }

        override fun onPlayerFinished(sessionId: Int) {
            callback?.onFinished()
        }

        override fun onPlayerStarted(sessionId: Int) {
            callback?.onStarted(sessionId)
        }
    }

    /**
     * Bound to one request's sessionId, so audio and errors are tagged with the id of the
     * SynthesisData that produced them.
     */
    private inner class HciCallback(private val sessionId: Int) : ITtsSynthCallback {

        /**
         * Returns true only for errorCode 0 while isSynthesis is set, even if voiceData is null; a
         * stop or an engine error returns false.
         */
        override fun onSynthFinish(errorCode: Int, result: TtsSynthResult?): Boolean {
            if (!isSynthesis) {
                return false
            }
            when (errorCode) {
                0 -> {
                    val data = result?.voiceData
                    if (data != null) {
                        Logger.i("start player, isAutoPlay = $isAutoPlay")
                        // Example: with autoPlay(false), a chunk still reaches onPCMAudio, but no
                        // AudioData is built and the player stays silent.
                        if (isAutoPlay) {
                            val audio = AudioData(sessionId, data)
                            player?.writeAudio(audio)
                        }
                        callback?.onPCMAudio(data)
                    }
                    return true
                }
                else -> {
                    Logger.w("hcicloud synthesis finish error : ${HciCloudSys.hciGetErrorInfo(errorCode)}")
                    callback?.onError(sessionId, errorCode)
                }
            }
            return false
        }
    }

    /**
     * One player per instance, started before any task can write to it; only destroy() releases
     * it.
     */
    init {
        player = PCMPlayer().also {
            it.callback(playerCallback)
            it.startPlay()
        }
        Authentication.start(context)
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        return this
    }

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        isAutoClean = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        isAutoPlay = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    /**
     * Stops first, so pending tasks are dropped and playback halts before the player is destroyed.
     */
    override fun destroy() {
        stopSynthesis()
        player?.destroy()
    }

    /**
     * Always returns true. Auth failure or engine errors show up as onError.
     */
    override fun putSynthesis(data: SynthesisData): Boolean {
        synthesis(data, isAutoClean)
        return true
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        synthesis(data, true)
        return true
    }

    /**
     * The running task is not interrupted; its later audio is ignored through the cleared flag,
     * and tasks not yet started are removed from the queue.
     */
    override fun stopSynthesis() {
        isSynthesis = false
        getThread().queue.clear()
        player?.stopPlay()
    }

    private fun isAuthOk(): Boolean {
        return Authentication.checkAndGetAuth()
    }

    /**
     * If auth fails, nothing is queued and onError reports 5001.
     */
    private fun synthesis(data: SynthesisData, clean: Boolean) {
        if (!isAuthOk()) {
            callback?.onError(data.sessionId, 5001)
            return
        }
        // Tasks still waiting in the queue are dropped now, and audio buffered in the player when
        // this task starts. putSynthesis keeps them unless autoClean is set.
        if (clean) {
            getThread().queue.clear()
        }
        // Every task runs the full init-to-release cycle, so no engine state carries over from one
        // request to the next.
        getThread().execute {
            // Set in the task, so a task stopped before this one stays stopped.
            isSynthesis = true
            if (clean) {
                player?.cleanPlay()
            }
            // May be null when the language has no synthesis mapping; it is passed on as is.
            val capkey = getLanguageISO(data.language)
            // Kotlin's toByteArray() encodes the text as UTF-8.
            val textBytes = data.text.toByteArray()
            // hcicloud tts init
            val params = TtsInitParam()
            val path = "${HCIConstant.ROOT_PATH}/data"
            params.addParam("dataPath", path)
            // Assets are copied into dataPath before every init.
            HCIHelper.copyAssetsFiles(context, path)
            params.addParam("initCapKeys", capkey)
            // state keeps the code of the first step that fails. Example: init returns 0, then
            // session start returns a nonzero code, so synthesis is skipped and that code reaches
            // onError.
            var state = HciCloudTts.hciTtsInit(params.stringConfig)
            when (state) {
                0 -> {
                    // hcicloud tts start
                    val config = TtsConfig()
                    config.addParam("capKey", capkey)
                    val session = Session()
                    state = HciCloudTts.hciTtsSessionStart(config.stringConfig, session)
                    when (state) {
                        0 -> {
                            // The same config string serves both session start and synthesis;
                            // audio arrives through the HciCallback made for this request.
                            state = HciCloudTts.hciTtsSynthEx(session, textBytes, config.stringConfig, HciCallback(data.sessionId))
                            when (state) {
                                0 -> {
                                }
                                else -> {
                                    Logger.w("hcicloud synthesis error: ${HciCloudSys.hciGetErrorInfo(state)}")
                                }
                            }
                            // Runs only when the session started, including after a failed
                            // synthesis.
                            HciCloudTts.hciTtsSessionStop(session)
                        }
                        else -> {
                            Logger.e("hcicloud synthesis start error: ${HciCloudSys.hciGetErrorInfo(state)}")
                        }
                    }
                }
                else -> {
                    Logger.e("hcicloud synthesis init error:  ${HciCloudSys.hciGetErrorInfo(state)}")
                }
            }
            // Reports a failure from init, session start or synthesis once, with the failing
            // step's code.
            when (state) {
                0 -> {
                }
                else -> {
                    callback?.onError(data.sessionId, state)
                }
            }
            // Release runs after every task, including one whose init failed.
            HciCloudTts.hciTtsRelease()
        }
    }

    /**
     * Looked up on every call rather than cached.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().synthesisThread
    }

    private fun getLanguageISO(language: Language): String? {
        // 7 is the hcicloud platform id in the language config
        return ConfigUtils.getSynthesisISO(context, 7, language.id)?.language
    }
}
