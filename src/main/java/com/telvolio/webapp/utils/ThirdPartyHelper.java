/*
 * Static entry points that carry web-page requests into native features: sharing, third-party
 * login, payment, cache clearing, QR scanning and push tags. Most methods first check an AppConfig
 * switch, and some also check the network, showing a toast and stopping when either fails. They
 * then read app ids and secrets from string resources and hand them to a manager or component. The
 * JS callback name is parked in a shared static field (shareCallbackMethod,
 * MainActivity.jsCallbackMethod, JsCallbackStore.tagCallback) for the later result to use. A
 * "dialog" EventBus message asks for a waiting dialog, while cache clearing uses its own static
 * LoadingDialog.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kfivxd.kmtwypr.R;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.callback.JsCallbackStore;
import com.telvolio.webapp.component.PushComponent;
import com.telvolio.webapp.component.QRCodeComponent;
import com.telvolio.webapp.component.pay.alipay.ALPay;
import com.telvolio.webapp.component.wx.WechatComponent;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.dialog.LoadingDialog;
import com.telvolio.webapp.manager.LoginManager;
import com.telvolio.webapp.manager.ShareManager;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.LoginItem;
import com.telvolio.webapp.modes.PayModel;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.ShareItem;
import com.telvolio.webapp.modes.TagPushModel;

import java.util.HashSet;
import java.util.Set;

/**
 * 第三类库的调用接口
 */
public class ThirdPartyHelper {

    //    原生调用js后的回调方法名
    public static String shareCallbackMethod;

    //    全局等待对话框
    private static LoadingDialog progressDialog;

