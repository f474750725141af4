/*
 * Unlike a real push service, nothing leaves the process, and addTags returns the live shared set.
 */
package com.telvolio.stubs;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * 替身: 极光 / 小米推送服务。只在本机记下设备订阅的标签。
 */
public class PushService {

    public static final Set<String> tags = new TreeSet<>();

    public static synchronized Set<String> addTags(Collection<String> newTags) {
        tags.addAll(newTags);
        return tags;
    }
}
