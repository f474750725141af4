/*
 * A lazily created singleton parsed by Gson from assets/config.json on the first call; later calls
 * ignore their context. Keys missing from the file leave their fields null or false.
 */
package com.telvolio.webapp.config;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 应用配置, 读自 assets/config.json
 */
public class AppConfig {

    private static AppConfig instance;

    public String homeUrl;
    public String versionApiUrl;
    public String fallbackUpdateUrl;
    public String appId;
    public String appKey;
    public boolean shareEnabled;
    public boolean loginEnabled;
    public boolean payEnabled;
    public boolean clearCacheEnabled;
    public boolean pushEnabled;
    public boolean pushReady;
    public String pushMode;

    /**
     * synchronized so concurrent first callers parse the file only once. An IOException, such as a
     * missing asset, becomes an IllegalStateException thrown to the caller, for example
     * MainApplication.onCreate.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("config.json"), "UTF-8")) {
                instance = new Gson().fromJson(reader, AppConfig.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }
}
