/*
 * Both entry points go through subscribe. It calls PushService.addTags on the caller's thread,
 * turns the answer into a string, and posts a "callback" message from the main thread.
 * miSubscribeTag passes no callback, so JsCallbackStore.tagCallback is read when the posted task
 * runs, not when the call is made.
 */
package com.telvolio.webapp.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telvolio.stubs.PushService;
import com.telvolio.webapp.callback.JsCallbackStore;
import com.telvolio.webapp.modes.EventBusMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * 推送标签: 极光 (回调直接给出) 和小米 (回调在 JsCallbackStore.tagCallback)
 */
public class PushComponent {

    public static void jpushSetTag(Context context, Set<String> tags, String callback) {
        subscribe(tags, callback);
    }

    public static void miSubscribeTag(Context context, String tag) {
        subscribe(Collections.singleton(tag), null);
    }

    // 推送服务稍后答复
    private static void subscribe(Collection<String> tags, final String callback) {
        // The result is computed before posting, so only the message send waits for the main
        // thread.
        final String result = PushService.addTags(tags).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBusMessage.send("callback", callback != null ? callback : JsCallbackStore.tagCallback, result);
            }
        });
    }
}
