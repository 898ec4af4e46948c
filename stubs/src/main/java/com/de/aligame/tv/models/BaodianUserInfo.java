package com.de.aligame.tv.models;

/**
 * Stand-in for the Alibaba TV SDK's user info (not the real SDK).
 */
public class BaodianUserInfo {
    private final String userId;
    private final String userNick;

    public BaodianUserInfo(String userId, String userNick) {
        this.userId = userId;
        this.userNick = userNick;
    }

    public boolean isAvailable() {
        return userId != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNick() {
        return userNick;
    }
}
