/*
 * Stores the page callback in the shared MainActivity.jsCallbackMethod, then starts an external
 * scan activity with request code 111. MainActivity passes its SCAN_RESULT extra to that callback.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.Intent;

import com.telvolio.webapp.activity.MainActivity;

/**
 * 扫码: 调用设备上的扫码程序, 结果 (SCAN_RESULT) 回到 MainActivity.onActivityResult
 */
public class QRCodeComponent {

    public static final int REQUEST_CODE = 111;

    // data: 页面接收结果的回调方法名
    public static void open(Activity activity, String data) {
        MainActivity.jsCallbackMethod = data;
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE);
    }
}
