package com.de.aligame.api;

/**
 * Stand-in for the Alibaba TV SDK's payment listener (not the real SDK).
 */
public interface IPayListener {
    void onSuccess(String title, int price);

    void onCancel(String title, int price);

    void onError(String title, int price, String error);
}
