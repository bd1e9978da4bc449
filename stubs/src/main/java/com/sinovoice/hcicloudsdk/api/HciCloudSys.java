// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;
import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.ConfigParam;
import com.sinovoice.hcicloudsdk.common.HciErrorCode;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The SDK's system part. The online authorisation check is stood in for by an authorisation
 * saved under authPath that expires 30 days ahead; no network is used.
 */
public class HciCloudSys {

    private static final String AUTH_FILE = "hcicloud.auth";

    private static final long AUTH_SECONDS = 30L * 24 * 60 * 60;

    /**
     * authPath of the running SDK, null when it is not initialised.
     */
    private static String authPath;

    public static synchronized int hciInit(String config, Context context) {
        if (authPath != null) {
            return HciErrorCode.SYS_ALREADY_INIT;
        }
        Map<String, String> params = ConfigParam.parse(config);
        for (String key : new String[] {"appKey", "developerKey", "cloudUrl", "authPath"}) {
            if (!params.containsKey(key)) {
                return HciErrorCode.PARAM_INVALID;
            }
        }
        authPath = params.get("authPath");
        return 0;
    }

    public static synchronized int hciRelease() {
        if (authPath == null) {
            return HciErrorCode.NOT_INIT;
        }
        authPath = null;
        return 0;
    }

    public static synchronized int hciCheckAuth() {
        if (authPath == null) {
            return HciErrorCode.NOT_INIT;
        }
        File dir = new File(authPath);
        dir.mkdirs();
        long expireTime = System.currentTimeMillis() / 1000 + AUTH_SECONDS;
        try {
            Files.write(new File(dir, AUTH_FILE).toPath(), Long.toString(expireTime).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return HciErrorCode.AUTH_FAILED;
        }
        return 0;
    }

    public static synchronized int hciGetAuthExpireTime(AuthExpireTime expireTime) {
        if (authPath == null) {
            return HciErrorCode.NOT_INIT;
        }
        try {
            byte[] saved = Files.readAllBytes(new File(authPath, AUTH_FILE).toPath());
            expireTime.setExpireTime(Long.parseLong(new String(saved, StandardCharsets.UTF_8).trim()));
        } catch (IOException | NumberFormatException e) {
            return HciErrorCode.AUTH_FAILED;
        }
        return 0;
    }

    public static String hciGetErrorInfo(int code) {
        switch (code) {
            case 0:
                return "success";
            case HciErrorCode.PARAM_INVALID:
                return "a required parameter is missing or empty";
            case HciErrorCode.NOT_INIT:
                return "not initialised";
            case HciErrorCode.SESSION_INVALID:
                return "no such session";
            case HciErrorCode.CAPKEY_INVALID:
                return "capKey not initialised or not valid";
            case HciErrorCode.AUTH_FAILED:
                return "no authorisation could be read or saved";
            case HciErrorCode.SYS_ALREADY_INIT:
                return "already initialised";
            case HciErrorCode.ASR_SPEECH_GOES_ON:
                return "speech goes on";
            case HciErrorCode.ASR_SPEECH_END:
                return "end of speech";
            case HciErrorCode.ASR_NO_SPEECH:
                return "no speech yet";
            case HciErrorCode.MT_ALREADY_INIT:
                return "translation already initialised";
            default:
                return "unknown error " + code;
        }
    }
}
