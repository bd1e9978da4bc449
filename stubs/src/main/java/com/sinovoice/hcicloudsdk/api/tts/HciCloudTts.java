// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.api.tts;

import com.sinovoice.hcicloudsdk.common.ConfigParam;
import com.sinovoice.hcicloudsdk.common.HciErrorCode;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.tts.ITtsSynthCallback;
import com.sinovoice.hcicloudsdk.common.tts.TtsSynthResult;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Synthesis of the stand-in's voice: 16-bit little-endian PCM with one sample of value b*128
 * for each UTF-8 byte b of the text, then silence.
 */
public class HciCloudTts {

    /**
     * Zero samples after the text: 100 ms at 16 kHz.
     */
    private static final int END_SILENCE = 1600;

    /**
     * Cap keys named at init, null when not initialised.
     */
    private static Set<String> capKeys;

    private static final Set<Session> sessions = new HashSet<>();

    public static synchronized int hciTtsInit(String config) {
        Map<String, String> params = ConfigParam.parse(config);
        if (!params.containsKey("initCapKeys") || !params.containsKey("dataPath")) {
            return HciErrorCode.PARAM_INVALID;
        }
        capKeys = new HashSet<>(Arrays.asList(params.get("initCapKeys").split(";")));
        return 0;
    }

    public static synchronized int hciTtsRelease() {
        if (capKeys == null) {
            return HciErrorCode.NOT_INIT;
        }
        capKeys = null;
        sessions.clear();
        return 0;
    }

    public static synchronized int hciTtsSessionStart(String config, Session session) {
        if (capKeys == null) {
            return HciErrorCode.NOT_INIT;
        }
        if (session == null) {
            return HciErrorCode.PARAM_INVALID;
        }
        if (!capKeys.contains(ConfigParam.parse(config).get("capKey"))) {
            return HciErrorCode.CAPKEY_INVALID;
        }
        sessions.add(session);
        return 0;
    }

    public static synchronized int hciTtsSessionStop(Session session) {
        return sessions.remove(session) ? 0 : HciErrorCode.SESSION_INVALID;
    }

    public static int hciTtsSynthEx(Session session, byte[] text, String config, ITtsSynthCallback callback) {
        synchronized (HciCloudTts.class) {
            if (!sessions.contains(session)) {
                return HciErrorCode.SESSION_INVALID;
            }
        }
        if (text == null || text.length == 0 || callback == null) {
            return HciErrorCode.PARAM_INVALID;
        }
        byte[] voice = new byte[2 * (text.length + END_SILENCE)];
        for (int i = 0; i < text.length; i++) {
            int sample = (text[i] & 0xff) * 128;
            voice[2 * i] = (byte) sample;
            voice[2 * i + 1] = (byte) (sample >> 8);
        }
        callback.onSynthFinish(0, new TtsSynthResult(voice));
        return 0;
    }
}
