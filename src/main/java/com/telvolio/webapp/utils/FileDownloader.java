/*
 * Downloads a file on a new thread and writes it to the given path. An optional Handler receives
 * the message codes listed above. Only after the whole file is written does it store key = value
 * in SpUtils. The update downloads store updateVersionCode as the version code; the inject
 * downloads store downloadcsspath or downloadjspath as the file path, which X5Browser later reads.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载: 消息 1 开始, 2 进度(arg1 百分比), 3 失败, 4 完成
 */
public class FileDownloader {

    public void download(Context context, String url, String path, String versionCode, Handler handler) {
        start(context, url, path, handler, "updateVersionCode", versionCode);
    }

    public void downloadSilently(Context context, String url, String path, String versionCode) {
        start(context, url, path, null, "updateVersionCode", versionCode);
    }

    // type 0 样式, 1 脚本
    public void downloadInjectFile(Context context, String url, String path, int type) {
        // type 0 selects the CSS key, and any other value the JS key. The stored value is the path
        // itself, so X5Browser can find the file.
        start(context, url, path, null, type == 0 ? "downloadcsspath" : "downloadjspath", path);
    }

    // 下载完整后记下 key = value
    private void start(final Context context, final String url, final String path, final Handler handler,
                       final String key, final String value) {
        new Thread() {
            @Override
            public void run() {
                // With a null handler, as in both silent variants, every send is a no-op.
                send(handler, 1, 0);
                File file = new File(path);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A non-200 status is routed into the IOException path, so the partial file is
                    // removed and message 3 is sent.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    // -1 when the server gives no length, in which case progress stays 0 until
                    // message 4.
                    long total = connection.getContentLength();
                    long done = 0;
                    int last = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // read returns -1 at end of stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Example: total 200000 with done 50000 gives 25. done * 100 is
                            // computed in long, so large files do not overflow.
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Only changed values are posted; progress never decreases, so there
                            // are at most 101 progress messages.
                            if (progress != last) {
                                last = progress;
                                send(handler, 2, progress);
                            }
                        }
                    }
                    // Reached only after both streams have closed without error, so a failed
                    // download keeps the previous stored value.
                    SpUtils.put(context, key, value);
                    send(handler, 4, 100);
                } catch (IOException e) {
                    // Removes the partly written file so its stored path never points at a
                    // truncated copy.
                    file.delete();
                    send(handler, 3, 0);
                }
            }
        }.start();
    }

    private static void send(Handler handler, int what, int arg1) {
        if (handler != null) {
            // The second integer argument is unused and always 0.
            handler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
