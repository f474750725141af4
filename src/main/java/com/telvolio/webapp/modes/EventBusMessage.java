/*
 * A message with three string fields. send builds it through Factory and posts it on the default
 * EventBus, and MainActivity.onMessage receives it on the main thread whatever thread posted it.
 */
package com.telvolio.webapp.modes;

import org.greenrobot.eventbus.EventBus;

/**
 * flag1: "dialog" 显示等待对话框, "callback" 把 data 交给页面的 flag2 方法, "load" 打开网址 flag2
 */
public class EventBusMessage {
    public String flag1;
    public String flag2;
    public String data;

    public static class Factory {
        public static EventBusMessage factory() {
            return new EventBusMessage();
        }
    }

    public static void send(String flag1, String flag2, String data) {
        EventBusMessage message = Factory.factory();
        message.flag1 = flag1;
        message.flag2 = flag2;
        message.data = data;
        // A plain, non-sticky post: if no subscriber is registered at that moment, the message is
        // dropped.
        EventBus.getDefault().post(message);
    }
}
