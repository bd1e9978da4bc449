// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common.tts;

public class TtsSynthResult {

    private final byte[] voiceData;

    public TtsSynthResult(byte[] voiceData) {
        this.voiceData = voiceData;
    }

    /**
     * 16-bit little-endian PCM.
     */
    public byte[] getVoiceData() {
        return voiceData;
    }
}
