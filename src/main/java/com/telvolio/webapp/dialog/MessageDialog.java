/*
 * Joins msg, site and sign with newlines into the dialog text and shows a single button wired to
 * the listener passed in. Example: "v2", "a.com", "x" shows three lines.
 */
package com.telvolio.webapp.dialog;

import android.content.Context;
import android.view.View;

/**
 * 详情对话框: 标题, 内容, 网址, 签名和一个按钮
 */
public class MessageDialog extends ConfirmDialog {

    public MessageDialog(Context context, String msg, View.OnClickListener listener) {
        super(context, msg, null, listener);
    }

    public void showDetails(String title, String msg, String site, String sign, String button) {
        showConfirm(title, null, button, msg + "\n" + site + "\n" + sign);
    }
}