    /**
     * Any message closes the shared progressDialog. clearCache sends an empty message with a 1000
     * ms delay. The no-argument Handler binds to the looper of the thread that initialises the
     * class, so handleMessage runs there.
     */
    private static Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };

    /**
     * 分享
     */
    public static boolean share(Context context, ShareItem shareItem, int type) {
        // Returns true on every path, including when sharing is disabled or there is no network,
        // so the result cannot tell the caller whether a share sheet opened.
        AppConfig config = AppConfig.getInstance(context);

        if (!config.shareEnabled) {
            CommonUtils.showToast(context, "你没有开通分享功能哦!");
            return true;
        }

        // A network type of 0 is treated as no connection here and in pay2 and UpdateHelper.
        if (CommonUtils.getNetworkType(context) == 0){
            CommonUtils.showToast(context, "请链接网络！");
            return true;
        }

        String qqAppId = context.getResources().getString(R.string.QQ_APP_ID);
        String qqAppSecret = context.getResources().getString(R.string.QQ_AppSecret);
        String wxAppId = context.getResources().getString(R.string.WX_APP_ID);
        String wxAppSecret = context.getResources().getString(R.string.WX_AppSecret);
        String sinaAppKey = context.getResources().getString(R.string.SINA_APP_KEY);


        ShareManager shareManager = null;

        boolean useQQ = false;
        boolean useWX = false;
        boolean useSINA = false;

        //QQ SDK
        shareManager = ShareManager.getInstance(context);
        // QQ and WeChat are configured only when both their id and secret resources are non-empty;
        // Sina needs only its key. The use flags decide which platforms appear below.
        if (!TextUtils.isEmpty(qqAppId) && !TextUtils.isEmpty(qqAppSecret)) {
            useQQ = true;
            shareManager.qqConfig(qqAppId, qqAppSecret);
        }

        //微信SDK
        if (!TextUtils.isEmpty(wxAppId) && !TextUtils.isEmpty(wxAppSecret)) {
            useWX = true;
            shareManager.wxConfig(wxAppId, wxAppSecret);
        }

        //新浪
        if (!TextUtils.isEmpty(sinaAppKey)) {
            useSINA = true;
            shareManager.sinaConfig(sinaAppKey);
        }

        // Kept in a static field so the share result, which arrives later, can name the JS
        // function to call. A second share before the first finishes overwrites the name.
        shareCallbackMethod = shareItem.callbackMethod;

        //分享
        shareManager.share(shareItem.title, shareItem.content, shareItem.imageurl, shareItem.targetUrl, type);
        // Platforms without credentials are passed as null slots, while the browser and copy
        // entries are always offered. For example, with only WeChat configured the list is WEIXIN,
        // WEIXIN_TIMELINE, null, null, null, BROWSER, COPY.
        shareManager.setPlatforms(useWX ? SHARE_MEDIA.WEIXIN : null,
                useWX ? SHARE_MEDIA.WEIXIN_TIMELINE : null,
                useQQ ? SHARE_MEDIA.QQ : null,
                useQQ ? SHARE_MEDIA.QZONE : null,
                useSINA ? SHARE_MEDIA.SINA : null,
                SHARE_MEDIA.BROWSER,
                SHARE_MEDIA.COPY);

        return true;
    }

    /**
     * 登陆
     */
    public static boolean login(Context activity, ViewGroup view, LoginItem item) {
        // Returns false only when the chosen platform's credentials are missing. A disabled login,
        // and a null manager from the platform call, both return true without starting anything.
        AppConfig config = AppConfig.getInstance(activity);

        if (!config.loginEnabled) {
            CommonUtils.showToast(activity, "你没有开通联合登陆功能哦!");
            return true;
        }

        String qqAppId = activity.getResources().getString(R.string.QQ_APP_ID);
        String qqAppSecret = activity.getResources().getString(R.string.QQ_AppSecret);
        String wxAppId = activity.getResources().getString(R.string.WX_APP_ID);
        String wxAppSecret = activity.getResources().getString(R.string.WX_AppSecret);
        String sinaAppKey = activity.getResources().getString(R.string.SINA_APP_KEY);

        LoginManager loginManager;

        // The platform match ignores case. Any value other than QQ or WEIXIN, including an unknown
        // one, falls through to Sina. item.platform must be non-null, or equalsIgnoreCase throws.
        if (item.platform.equalsIgnoreCase("QQ")) {
            if (qqAppId.isEmpty() || qqAppSecret.isEmpty()) {
                CommonUtils.showToast(activity, "请检查QQ_APP_ID或者QQ_AppSecret是否配置正确");
                return false;
            }
            loginManager = LoginManager.getInstance(activity).qqLogin(qqAppId, qqAppSecret);

            if (loginManager == null) {
                return true;
            }
        } else if (item.platform.equalsIgnoreCase("WEIXIN")) {
            if (wxAppId.isEmpty() || wxAppSecret.isEmpty()) {
                CommonUtils.showToast(activity, "请检查WX_APP_ID或者WX_AppSecret是否配置正确");
                return false;
            }
            loginManager = LoginManager.getInstance(activity).wxLogin(wxAppId, wxAppSecret);

            if (loginManager == null) {
                return true;
            }
        } else {
            if (sinaAppKey.isEmpty()) {
                CommonUtils.showToast(activity, "请检查SINA_APP_KEY是否配置正确");
                return false;
            }
            loginManager = LoginManager.getInstance(activity).sinaLogin(sinaAppKey);

            if (loginManager == null) {
                return true;
            }
        }

        loginManager.setForwardUrl(item.forwardurl);
        loginManager.setCallbackMethod(item.callbackMethod);

        // Both the forward URL and the callback name are set before start() runs the platform
        // flow.
        LoginManager.getInstance(activity).start(item.getPlatform());

        //等待对话框
        EventBusMessage message = EventBusMessage.Factory.factory();
        // The flag1 value "dialog" is the marker that subscribers read to show the waiting dialog.
        message.flag1 = "dialog";
        org.greenrobot.eventbus.EventBus.getDefault().post(message);

        return true;
    }

    //高级接口调用支付
    public static void pay2(Context activity, ViewGroup view, PayModel payModel) {
        // Only the WEIXIN and ALIPAY pay types, matched without regard to case, do anything. Any
        // other type, or an empty forward URL, returns without a message.
        AppConfig config = AppConfig.getInstance(activity);

        if (!config.payEnabled) {
            CommonUtils.showToast(activity, "你没有开通支付功能哦!");
            return;
        }

        if (CommonUtils.getNetworkType(activity) == 0){
            CommonUtils.showToast(activity, "请链接网络！");
            return;
        }

        if (payModel.getPaytype().equalsIgnoreCase("WEIXIN")) {

            if (!TextUtils.isEmpty(payModel.getForwardurl())) {

                String APP_ID = activity.getResources().getString(R.string.WX_APP_ID);
                if (TextUtils.isEmpty(APP_ID)) {
                    CommonUtils.showToast(activity, "你没有填写微信APP_ID!");
                    return;
                }

                // The WeChat SDK returns payment results through a wxapi.WXPayEntryActivity in the
                // app's own package. If that class cannot be loaded, the payment is refused with a
                // toast.
                try {
                    Class.forName(activity.getPackageName() + ".wxapi.WXPayEntryActivity");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "微信文件缺失!", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The callback name is stored before the payment starts so the result handler
                    // can find it. If starting the payment throws, the exception is only printed
                    // and no waiting-dialog message is posted.
                    MainActivity.jsCallbackMethod = payModel.getCallbackMethod();

                    WechatComponent wechatComponent = new WechatComponent(activity, APP_ID, activity.getString(R.string.WX_APP_ID));
                    wechatComponent.pay(payModel.getForwardurl());

                    //等待对话框
                    EventBusMessage message = EventBusMessage.Factory.factory();
                    message.flag1 = "dialog";
                    org.greenrobot.eventbus.EventBus.getDefault().post(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (payModel.getPaytype().equalsIgnoreCase("ALIPAY")) {
            if (!TextUtils.isEmpty(payModel.getForwardurl())) {
                MainActivity.jsCallbackMethod = payModel.getCallbackMethod();

                ALPay alpay = new ALPay();
                alpay.pay2(activity, payModel.getForwardurl());

                //等待对话框
                EventBusMessage message = EventBusMessage.Factory.factory();
                message.flag1 = "dialog";
                org.greenrobot.eventbus.EventBus.getDefault().post(message);
            }
        }
    }

    /**
     * 清除缓存
     */
    public static void clearCache(final Context activity, final ViewGroup view, final int type) {
        // Only X5Browser or LocalBrowser views are handled; any other view returns silently. The
        // work is posted to the view so it runs on the UI thread, and type goes unchanged to
        // clearCacheFolder.
        AppConfig config = AppConfig.getInstance(activity);

        if (!config.clearCacheEnabled) {
            CommonUtils.showToast(activity, "您没有开通此功能哦");
            return;
        }

        final X5Browser browser;
        final LocalBrowser localView;
        if (view instanceof X5Browser) {
            browser = (X5Browser) view;
        } else {
            browser = null;
        }

        if (view instanceof LocalBrowser) {
            localView = (LocalBrowser) view;
        } else {
            localView = null;
        }

        if (browser == null && localView == null) return;

        if (browser != null) {
            browser.post(new Runnable() {
                @Override
                public void run() {
                    // A new dialog is created only when none is showing, so overlapping calls
                    // share one dialog. Each call still queues its own delayed dismiss, and the
                    // first to fire closes it.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new LoadingDialog(activity);
                        progressDialog.show();
                    }

                    browser.clearCache(true);
                    X5Browser.clearCacheFolder(activity, type);

                    // The 1000 ms delay keeps the dialog on screen briefly even when clearing
                    // returns at once.
                    dismissHandler.sendEmptyMessageDelayed(0, 1000);
                }
            });
        }

        if (localView != null) {
            localView.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new LoadingDialog(activity);
                        progressDialog.show();
                    }

                    localView.clearCache(true);
                    LocalBrowser.clearCacheFolder(activity, type);

                    dismissHandler.sendEmptyMessageDelayed(0, 1000);
                }
            });
        }
    }

    /**
     * Run qrcode scan code
     */
    public static boolean openQrScan(final Context activity, String data) {
        // Returns true only when camera permission is already granted and the scanner opens.
        // Otherwise it asks for the permission and returns false. The context must be a
        // MainActivity, since it is cast for the permission and settings calls.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // permission_camera_key records that the permission was asked for before. If it is set
            // and the system shows no rationale, further requests would be ignored, so a dialog
            // sends the user to the app's settings page (request code 1100) instead.
            String state = (String) SpUtils.get(activity, "permission_camera_key", "");
            if (!TextUtils.isEmpty(state) && !((Activity) activity).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new android.app.AlertDialog.Builder(activity).setMessage("需要您开启相机权限!")
                        .setNegativeButton("取消", null).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        ((MainActivity) activity).startActivityForResult(intent, 1100);
                    }
                }).create().show();
            } else {
                // On the first request the flag is stored, so a later denial without rationale
                // leads to the settings dialog. The result returns to MainActivity with request
                // code 110.
                if (TextUtils.isEmpty(state)) {
                    SpUtils.put(activity, "permission_camera_key", "1");
                }
                ((MainActivity) activity).requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        110);
            }

            return false;
        } else {
            QRCodeComponent.open((Activity) activity, data);
        }

        return true;
    }

    /**
     * Set push tag
     */
    public static void setPushTag(Context activity, ViewGroup view, TagPushModel tagPushModel) {
        // Copying the tags into a HashSet drops duplicates.
        Set<String> tags = new HashSet<>();

        for (String tagParam : tagPushModel.getTag()) {
            tags.add(tagParam);
        }

        AppConfig config = AppConfig.getInstance(activity);

        // Tags are sent only when push is both enabled and ready. Mode "1" sends the whole set in
        // one call with the callback name. Mode "2" subscribes each tag separately and stores the
        // callback in JsCallbackStore for the later result.
        if (config.pushEnabled && config.pushReady) {
            if ("1".equals(config.pushMode)) {
                PushComponent.jpushSetTag(activity, tags, tagPushModel.getCallbackMethod());
            } else if ("2".equals(config.pushMode)) {
                for (String tag : tags) {
                    PushComponent.miSubscribeTag(activity, tag);
                }
                JsCallbackStore.tagCallback = tagPushModel.getCallbackMethod();
            } else if ("3".equals(config.pushMode)) {
            }
        }
    }
}
