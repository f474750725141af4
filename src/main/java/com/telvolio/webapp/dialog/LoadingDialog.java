/*
 * A ProgressDialog preset with a wait message. MainActivity shows it on "dialog" messages and
 * dismisses it on any other message.
 */
package com.telvolio.webapp.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage("请稍候...");
    }
}
