// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common.asr;

import java.util.ArrayList;

public class AsrRecogResult {

    private final ArrayList<AsrRecogItem> recogItemList = new ArrayList<>();

    public ArrayList<AsrRecogItem> getRecogItemList() {
        return recogItemList;
    }
}
