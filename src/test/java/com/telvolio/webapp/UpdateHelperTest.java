/*
 * Tests the update check that runs when MainActivity starts, and again through
 * UpdateHelper.checkUpdate. The local server answers version.json and config.json, and each
 * answer's code, force flag and v_no decide what follows. The outcomes covered are an update
 * dialog, a dialog that cannot be cancelled, an error dialog that closes the app, and deletion of
 * a stale APK. Accepting an update asks for storage permission, then downloads with a notification
 * and checks signatures before the install intent. A Wi-Fi download happens silently, and injected
 * CSS/JS files are downloaded, remembered in SpUtils and evaluated when a page finishes loading.
 */
package com.telvolio.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.Environment;
import android.webkit.WebView;

import com.telvolio.stubs.UpdateServer;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.utils.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;

public class UpdateHelperTest extends AppTest {
    /**
     * Fixed location where the downloaded APK is saved and later installed from.
     */
    File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");

    /**
     * The same body is served from both endpoints, so whichever the helper asks answers alike;
     * path points at app.apk in the served folder.
     */
    void offer(String code, String force, int vNo) throws Exception {
        String body = "{\"code\":\"" + code + "\",\"msg\":\"m\",\"datas\":{\"force\":\"" + force + "\",\"close\":1,"
                + "\"title\":\"T\",\"site\":\"S\",\"sign\":\"G\",\"v_no\":" + vNo + ",\"path\":\"" + config.homeUrl + "app.apk\"}}";
        serve("version.json", body);
        serve("config.json", body);
    }

    AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The sleep lets background downloads or requests finish, then one drain runs what they
     * posted.
     */
    void settle() throws Exception {
        Thread.sleep(300);
        waitFor(() -> true);
    }

