package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The report SDK's settings: the report server's address, set by the host, and the values that the
 * server's config changes.
 */
public class SettingsUtils {
    public static final String REPORT_SERVER = "reportServer";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("qh_report_settings", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
