/*
 * Static helpers for network type, the installed version code, file existence, starting the
 * package installer and short toasts.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class CommonUtils {

    /**
     * 网络类型: 0 无网络, 1 wifi, 2 其他
     */
    public static int getNetworkType(Context context) {
        // getActiveNetworkInfo is null with no default network, giving 0. A connected Wi-Fi
        // network gives 1, and any other connected type, such as mobile, gives 2.
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * Any lookup failure returns 0, the lowest possible version.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean fileExists(String path) {
        // Also true for a directory at that path.
        return new File(path).exists();
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String text) {
        // Must be called on a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
