package com.de.aligame.api;

import com.de.aligame.tv.models.BaodianUserInfo;

/**
 * Stand-in for the Alibaba TV SDK's user info listener (not the real SDK).
 */
public interface IGetUserinfoListener {
    void onSuccess(BaodianUserInfo userInfo);

    void onError(int code);
}
