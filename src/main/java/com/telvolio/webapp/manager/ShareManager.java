/*
 * A singleton that stores per-platform keys by package name and the text to share. Call share
 * first and then setPlatforms, which shows a list dialog. The chosen platform goes to shareTo,
 * which copies the link, opens it in a browser, or sends an ACTION_SEND intent to that platform's
 * app. Each pick then reports to ThirdPartyHelper.shareCallbackMethod.
 */
package com.telvolio.webapp.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.utils.ThirdPartyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享: 记下内容和各平台的 key, 弹出分享面板, 选中后交给对应的 App
 */
public class ShareManager {

    private static ShareManager instance;

    private Context context;
    // 包名 -> AppId
    private final Map<String, String> keys = new HashMap<>();
    private String title;
    private String content;
    private String targetUrl;

    public static ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager();
        }
        // Replaced on every call, so the dialog and intents use the most recent caller's context.
        instance.context = context;
        return instance;
    }

    public void qqConfig(String appId, String appSecret) {
        keys.put(SHARE_MEDIA.QQ.packageName, appId);
    }

    public void wxConfig(String appId, String appSecret) {
        keys.put(SHARE_MEDIA.WEIXIN.packageName, appId);
    }

    public void sinaConfig(String appKey) {
        keys.put(SHARE_MEDIA.SINA.packageName, appKey);
    }

    public void share(String title, String content, String imageurl, String targetUrl, int type) {
        this.title = title;
        this.content = content;
        this.targetUrl = targetUrl;
    }

    // 分享面板, 空的平台不显示
    public void setPlatforms(SHARE_MEDIA... platforms) {
        // shown stays parallel to labels, so the tapped row index maps back to its platform.
        // Example: (WEIXIN, null, COPY) gives two rows; the null is skipped, and row 1 picks COPY.
        final List<SHARE_MEDIA> shown = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (SHARE_MEDIA media : platforms) {
            if (media != null) {
                shown.add(media);
                labels.add(media.label);
            }
        }
        new AlertDialog.Builder(context).setTitle("分享到")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareTo(shown.get(which));
                    }
                }).show();
    }

    private void shareTo(SHARE_MEDIA media) {
        // Defaults to the enum name, for example "QQ", and becomes "error" when no app accepts the
        // intent.
        String result = media.name();
        try {
            if (media == SHARE_MEDIA.COPY) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries title as its label and only targetUrl as its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(title, targetUrl));
            } else if (media == SHARE_MEDIA.BROWSER) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
            } else {
                // setPackage restricts the share to that one app; if it is not installed,
                // startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(media.packageName);
                intent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, content + " " + targetUrl);
                // The appId extra is null when that platform was never configured.
                context.startActivity(intent.putExtra("appId", keys.get(media.packageName)));
            }
        } catch (ActivityNotFoundException e) {
            result = "error";
        }
        // Sent for every pick, including COPY and BROWSER. Closing the dialog without a pick sends
        // nothing.
        EventBusMessage.send("callback", ThirdPartyHelper.shareCallbackMethod, result);
    }
}
