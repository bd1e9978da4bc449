// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.api.mt;

import com.sinovoice.hcicloudsdk.common.ConfigParam;
import com.sinovoice.hcicloudsdk.common.HciErrorCode;
import com.sinovoice.hcicloudsdk.common.Session;
import com.sinovoice.hcicloudsdk.common.mt.MtTransResult;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translation stand-in: no dictionary is at hand, so a translation is the text marked with the
 * target language code, "[<to>] <text>".
 */
public class HciCloudMt {

    /**
     * mt.cloud.<from>2<to>
     */
    private static final Pattern CAP_KEY = Pattern.compile("mt\\.cloud\\.([^2]+)2([^2]+)");

    private static boolean initialised;

    /**
     * Each open session's target language code.
     */
    private static final Map<Session, String> sessions = new HashMap<>();

    public static synchronized int hciMtInit(String config) {
        if (!ConfigParam.parse(config).containsKey("dataPath")) {
            return HciErrorCode.PARAM_INVALID;
        }
        if (initialised) {
            return HciErrorCode.MT_ALREADY_INIT;
        }
        initialised = true;
        return 0;
    }

    public static synchronized int hciMtSessionStart(String config, Session session) {
        if (!initialised) {
            return HciErrorCode.NOT_INIT;
        }
        if (session == null) {
            return HciErrorCode.PARAM_INVALID;
        }
        Matcher capKey = CAP_KEY.matcher(String.valueOf(ConfigParam.parse(config).get("capKey")));
        if (!capKey.matches()) {
            return HciErrorCode.CAPKEY_INVALID;
        }
        sessions.put(session, capKey.group(2));
        return 0;
    }

    public static synchronized int hciMtSessionStop(Session session) {
        return sessions.remove(session) != null ? 0 : HciErrorCode.SESSION_INVALID;
    }

    public static synchronized int hciMtTrans(Session session, String text, String config, MtTransResult result) {
        String to = sessions.get(session);
        if (to == null) {
            return HciErrorCode.SESSION_INVALID;
        }
        if (text == null || text.isEmpty() || result == null) {
            return HciErrorCode.PARAM_INVALID;
        }
        result.setTransResult("[" + to + "] " + text);
        return 0;
    }
}
