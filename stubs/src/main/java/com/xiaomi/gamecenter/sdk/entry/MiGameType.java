package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi game SDK's game types (not the real SDK).
 */
public enum MiGameType {
    offline
}