    @Test
    public void startShowsHomePageAndUpdateDialog() throws Exception {
        serve("version.json", "{\"code\":\"500\"}");
        // version.json answering 500 sends the helper on to config.json; code 300 with v_no 2
        // above the installed 1 offers the update.
        serve("config.json", "{\"code\":\"300\",\"msg\":\"v2 ready\",\"datas\":{\"force\":\"0\",\"v_no\":2}}");
        assertEquals(config.homeUrl, shadowOf(browser(start())).getLastLoadedUrl());
        AlertDialog dialog = dialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle());
        assertEquals("v2 ready", shadowOf(dialog).getMessage());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Index 1 is the second request, the form POST to config.json; jsCode and cssCode are -1
        // while nothing has been injected.
        assertTrue(UpdateServer.requests.get(1).startsWith("POST /config.json appId=1&appKey=sample-key&versionCode=1&jsCode=-1&cssCode=-1"));
    }

    @Test
    public void forcedUpdateCannotBeCancelled() throws Exception {
        offer("200", "1", 2);
        start();
        assertFalse(shadowOf(dialog()).isCancelable());
        // A 200 answer from version.json ends the check, so config.json is never asked and only
        // one request is logged.
        assertEquals(1, UpdateServer.requests.size());
        assertEquals("m", shadowOf(dialog()).getMessage());
    }

    @Test
    public void errorShowsDetailsAndClosesTheApp() throws Exception {
        offer("400", "1", 2);
        MainActivity activity = start();
        assertEquals("T", shadowOf(dialog()).getTitle());
        // Title comes from datas.title, and the message joins msg, site and sign with newlines.
        assertEquals("m\nS\nG", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNewerVersionDeletesOldApk() throws Exception {
        // v_no 1 equals the installed version, so no dialog appears and the leftover APK is
        // deleted.
        apk.createNewFile();
        offer("200", "0", 1);
        start();
        waitFor(() -> !apk.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverDownShowsNothing() throws Exception {
        // Pointing both URLs away from the local server makes every request fail, and the check
        // must then show nothing.
        config.versionApiUrl = config.versionApiUrl.replace("18080", "9");
        config.fallbackUpdateUrl = config.fallbackUpdateUrl.replace("18080", "9");
        start();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Installs signature "0102" on the app and gives the archive the passed signature, accepts the
     * update, grants storage permission under request 120, and waits for the progress notification
     * to go. It returns the next started activity, which is null when nothing was installed.
     */
    Intent acceptAndDownload(String signature) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        offer("200", "0", 2);
        MainActivity activity = start();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(120, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clearing first leaves the install intent as the only started activity afterwards.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(120, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one progress notification exists while downloading; its removal marks the end.
        assertEquals(1, shadowOf(notifications).size());
        waitFor(() -> shadowOf(notifications).size() == 0);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void acceptedUpdateDownloadsAndInstalls() throws Exception {
        serve("app.apk", "APK");
        Intent install = acceptAndDownload("0102");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The served text "APK" is 3 bytes, proving the whole file was written.
        assertEquals(3, apk.length());
    }

    @Test
    public void mismatchedApkIsDeleted() throws Exception {
        serve("app.apk", "APK");
        // Signature "0304" differs from the installed "0102", so no install starts and the file is
        // removed.
        assertNull(acceptAndDownload("0304"));
        assertFalse(apk.exists());
    }

    @Test
    public void missingApkLeavesNothing() throws Exception {
        // Without app.apk the server answers 404, so no file and no install remain.
        assertNull(acceptAndDownload("0102"));
        assertFalse(apk.exists());
    }

    @Test
    public void wifiDownloadsSilentlyThenOffersInstall() throws Exception {
        // On Wi-Fi with force "2" and permission already granted, the APK downloads with no dialog
        // and "2" is saved under updateVersionCode.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve("app.apk", "APK");
        offer("200", "2", 2);
        MainActivity activity = start();
        waitFor(() -> "2".equals(SpUtils.get(app, "updateVersionCode", "")));
        assertTrue(apk.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A second check finds the version already downloaded and offers the install with the
        // server message.
        new UpdateHelper(activity).checkUpdate("1");
        assertEquals("m", shadowOf(dialog()).getMessage());
    }

    @Test
    public void injectConfigFetchesFilesAndInjectsThem() throws Exception {
        serve("version.json", "{\"code\":\"500\"}");
        // The inject block turns on CSS and JS injection with their URLs and version numbers 3 and
        // 4.
        serve("config.json", "{\"code\":\"300\",\"datas\":{\"v_no\":1},\"inject\":{\"cssopen\":\"1\",\"cssurl\":\"" + config.homeUrl
                + "a.css\",\"cssno\":\"3\",\"jsopen\":\"1\",\"jsurl\":\"" + config.homeUrl + "a.js\",\"jsno\":\"4\"}}");
        serve("a.css", "p{color:red}");
        serve("a.js", "go()");
        MainActivity activity = start();
        // Both file paths are stored only after both downloads finish, so the next check reports
        // their numbers.
        waitFor(() -> !"".equals(SpUtils.get(app, "downloadcsspath", "")) && !"".equals(SpUtils.get(app, "downloadjspath", "")));
        new UpdateHelper(activity).checkUpdate("1");
        // Six requests: version.json, config.json, a.css and a.js at start, then version.json and
        // config.json again, so index 5 is the second config POST.
        waitFor(() -> UpdateServer.requests.size() == 6);
        assertTrue(UpdateServer.requests.get(5).endsWith("jsCode=4&cssCode=3"));
        WebView browser = browser(activity);
        // Finishing a page triggers injection; the script holds the CSS text and ends with the JS.
        shadowOf(browser).getWebViewClient().onPageFinished(browser, config.homeUrl);
        String script = shadowOf(browser).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("p{color:red}") && script.endsWith("go()"));
        serve("config.json", "{\"code\":\"300\",\"datas\":{\"v_no\":1}}");
        new UpdateHelper(activity).checkUpdate("1");
        // Defaulting to 1 makes the wait end only once the flags are stored as 0 after a config
        // without an inject block.
        waitFor(() -> SpUtils.get(app, "InjectJsOpen", 1).equals(0) && SpUtils.get(app, "InjectCssOpen", 1).equals(0));
    }
}
