/*
 * Hosts the page browser and exposes JsBridge to it as window.app. Each bridge call hops to the UI
 * thread and hands parsed JSON to ThirdPartyHelper. Results come back as EventBusMessage posts to
 * onMessage, which shows the loading dialog, loads a URL, or calls a page function through
 * callPage. The static jsCallbackMethod is shared state: QRCodeComponent writes it, and ALPay,
 * WechatComponent, WXPayEntryActivity and the scan result read it. Startup also begins an update
 * check, and a granted permission for request 120 starts the download.
 */
package com.telvolio.webapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.component.QRCodeComponent;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.dialog.LoadingDialog;
import com.telvolio.webapp.manager.SessionManager;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.LoginItem;
import com.telvolio.webapp.modes.PayModel;
import com.telvolio.webapp.modes.ShareItem;
import com.telvolio.webapp.modes.TagPushModel;
import com.telvolio.webapp.utils.ThirdPartyHelper;
import com.telvolio.webapp.utils.UpdateHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 首页: 浏览器打开主页, 启动时检查更新, 页面通过 window.app 调用原生功能
 */
public class MainActivity extends Activity {

    // 页面接收支付 / 扫码结果的回调方法名
    public static String jsCallbackMethod;

    /**
     * Turns the JSON strings the page passes to the bridge into model objects.
     */
    private final Gson gson = new Gson();
    private X5Browser browser;
    private UpdateHelper updateHelper;
    /**
     * Created on the first "dialog" message and reused after that.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so SessionManager.logout can finish this activity; the matching remove is in
        // onDestroy.
        SessionManager.getInstance().add(this);
        // Must be registered before the page can call the bridge, or results posted by the helpers
        // would find no subscriber and be dropped. Without the unregister in onDestroy, the bus
        // would keep a reference to a destroyed activity.
        EventBus.getDefault().register(this);
        browser = new X5Browser(this);
        // Added before loadUrl so the first page already sees window.app.
        browser.addJavascriptInterface(new JsBridge(), "app");
        setContentView(browser);
        browser.loadUrl(AppConfig.getInstance(this).homeUrl);
        updateHelper = new UpdateHelper(this);
        updateHelper.checkUpdate("1");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        SessionManager.getInstance().remove(this);
        // Closes any update dialogs still showing, so no dialog outlives its window.
        updateHelper.dismissDialogs();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 120 with its first permission granted starts the download. A denial, or an
        // empty grant array from an interrupted request, does nothing.
        if (requestCode == 120 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateHelper.startDownload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a finished scan for QRCodeComponent.REQUEST_CODE (111) reaches the page. A
        // cancelled scan sends nothing. The callback name was stored by QRCodeComponent.open just
        // before the scan started.
        if (requestCode == QRCodeComponent.REQUEST_CODE && resultCode == RESULT_OK) {
            callPage(jsCallbackMethod, data.getStringExtra("SCAN_RESULT"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        // "dialog" shows the spinner and returns without dismissing. Any other message dismisses
        // it first, so the spinner stays up until the next non-dialog message.
        if ("dialog".equals(message.flag1)) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // "load" opens flag2 as a URL. Every other flag, including "callback", calls the page
        // function named by flag2.
        if ("load".equals(message.flag1)) {
            browser.loadUrl(message.flag2);
        } else {
            callPage(message.flag2, message.data);
        }
    }

    /**
     * Example: method "onPay" with data "9000" evaluates onPay("9000"). JSONObject.quote escapes
     * quotes and newlines, so data arrives as one JS string literal. An empty or null method name
     * evaluates nothing.
     */
    private void callPage(String method, String data) {
        if (!TextUtils.isEmpty(method)) {
            browser.evaluateJavascript(method + "(" + JSONObject.quote(data) + ")", null);
        }
    }

    /**
     * 页面调用的原生接口, 参数是 JSON
     */
    public class JsBridge {

        /**
         * Bridge methods are called off the UI thread, so each one posts its work with
         * runOnUiThread before touching the activity or the browser.
         */
        @JavascriptInterface
        public void share(final String json, final int type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyHelper.share(MainActivity.this, gson.fromJson(json, ShareItem.class), type);
                }
            });
        }

        @JavascriptInterface
        public void login(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The browser is passed along so the login flow can act on the page.
                    ThirdPartyHelper.login(MainActivity.this, browser, gson.fromJson(json, LoginItem.class));
                }
            });
        }

        @JavascriptInterface
        public void pay(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyHelper.pay2(MainActivity.this, browser, gson.fromJson(json, PayModel.class));
                }
            });
        }

        @JavascriptInterface
        public void clearCache(final int type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyHelper.clearCache(MainActivity.this, browser, type);
                }
            });
        }

        @JavascriptInterface
        public void openQrScan(final String callbackMethod) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyHelper.openQrScan(MainActivity.this, callbackMethod);
                }
            });
        }

        @JavascriptInterface
        public void setPushTag(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThirdPartyHelper.setPushTag(MainActivity.this, browser, gson.fromJson(json, TagPushModel.class));
                }
            });
        }
    }
}
