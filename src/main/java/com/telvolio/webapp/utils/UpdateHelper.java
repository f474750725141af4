/*
 * Checks a server for a newer app build, shows update or error dialogs, downloads the APK, and
 * installs it only when its signatures match the running app. checkUpdate queries the version API.
 * On failure or a non-"200" code it falls back to requestUpdateConfig, which also stores inject
 * CSS/JS settings before handing the result to handleUpdateResponse. Downloads go to a fixed
 * update.apk on external storage. A notified download drives a progress notification through
 * downloadHandler, whose message 4 leads to installApk. The context must be a MainActivity for the
 * permission calls.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.kfivxd.kmtwypr.R;
import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.dialog.ConfirmDialog;
import com.telvolio.webapp.dialog.MessageDialog;
import com.telvolio.webapp.manager.SessionManager;
import com.telvolio.webapp.modes.UpdateMode;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 检查更新帮助类
 */
public class UpdateHelper {

    /**
     * Kept so dismissDialogs can close them and the click listeners can hide them.
     */
    private ConfirmDialog updateDialog = null;
    private MessageDialog errorDialog = null;

    private Context context;

    /**
     * showNotification chooses the notified or silent branch in startDownload. downloadUrl and
     * versionCode are set by the two start methods before startDownload runs.
     */
    private boolean showNotification = true;
    private String downloadUrl;
    private String versionCode;
    /**
     * Created in showDownloadNotification. downloadHandler dereferences them, so its messages must
     * arrive only after a notified download has begun.
     */
    private NotificationManager notificationManager;
    private android.app.Notification.Builder notificationBuilder;
    /**
     * Receives download events. Message 2 carries progress in arg1 on a 0–100 scale to match
     * setProgress(100, …). Messages 3 and 4 remove the notification, and message 4 also installs
     * the file at apkPath. Every update reuses notification id 0, so each one replaces the last.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    notificationBuilder.setContentTitle("开始下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;
                case 2:
                    int progress = msg.arg1;
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentTitle("正在下载...");
                    notificationBuilder.setContentText("正在下载...");
                    notificationManager.notify(0, notificationBuilder.build());
                    break;
                case 3:
                    notificationManager.cancel(0);
                    break;
                case 4:
                    notificationManager.cancel(0);
                    installApk(new File(apkPath));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One fixed path is shared by every download. handleUpdateResponse builds the same path by
     * string to find an earlier download.
     */
    private String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "update.apk";

    public UpdateHelper(Context context) {
        this.context = context;
    }

    /**
     * 检查更新
     */
    public void checkUpdate(String isAuto) {
//        是否有网络
        if (CommonUtils.getNetworkType(context) == 0){
            return;
        }

        String url = AppConfig.getInstance(context).versionApiUrl;

        Call<UpdateMode> call = MainApplication.getServerAPI().checkVersion(url);
        // The request is asynchronous. A null body ends quietly. A code other than "200", or a
        // network failure, retries through requestUpdateConfig with fallbackUpdateUrl. Only a
        // "200" response reaches handleUpdateResponse directly.
        call.enqueue(new Callback<UpdateMode>() {
            @Override
            public void onResponse(Call<UpdateMode> call, Response<UpdateMode> response) {
                if(response.body() == null){
                    return;
                }
                UpdateMode mode = response.body();

                if(mode == null){
                    requestUpdateConfig(AppConfig.getInstance(context).fallbackUpdateUrl);
                    return;
                }

                if(mode != null && !"200".equals(mode.getCode())){
                    requestUpdateConfig(AppConfig.getInstance(context).fallbackUpdateUrl);
                    return;
                }

                handleUpdateResponse(mode);
            }

            @Override
            public void onFailure(Call<UpdateMode> call, Throwable t) {
                Log.d("tag",t.toString());
                requestUpdateConfig(AppConfig.getInstance(context).fallbackUpdateUrl);
            }
        });
    }

