// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common;

public class AuthExpireTime {

    private long expireTime;

    /**
     * In seconds since the epoch.
     */
    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
