package com.qihoo.sdk.report.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.timer.ReportTimer;

public class CommonUtils {
    public static void log(String tag, String msg) {
        if (QHStatAgent.isLoggingEnabled()) {
            Log.d(tag, msg);
        }
    }

    /** 1 uploads at once after each stored record; any other mode only stores. */
    public static int getReportPolicyMode(Context context) {
        return (int) SettingsUtils.getLong(context, "reportPolicyMode", 1);
    }

    /**
     * Starts the upload timer with the tick limit from the settings; a running timer keeps going
     * with its tick count reset. The flag, false from ReportStore, changes nothing here.
     */
    public static void triggerUpload(Context context, boolean force) {
        ReportTimer timer = ReportTimer.getInstance(context);
        timer.resetTickCount();
        timer.start(SettingsUtils.getLong(context, "uploadTickLimit", 10));
    }

    /** The upload interval in seconds on the current network: Wi-Fi, or any other. */
    public static long getUploadInterval(Context context, QHStatAgent.DataUploadLevel level) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return SettingsUtils.getLong(context, "wifiUploadInterval", 60);
        }
        return SettingsUtils.getLong(context, "mobileUploadInterval", 300);
    }

    public static boolean isUploadAllowed(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
