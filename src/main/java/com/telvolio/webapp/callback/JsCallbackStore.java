/*
 * Holds the page callback name that PushComponent falls back to when a tag subscription brings
 * none of its own.
 */
package com.telvolio.webapp.callback;

public class JsCallbackStore {
    // 小米推送订阅结果的页面回调
    public static String tagCallback;
}
