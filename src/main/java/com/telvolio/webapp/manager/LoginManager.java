/*
 * A lazily created singleton that holds the platform and keys from the last qqLogin, wxLogin or
 * sinaLogin call, plus the forward URL and callback name. Call order: configure, set forward and
 * callback, then start. start passes the stored platform to SignInService.signIn. The answer goes
 * to the page callback as a "callback" message; after a successful sign-in with a forward URL, a
 * "load" message opens that URL.
 */
package com.telvolio.webapp.manager;

import android.content.Context;
import android.text.TextUtils;

import com.telvolio.stubs.SignInService;
import com.telvolio.webapp.modes.EventBusMessage;

/**
 * 第三方登录: 答复交给页面的回调, 登录成功后打开 forwardUrl
 */
public class LoginManager {

    private static LoginManager instance;

    private String platform;
    private String appId;
    private String appSecret;
    private String forwardUrl;
    private String callbackMethod;

    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginManager qqLogin(String appId, String appSecret) {
        return config("QQ", appId, appSecret);
    }

    public LoginManager wxLogin(String appId, String appSecret) {
        return config("WEIXIN", appId, appSecret);
    }

    /**
     * The single key is stored in the appId slot, with no secret.
     */
    public LoginManager sinaLogin(String appKey) {
        return config("SINA", appKey, null);
    }

    /**
     * Returns this so the configuring calls can be chained.
     */
    private LoginManager config(String platform, String appId, String appSecret) {
        this.platform = platform;
        this.appId = appId;
        this.appSecret = appSecret;
        return this;
    }

    public void setForwardUrl(String forwardUrl) {
        this.forwardUrl = forwardUrl;
    }

    public void setCallbackMethod(String callbackMethod) {
        this.callbackMethod = callbackMethod;
    }

    public void start(String platform) {
        // Copied now, so setForwardUrl or setCallbackMethod calls made before the answer arrives
        // do not change this attempt's targets.
        final String forward = forwardUrl;
        final String callback = callbackMethod;
        // Uses this.platform from the last configuring call.
        SignInService.signIn(this.platform, appId, appSecret, new SignInService.Listener() {
            @Override
            public void onAnswer(String user) {
                // A null user is sent as an empty string, so the page callback runs on failure
                // too.
                EventBusMessage.send("callback", callback, user == null ? "" : user);
                // The forward page is opened only after a non-null answer and only when a forward
                // URL was set.
                if (user != null && !TextUtils.isEmpty(forward)) {
                    EventBusMessage.send("load", forward, null);
                }
            }
        });
    }
}
