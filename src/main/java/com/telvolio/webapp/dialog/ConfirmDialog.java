/*
 * An AlertDialog that is filled in and shown on each showConfirm call. Its positive button
 * forwards the click, with the button view, to the View.OnClickListener given at construction.
 */
package com.telvolio.webapp.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.kfivxd.kmtwypr.R;

/**
 * 确认对话框, 确定按钮回调给定的 OnClickListener
 */
public class ConfirmDialog extends AlertDialog {

    private final View.OnClickListener sureListener;

    public ConfirmDialog(Context context, String title, View.OnClickListener cancelListener, View.OnClickListener sureListener) {
        super(context);
        this.sureListener = sureListener;
    }

    // 只有确定按钮
    public void showMessage(String msg) {
        showConfirm(null, null, getContext().getString(R.string.update_sure), msg);
    }

    public void showConfirm(String title, String cancel, String sure, String msg) {
        setTitle(title);
        setMessage(msg);
        // A null cancel text leaves no negative button, which is how showMessage gets a single
        // button.
        if (cancel != null) {
            setButton(BUTTON_NEGATIVE, cancel, (DialogInterface.OnClickListener) null);
        }
        setButton(BUTTON_POSITIVE, sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getButton(which) gives the positive Button view; sureListener must be non-null
                // by the time this is tapped.
                sureListener.onClick(getButton(which));
            }
        });
        show();
    }
}
