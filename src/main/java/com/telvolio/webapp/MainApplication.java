/*
 * Builds one Retrofit-backed ServerAPI when the process starts, rooted at the configured home URL,
 * and hands it out through a static getter. The pay components call getServerAPI and depend on
 * this onCreate having run first.
 */
package com.telvolio.webapp;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.telvolio.webapp.api.ServerAPI;
import com.telvolio.webapp.config.AppConfig;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainApplication extends Application {

    private static ServerAPI serverAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        final Handler handler = new Handler(Looper.getMainLooper());
        // 回调都回到主线程
        serverAPI = new Retrofit.Builder()
                .baseUrl(AppConfig.getInstance(this).homeUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build()
                .create(ServerAPI.class);
    }

    /**
     * Returns null until onCreate above has assigned the field.
     */
    public static ServerAPI getServerAPI() {
        return serverAPI;
    }
}
