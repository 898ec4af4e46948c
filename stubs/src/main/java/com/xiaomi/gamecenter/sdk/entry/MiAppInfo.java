package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi game SDK's app settings (not the real SDK).
 */
public class MiAppInfo {
    private String appId;
    private String appKey;
    private MiGameType appType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppType(MiGameType appType) {
        this.appType = appType;
    }
}
