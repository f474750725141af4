package com.telvolio.stubs;

import android.os.Handler;
import android.os.Looper;

/**
 * 替身: QQ / 微信 / 新浪的登录服务。不连任何服务器, 稍后在主线程答复;
 * 默认答复未登录 (null), 只有测试自己可以设 user。
 */
public class SignInService {

    public static String user;

    public interface Listener {
        void onAnswer(String user);
    }

    /**
     * Ignores platform, appId and appSecret and answers with the static user, unlike the real
     * sign-in SDKs.
     */
    public static void signIn(String platform, String appId, String appSecret, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAnswer(user);
            }
        });
    }
}
