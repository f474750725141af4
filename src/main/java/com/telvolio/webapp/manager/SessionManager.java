/*
 * An eagerly created singleton listing live activities. Activities add themselves on create and
 * remove themselves on destroy; logout finishes every one still listed.
 */
package com.telvolio.webapp.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话: 记下打开的页面, 退出时全部关闭
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private final List<Activity> activities = new ArrayList<>();

    public static SessionManager getInstance() {
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public void logout() {
        // Iterates a copy, so removals triggered while activities finish cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
