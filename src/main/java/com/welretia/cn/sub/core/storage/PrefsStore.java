package com.welretia.cn.sub.core.storage;

import android.content.Context;

/**
 * Writes one value into a named SharedPreferences file.
 */
public final class PrefsStore {

    public static void put(Context context, String prefsName, String key, Long value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putLong(key, value.longValue()).apply();
    }
}