    /**
     * Sends app id, app key, installed version code, the config URL and the current inject file
     * versions. Each code is the stored cssCode or jsCode only when its saved download path exists
     * on disk; otherwise it is "-1". Example: if the CSS file was deleted but jsCode is "5" and
     * the JS file exists, the request sends jsCode "5" and cssCode "-1".
     */
    private void requestUpdateConfig(String configUrl) {
        String cssCode = "-1",jsCode = "-1";


        String path = (String) SpUtils.get(context,"downloadcsspath","");
        if(!TextUtils.isEmpty(path) && CommonUtils.fileExists(path)){
            cssCode = (String) SpUtils.get(context,"cssCode","");
            if(TextUtils.isEmpty(cssCode)){
                cssCode = "-1";
            }
        }else{
            cssCode = "-1";
        }
        path = (String) SpUtils.get(context,"downloadjspath","");
        if(!TextUtils.isEmpty(path) && CommonUtils.fileExists(path)){
            jsCode = (String) SpUtils.get(context,"jsCode","");
            if(TextUtils.isEmpty(jsCode)){
                jsCode = "-1";
            }
        }else{
            jsCode = "-1";
        }

        Call<UpdateMode> call = MainApplication.getServerAPI().requestConfig(AppConfig.getInstance(context).appId,AppConfig.getInstance(context).appKey,String.valueOf(CommonUtils.getVersionCode(context)),configUrl,jsCode,cssCode);
        call.enqueue(new Callback<UpdateMode>() {
            @Override
            public void onResponse(Call<UpdateMode> call, Response<UpdateMode> response) {
                if(response.body() == null){
                    return;
                }

                UpdateMode mode = response.body();

                // Inject settings are applied before the update step and whatever the response
                // code. A failed request is only logged.
                applyInjectConfig(mode);
                handleUpdateResponse(mode);
            }

            @Override
            public void onFailure(Call<UpdateMode> call, Throwable t) {
                Log.d("tag",t.toString());
            }
        });
    }

    /**
     * 静默下载更新文件
     */
    public void startSilentDownload(String downloadUrl, String versionCode) {
        // The fields are set before the permission check. If storage permission is missing,
        // nothing downloads now, but the fields stay set so a later startDownload call reuses
        // them.
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        showNotification = false;
        if (checkStoragePermission()) {
            startDownload();
        }
    }

    /**
     * 通知下载更新文件
     */
    public void startNotifiedDownload(String downloadUrl, String versionCode) {
        this.downloadUrl = downloadUrl;
        this.versionCode = versionCode;
        showNotification = true;
        if (checkStoragePermission()) {
            startDownload();
        }
    }

