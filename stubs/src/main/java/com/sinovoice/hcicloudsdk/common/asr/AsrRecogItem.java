// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common.asr;

public class AsrRecogItem {

    private final String recogResult;

    public AsrRecogItem(String recogResult) {
        this.recogResult = recogResult;
    }

    public String getRecogResult() {
        return recogResult;
    }
}
