package com.de.aligame.api;

import android.content.Context;

import com.de.aligame.tv.models.BaodianUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Alibaba TV SDK (not the real SDK; the store is a billing and sign-in service
 * that is not rebuilt). Init needs an app id and secret; the account is the one a test signs in;
 * payments answer unpaid unless a test approves them, and each charge asked for is recorded.
 * Every answer comes back at once, on the calling thread.
 */
public class AliTvSdk {
    private static boolean paymentsApproved;
    private static final List<String> charges = new ArrayList<String>();

    public static void init(Context context, String appId, String appSecret, IInitListener initListener,
            IAuthListener authListener) {
        if (appId == null || appSecret == null) {
            initListener.onInitError("Missing app id or secret");
        } else {
            initListener.onInitFinish();
        }
    }

    /** For tests: whether payments go through. */
    public static void approvePayments(boolean approved) {
        paymentsApproved = approved;
    }

    /** For tests: each charge asked for, as "title:price in cents[:order id]". */
    public static List<String> getCharges() {
        return charges;
    }

    public static void pay(String title, int price, IPayListener listener) {
        charge(title + ":" + price, title, price, listener);
    }

    public static void payFromServer(String title, int price, String orderId, String notificationUrl,
            IPayListener listener) {
        charge(title + ":" + price + ":" + orderId, title, price, listener);
    }

    private static void charge(String record, String title, int price, IPayListener listener) {
        charges.add(record);
        if (paymentsApproved) {
            listener.onSuccess(title, price);
        } else {
            listener.onError(title, price, "Payment not made");
        }
    }

    public static class Account {
        private static BaodianUserInfo user;

        /** For tests: the signed-in user, or null. */
        public static void signIn(BaodianUserInfo signedIn) {
            user = signedIn;
        }

        public static boolean isAuth() {
            return user != null;
        }

        public static void getUserInfo(IGetUserinfoListener listener) {
            if (user != null) {
                listener.onSuccess(user);
            } else {
                listener.onError(-1);
            }
        }
    }
}