    /**
     * Follows the same flag-and-rationale logic as the camera check in ThirdPartyHelper. It uses
     * request code 1200 for the settings page and 120 for the permission request, and returns true
     * only if the permission is already granted.
     */
    private boolean checkStoragePermission() {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String state = (String) SpUtils.get(context, "permission_storage_key", "");
            if (!TextUtils.isEmpty(state) && !((MainActivity) context).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new android.app.AlertDialog.Builder(context).setMessage("需要您开启存储权限!")
                        .setNegativeButton("取消", null).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        ((MainActivity) context).startActivityForResult(intent, 1200);
                    }
                }).create().show();
            } else {
                if (TextUtils.isEmpty(state)) {
                    SpUtils.put(context, "permission_storage_key", "1");
                }
                ((MainActivity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        120);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        // The notified path runs only when external storage is mounted; otherwise nothing happens.
        // It deletes any old update.apk and shows the notification before downloading, because
        // downloadHandler needs the builder. The silent path passes no handler and does not delete
        // the old file.
        if (showNotification) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(apkPath);
                if (file.exists()) {
                    file.delete();
                }
                showDownloadNotification();
                FileDownloader fileDownloader = new FileDownloader();
                fileDownloader.download(context, downloadUrl, apkPath, versionCode, downloadHandler);
            }
        } else {
            FileDownloader fileDownloader = new FileDownloader();
            fileDownloader.downloadSilently(context, downloadUrl, apkPath, versionCode);
        }
    }

    /**
     * A file whose package name or signatures do not match the installed app is deleted instead of
     * installed. Before installing, the browser cache folder is cleared with type 0.
     */
    private void installApk(File file) {
        if (!matchesInstalledPackage(file)) {
            if (file.exists()) {
                file.delete();
            }
            return;
        }
        //清除缓存
        X5Browser.clearCacheFolder(context, 0);
        CommonUtils.installApk(context, file);
    }

    /**
     * Signer lists are compared as sets, so order does not matter but the members must be
     * identical. For example, installed {A} and archive {A, B} do not match. A null archive,
     * missing signatures, a different package name, or any exception returns false.
     */
    private boolean matchesInstalledPackage(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            Log.d("tag", e.toString());
            return false;
        }
    }

    private void showDownloadNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new android.app.Notification.Builder(context);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity, and the FLAG_ONE_SHOT PendingIntent can
        // fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 200, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(resultPendingIntent)
                .setContentTitle("准备下载...")
                .setWhen(System.currentTimeMillis())
                .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress(100, 0, false);
        notificationManager.notify(0, notificationBuilder.build());
    }

    // 关闭对话框
    public void dismissDialogs() {
        // The fields are nulled after dismissing, so a repeated call does nothing.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * 注入样式处理
     */
    private void applyInjectConfig(UpdateMode mode) {

        // Without an inject block, both switches are stored as 0.
        if (mode.getInject() != null) {

            String cachePath = null;
            FileDownloader mloader;

            // Prefers the external cache dir and falls back to internal cache. If no path is
            // available, the stored switches are left unchanged.
            if (context.getExternalCacheDir() == null) {
                cachePath = null;
            } else {
                cachePath = context.getExternalCacheDir().getAbsolutePath();
            }

            if (cachePath == null) { // Use internal storage
                cachePath = context.getCacheDir().getAbsolutePath();
                if (TextUtils.isEmpty(cachePath)) {
                    return;
                }
            }

            // A feature counts as on only when its open flag is exactly "1". The switch is stored
            // as 1 even when the URL is empty, in which case nothing downloads. The saved cssCode
            // is reported by requestUpdateConfig only while downloadcsspath points to an existing
            // file. The last argument is 0 for CSS and 1 for JS.
            if (!TextUtils.isEmpty(mode.getInject().getCssopen()) && mode.getInject().getCssopen().equals("1")) {
                if (!TextUtils.isEmpty(mode.getInject().getCssurl())) {
                    SpUtils.put(context, "cssCode", mode.getInject().getCssno());

                    mloader = new FileDownloader();
                    mloader.downloadInjectFile(context, mode.getInject().getCssurl(), cachePath + File.separator + "mycss.css", 0);
                }
                SpUtils.put(context, "InjectCssOpen", 1);
            } else {
                SpUtils.put(context, "InjectCssOpen", 0);
            }

            if (!TextUtils.isEmpty(mode.getInject().getJsopen()) && mode.getInject().getJsopen().equals("1")) {
                if (!TextUtils.isEmpty(mode.getInject().getJsurl())) {
                    SpUtils.put(context, "jsCode", mode.getInject().getJsno());

                    mloader = new FileDownloader();
                    mloader.downloadInjectFile(context, mode.getInject().getJsurl(), cachePath + File.separator + "myjs.js", 1);
                }
                SpUtils.put(context, "InjectJsOpen", 1);
            } else {
                SpUtils.put(context, "InjectJsOpen", 0);
            }
        }else{
            SpUtils.put(context, "InjectCssOpen", 0);
            SpUtils.put(context, "InjectJsOpen", 0);
        }
    }

    public  void handleUpdateResponse(final UpdateMode mode) {

        //第一次启动获取时间戳
        String firstPostTime = (String) SpUtils.get(context,"firstPostTime","");
        if(TextUtils.isEmpty(firstPostTime)){
            long currentTime = new Date().getTime();
            SpUtils.put(context, "firstPostTime", "" + currentTime);
        }

        //检测错误
        if(TextUtils.equals(mode.getCode(), UpdateMode.ERROR_CODE)){
            errorDialog = new MessageDialog(context, mode.getMsg(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.hide();
                    if("1".equals(mode.getDatas().getForce()) && 1 == mode.getDatas().getClose()) {
                        SessionManager.getInstance().logout();
                    }else if("0".equals(mode.getDatas().getForce())){
                        mode.getDatas().getClose();
                    }
                }
            });

            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.showDetails(mode.getDatas().getTitle(), mode.getMsg(), mode.getDatas().getSite(), mode.getDatas().getSign(), " 确定");
            return;
        }

        // Only a server version number greater than the installed version code starts any update
        // path.
        if (CommonUtils.getVersionCode(context) < mode.getDatas().getV_no()){
            // A non-empty force other than "2" prompts the user, and confirming starts a notified
            // download. Force "1" makes the prompt impossible to cancel. An empty force or "2"
            // falls through to the network-based choice below.
            if(!TextUtils.isEmpty(mode.getDatas().getForce()) && !"2".equals(mode.getDatas().getForce())){
                updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.hide();
                        startNotifiedDownload(mode.getDatas().getPath(), "" + mode.getDatas().getV_no());
                    }
                });
                if("1".equals(mode.getDatas().getForce())){
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                    updateDialog.showMessage(mode.getMsg());
                }else{
                    updateDialog.showConfirm(context.getResources().getString(R.string.update_title),
                            context.getResources().getString(R.string.update_cancel),
                            context.getResources().getString(R.string.update_sure),
                            mode.getMsg());
                }
                return;
            }

            // With network type 1 the update proceeds without a prompt. An existing update.apk
            // whose stored updateVersionCode equals the new version is offered for install;
            // otherwise a silent download starts. Example: server v_no 12 with stored "12" and the
            // file present offers install, while stored "11" downloads again.
            if (CommonUtils.getNetworkType(context) == 1){
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/update.apk");
                if(file.exists() && (""+mode.getDatas().getV_no()).equals(SpUtils.get(context,"updateVersionCode",""))){
                    updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.hide();
                            installApk(file);
                        }
                    });
                    if(!TextUtils.isEmpty(mode.getDatas().getForce()) && "1".equals(mode.getDatas().getForce())){
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setCancelable(false);
                        updateDialog.showMessage(mode.getMsg());
                    }else{
                        updateDialog.showConfirm(context.getResources().getString(R.string.update_title),
                                context.getResources().getString(R.string.update_cancel),
                                context.getResources().getString(R.string.update_sure),
                                mode.getMsg());
                    }
                }else{
                    startSilentDownload(mode.getDatas().getPath(), "" + mode.getDatas().getV_no());
                }
            }else{
                // On any other network type the user is asked first. On confirm, the same
                // file-and-version check chooses between install and a notified download.
                updateDialog = new ConfirmDialog(context, "title", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.hide();
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()  + "/update.apk");
                        if(file.exists() && (""+mode.getDatas().getV_no()).equals(SpUtils.get(context,"updateVersionCode",""))){
                            installApk(file);
                        }else{
                            startNotifiedDownload(mode.getDatas().getPath(), "" + mode.getDatas().getV_no());
                        }
                    }
                });
                if(!TextUtils.isEmpty(mode.getDatas().getForce()) && "1".equals(mode.getDatas().getForce())){
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                    updateDialog.showMessage(mode.getMsg());
                }else{
                    updateDialog.showConfirm(context.getResources().getString(R.string.update_title),
                            context.getResources().getString(R.string.update_cancel),
                            context.getResources().getString(R.string.update_sure),
                            mode.getMsg());
                }
            }
        }else {
            // When no newer version exists, any leftover update.apk is deleted.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/update.apk");
            if(file.exists()){
                file.delete();
            }
        }
    }
}
