/*
 * A plain WebView with no setup of its own. Its cache cleanup delegates to
 * X5Browser.clearCacheFolder, so both use the same age rule.
 */
package com.telvolio.webapp.browser.local;

import android.content.Context;
import android.webkit.WebView;

import com.telvolio.webapp.browser.x5.X5Browser;

/**
 * 系统自带内核的浏览器
 */
public class LocalBrowser extends WebView {

    public LocalBrowser(Context context) {
        super(context);
    }

    public static void clearCacheFolder(Context context, int days) {
        X5Browser.clearCacheFolder(context, days);
    }
}
