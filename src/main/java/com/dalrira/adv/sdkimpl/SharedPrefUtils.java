/*
 * Keeps the plug-in's strings in one private preferences file; putString commits the write before
 * it returns.
 */
package com.dalrira.adv.sdkimpl;

import android.content.Context;

public class SharedPrefUtils {

    private static final String PREF_NAME = "qiku_adv";

    /**
     * A key that was never written reads as the empty string, not null.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
