/*
 * Drives the JavaScript bridge that MainActivity registers on its WebView under the name "app" for
 * sharing, sign-in, payment, cache clearing, QR scanning and push tags. Each call passes JSON as
 * the page would. The answer is checked through the last script the WebView evaluated, which has
 * the form callbackMethod("value"). The stubs stand in for the third-party services: sign-in
 * answers with SignInService.user, payment answers unpaid, and push tags collect in
 * PushService.tags. Superclass @Before runs first, so config is fetched before the activity
 * starts, and the tests rely on it being the same instance the bridge reads.
 */
package com.telvolio.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.kfivxd.kmtwypr.wxapi.WXPayEntryActivity;
import com.telvolio.stubs.PushService;
import com.telvolio.stubs.SignInService;
import com.telvolio.webapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class ThirdPartyHelperTest extends AppTest {
    MainActivity activity;
    MainActivity.JsBridge page;

    @Before
    public void open() {
        activity = start();
        // The bridge object is taken from the WebView shadow by its registered name, so calls
        // bypass any page script.
        page = (MainActivity.JsBridge) shadowOf(browser(activity)).getJavascriptInterface("app");
    }

    String called() {
        // Only the most recent evaluated script is kept, so each assertion sees just the latest
        // callback.
        return shadowOf(browser(activity)).getLastEvaluatedJavascript();
    }

    @Test
    public void shareBoardCopiesOpensAndSends() {
        page.share("{\"title\":\"t\",\"content\":\"c\",\"targetUrl\":\"http://x/\",\"callbackMethod\":\"cb\"}", 0);
        ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item order fixes the indexes used below: 6 copies the link, 5 opens a browser and 0
        // targets WeChat.
        assertEquals("[微信, 朋友圈, QQ, QQ空间, 新浪微博, 浏览器, 复制链接]", Arrays.toString(board.getItems()));
        board.clickOnItem(6);
        assertEquals("http://x/", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The callback receives the chosen channel as a quoted string, "COPY" for the copy item.
        assertEquals("cb(\"COPY\")", called());
        board.clickOnItem(5);
        assertEquals("http://x/", shadowOf(app).getNextStartedActivity().getDataString());
        board.clickOnItem(0);
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void switchedOffOrOfflineIsRefused() {
        // The chained assignment switches off both features; each call is then refused with a
        // toast before its JSON is read.
        config.shareEnabled = config.loginEnabled = false;
        page.share("{}", 0);
        assertEquals("你没有开通分享功能哦!", ShadowToast.getTextOfLatestToast());
        page.login("{}");
        assertEquals("你没有开通联合登陆功能哦!", ShadowToast.getTextOfLatestToast());
        config.shareEnabled = true;
        // A null active network means offline, and sharing is re-enabled first so that only the
        // network check can refuse the call.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page.share("{}", 0);
        assertEquals("请链接网络！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAnswersThePage() throws Exception {
        String qq = "{\"platform\":\"QQ\",\"forwardurl\":\"http://x/\",\"callbackMethod\":\"cb\"}";
        // With user still null, the stub answers "" through a main looper post; waitFor's idle
        // delivers it, and the progress dialog shown meanwhile is closed.
        page.login(qq);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> "cb(\"\")".equals(called()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SignInService.user = "bob";
        page.login(qq);
        waitFor(() -> "cb(\"bob\")".equals(called()));
        // A successful sign-in also loads forwardurl in the WebView.
        assertEquals("http://x/", shadowOf(browser(activity)).getLastLoadedUrl());
    }

    void pay(String type) throws Exception {
        serve("order.json", "{\"id\":1}");
        // forwardurl points at order.json on the local server, so the order is fetched over HTTP
        // before the stub pay service is called.
        page.pay("{\"paytype\":\"" + type + "\",\"forwardurl\":\"" + config.homeUrl + "order.json\",\"callbackMethod\":\"paid\"}");
    }

    @Test
    public void wechatPayAnswersThroughEntryActivity() throws Exception {
        pay("WEIXIN");
        // A one-element array lets the lambda store the captured intent, since lambdas capture
        // only effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Creating the entry activity from the captured intent delivers the stub's errCode -2,
        // which is passed to the page's callback.
        Robolectric.buildActivity(WXPayEntryActivity.class, started[0]).create();
        assertEquals("paid(\"-2\")", called());
    }

    @Test
    public void alipayAnswersThePage() throws Exception {
        pay("ALIPAY");
        waitFor(() -> "paid(\"6001\")".equals(called()));
    }

    @Test
    public void clearCacheDeletesOldFiles() throws Exception {
        File old = new File(app.getCacheDir(), "old"), fresh = new File(app.getCacheDir(), "new");
        old.createNewFile();
        fresh.createNewFile();
        // Backdating by 8 days puts old beyond the 7-day limit, so only it is deleted and the
        // dialog stays open; clearCache(0) then removes fresh too.
        old.setLastModified(System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS);
        page.clearCache(7);
        waitFor(() -> !old.exists());
        assertTrue(fresh.exists() && ShadowDialog.getLatestDialog().isShowing());
        page.clearCache(0);
        // idleFor advances the main looper clock by one second, letting delayed work run,
        // including the dialog's dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fresh.exists() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void qrScanAsksForCameraThenHandsTextToPage() {
        page.openQrScan("cb");
        // Without the camera permission the bridge only requests it, with request code 110.
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Clearing the queue makes the scan intent the next started activity.
        shadowOf(app).clearNextStartedActivities();
        page.openQrScan("cb");
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // receiveResult feeds the scanner's result to the activity, which passes SCAN_RESULT to
        // the callback named in openQrScan.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hi"));
        assertEquals("cb(\"hi\")", called());
    }

    @Test
    public void pushTagsReachTheServiceAndThePage() throws Exception {
        page.setPushTag("{\"tag\":[\"a\",\"b\"],\"callbackMethod\":\"cb\"}");
        waitFor(() -> "cb(\"[a, b]\")".equals(called()));
        // With push mode "2" the tags reach the same stub set, which is sorted, so the answer
        // lists [a, b, c, e].
        config.pushMode = "2";
        page.setPushTag("{\"tag\":[\"c\",\"e\"],\"callbackMethod\":\"mi\"}");
        waitFor(() -> "mi(\"[a, b, c, e]\")".equals(called()));
        // With push disabled the tag d is not added.
        config.pushEnabled = false;
        page.setPushTag("{\"tag\":[\"d\"]}");
        assertEquals("[a, b, c, e]", PushService.tags.toString());
    }
}
