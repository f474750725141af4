package com.telvolio.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.telvolio.stubs.UpdateServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateHelperTest extends AppTest {

    @Test
    public void startShowsHomePageAndUpdateDialog() throws Exception {
        serve("version.json", "{\"code\":\"200\"}");
        serve("config.json", "{\"code\":\"300\",\"msg\":\"v2 ready\",\"datas\":{\"force\":\"0\",\"v_no\":2}}");
        assertEquals(config.homeUrl, shadowOf(browser(start())).getLastLoadedUrl());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle());
        assertEquals("v2 ready", shadowOf(dialog).getMessage());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertTrue(UpdateServer.requests.toString(), UpdateServer.requests.get(1).startsWith("POST /config.json appId=1&appKey=sample-key&versionCode=1&jsCode=-1&cssCode=-1"));
    }
}
