/*
 * Reads the first-upload delay from the report settings (default 30) and builds the lock-file path
 * inside the app's files folder.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.io.File;

public class ReportPrefs {
    public static long getMaxFirstDelay(Context context) {
        return SettingsUtils.getLong(context, "maxFirstDelay", 30);
    }

    public static String getLockFilePath(Context context) {
        return new File(context.getFilesDir(), "qh_upload.lock").getAbsolutePath();
    }
}
