// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.api.asr;

import com.sinovoice.hcicloudsdk.common.ConfigParam;
import com.sinovoice.hcicloudsdk.common.HciErrorCode;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogItem;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Recognition of the stand-in's voice: 16-bit little-endian PCM in which each non-zero sample
 * is one UTF-8 byte of the text times 128, and zero samples are silence. The encode setting is
 * not read.
 */
public class HciCloudAsr {

    /**
     * Zero samples that end an utterance.
     */
    private static final int END_SILENCE = 160;

    /**
     * Cap keys named at init, null when not initialised.
     */
    private static Set<String> capKeys;

    /**
     * Each open session's held text; null for a session that is not realtime.
     */
    private static final Map<Session, ByteArrayOutputStream> sessions = new HashMap<>();

    public static synchronized int hciAsrInit(String config) {
        Map<String, String> params = ConfigParam.parse(config);
        if (!params.containsKey("initCapKeys") || !params.containsKey("dataPath")) {
            return HciErrorCode.PARAM_INVALID;
        }
        capKeys = new HashSet<>(Arrays.asList(params.get("initCapKeys").split(";")));
        return 0;
    }

    public static synchronized int hciAsrRelease() {
        if (capKeys == null) {
            return HciErrorCode.NOT_INIT;
        }
        capKeys = null;
        sessions.clear();
        return 0;
    }

    public static synchronized int hciAsrSessionStart(String config, Session session) {
        if (capKeys == null) {
            return HciErrorCode.NOT_INIT;
        }
        Map<String, String> params = ConfigParam.parse(config);
        String realtime = params.get("realtime");
        if (session == null || realtime == null) {
            return HciErrorCode.PARAM_INVALID;
        }
        if (!capKeys.contains(params.get("capKey"))) {
            return HciErrorCode.CAPKEY_INVALID;
        }
        sessions.put(session, "yes".equals(realtime) ? new ByteArrayOutputStream() : null);
        return 0;
    }

    public static synchronized int hciAsrSessionStop(Session session) {
        if (!sessions.containsKey(session)) {
            return HciErrorCode.SESSION_INVALID;
        }
        sessions.remove(session);
        return 0;
    }

    /**
     * Not realtime: all the text of audio as one item. Realtime with audio: the text is held and
     * the code tells whether speech ends (214), goes on (211) or has not begun (216). Realtime
     * with null audio: the held text as one item, then none is held.
     */
    public static synchronized int hciAsrRecog(Session session, byte[] audio, String config, String grammar,
                                               AsrRecogResult result) {
        if (!sessions.containsKey(session)) {
            return HciErrorCode.SESSION_INVALID;
        }
        ByteArrayOutputStream held = sessions.get(session);
        if (held != null && audio != null) {
            byte[] text = toText(audio);
            held.write(text, 0, text.length);
            if (held.size() == 0) {
                return HciErrorCode.ASR_NO_SPEECH;
            }
            return endsInSilence(audio) ? HciErrorCode.ASR_SPEECH_END : HciErrorCode.ASR_SPEECH_GOES_ON;
        }
        if (result == null || (held == null && audio == null)) {
            return HciErrorCode.PARAM_INVALID;
        }
        byte[] text = held == null ? toText(audio) : held.toByteArray();
        result.getRecogItemList().clear();
        if (text.length > 0) {
            result.getRecogItemList().add(new AsrRecogItem(new String(text, StandardCharsets.UTF_8)));
        }
        if (held != null) {
            held.reset();
        }
        return 0;
    }

    private static byte[] toText(byte[] audio) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < audio.length; i += 2) {
            int sample = (audio[i] & 0xff) | (audio[i + 1] << 8);
            if (sample != 0) {
                text.write(sample / 128);
            }
        }
        return text.toByteArray();
    }

    private static boolean endsInSilence(byte[] audio) {
        int samples = audio.length / 2;
        if (samples < END_SILENCE) {
            return false;
        }
        for (int i = 2 * (samples - END_SILENCE); i < 2 * samples; i++) {
            if (audio[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
