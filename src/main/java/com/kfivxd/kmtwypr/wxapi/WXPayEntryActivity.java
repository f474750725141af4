/*
 * Receives the payment result intent, turns its errCode extra into a string ("-1" when absent),
 * sends it to the page callback held in MainActivity.jsCallbackMethod, and closes at once.
 */
package com.kfivxd.kmtwypr.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.modes.EventBusMessage;

/**
 * 微信支付结果: 把 errCode 交给页面后关闭
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusMessage.send("callback", MainActivity.jsCallbackMethod, String.valueOf(getIntent().getIntExtra("errCode", -1)));
        finish();
    }
}
