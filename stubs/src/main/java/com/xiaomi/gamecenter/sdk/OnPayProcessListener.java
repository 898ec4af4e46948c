package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for the Xiaomi game SDK's payment listener (not the real SDK).
 */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
