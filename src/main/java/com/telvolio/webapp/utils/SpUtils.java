/*
 * Stores values in, and reads them from, the private "config" preferences file, choosing int or
 * string storage from the runtime type of the value or the default.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取, 类型由值决定
 */
public class SpUtils {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Integer values go to putInt and every other value goes through the String cast; apply()
     * writes to disk in the background.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    /**
     * The default's type picks the getter, so a caller must pass an Integer default for keys saved
     * as ints and a String default for the rest.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return sp(context).getInt(key, (Integer) defaultValue);
        }
        return sp(context).getString(key, (String) defaultValue);
    }
}
