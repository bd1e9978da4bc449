// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common;

/**
 * The stand-in's result codes; 0 is success.
 */
public final class HciErrorCode {

    public static final int PARAM_INVALID = 1;
    public static final int NOT_INIT = 2;
    public static final int SESSION_INVALID = 3;
    public static final int CAPKEY_INVALID = 4;
    public static final int AUTH_FAILED = 5;
    public static final int SYS_ALREADY_INIT = 101;
    public static final int ASR_SPEECH_GOES_ON = 211;
    public static final int ASR_SPEECH_END = 214;
    public static final int ASR_NO_SPEECH = 216;
    public static final int MT_ALREADY_INIT = 601;

    private HciErrorCode() {
    }
}
