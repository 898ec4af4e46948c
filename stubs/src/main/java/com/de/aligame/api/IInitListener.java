package com.de.aligame.api;

/**
 * Stand-in for the Alibaba TV SDK's init listener (not the real SDK).
 */
public interface IInitListener {
    void onInitFinish();

    void onInitError(String error);
}
