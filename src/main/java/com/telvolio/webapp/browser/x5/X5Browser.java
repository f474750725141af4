/*
 * A JavaScript-enabled WebView that, after every page finishes loading, injects a CSS file and a
 * JS file downloaded earlier. FileDownloader.downloadInjectFile stores their paths in SpUtils.
 * Each file is injected only while its switch is 1, and both go in one evaluateJavascript call. A
 * static helper deletes cache files older than a given number of days.
 */
package com.telvolio.webapp.browser.x5;

import android.content.Context;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvolio.webapp.utils.SpUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Scanner;

/**
 * 浏览器: 每个页面加载完后注入打开的样式和脚本
 */
public class X5Browser extends WebView {

    public X5Browser(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The CSS goes first, wrapped in code that appends a style element, then the raw
                // JS is appended. When both switches are off or both reads fail, nothing is
                // evaluated.
                String script = "";
                String css = readInjectFile(context, "InjectCssOpen", "downloadcsspath");
                if (css != null) {
                    // quote turns the CSS text into a JS string literal, so quotes or newlines in
                    // the file cannot end the string early.
                    script += "var style=document.createElement('style');style.innerHTML=" + JSONObject.quote(css)
                            + ";document.head.appendChild(style);";
                }
                String js = readInjectFile(context, "InjectJsOpen", "downloadjspath");
                if (js != null) {
                    script += js;
                }
                if (!script.isEmpty()) {
                    view.evaluateJavascript(script, null);
                }
            }
        });
    }

    // 开关打开时读出下载的文件
    private static String readInjectFile(Context context, String openKey, String pathKey) {
        // The switch must be stored as an Integer for this cast. Any value other than 1, including
        // the default 0, disables the file.
        if ((Integer) SpUtils.get(context, openKey, 0) != 1) {
            return null;
        }
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // file. A missing file, an empty stored path, or an empty file (next throws) all end in
        // the catch and give null.
        try (Scanner scanner = new Scanner(new File((String) SpUtils.get(context, pathKey, "")), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 删除缓存中超过 days 天的文件, 0 删除全部
     */
    public static void clearCacheFolder(Context context, int days) {
        // Example: days 7 sets the cutoff to now minus 604,800,000 ms; int times long is computed
        // in long. days 0 deletes everything regardless of age.
        clearFolder(context.getCacheDir(), System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS, days == 0);
    }

    private static void clearFolder(File folder, long before, boolean all) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursing first empties a subdirectory before its own delete. File.delete fails
                // on a non-empty directory, so a directory goes only once its contents have.
                clearFolder(file, before, all);
            }
            if (all || file.lastModified() < before) {
                file.delete();
            }
        }
    }
}
