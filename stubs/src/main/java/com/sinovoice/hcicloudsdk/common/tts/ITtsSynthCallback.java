// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common.tts;

public interface ITtsSynthCallback {

    /**
     * Returns whether synthesis may go on.
     */
    boolean onSynthFinish(int errorCode, TtsSynthResult result);
}
