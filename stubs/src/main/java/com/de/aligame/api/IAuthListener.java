package com.de.aligame.api;

/**
 * Stand-in for the Alibaba TV SDK's sign-in listener (not the real SDK).
 */
public interface IAuthListener {
    void onAuthCancel();

    void onAuthSucess(int code);

    void onLogout();

    void onAuthError(int code, String message);
}
