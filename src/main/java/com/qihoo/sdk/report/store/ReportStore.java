/*
 * Queues report records into a shared static storage and decides after each insert whether to
 * trigger an upload. The storage is created lazily: every method calls init while it is still
 * null, so callers need not call init first. Records are filed under tags such as "event",
 * "social", "exception", "terminate" and "activity". Social, exception and terminate records
 * always use level L5.
 */
package com.qihoo.sdk.report.store;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.config.ReportConfig;

import java.util.List;

import org.json.JSONObject;

public class ReportStore {
    private static ReportStorage storage;

    /**
     * Sets up the provider before reading its storage; calling init again replaces the field with
     * whatever the provider returns then.
     */
    public static void init(Context context) {
        StoreProvider.init(context);
        storage = StoreProvider.getStorage();
    }

    public static boolean isInitialized() {
        return storage != null;
    }

    public static void addRecord(Context context, JSONObject jsonObject, long startup, QHStatAgent.DataUploadLevel level) {
        if (storage == null) {
            init(context);
        }
        storage.addRecord(context, jsonObject, startup, level);
        // A startup value of 1 stores the record without applying the upload policy; any other
        // value may trigger an upload right away.
        if(startup != 1){
            applyReportPolicy(context);
        }
    }

    public static void addEvent(Context context, JSONObject jsonObject, boolean applyPolicyAfterSend,
                                QHStatAgent.DataUploadLevel level) {
        if (storage == null) {
            init(context);
        }
        // With applyPolicyAfterSend false the event is only stored, and nothing triggers an upload
        // here.
        storage.insertRecord(context, "event", jsonObject, level);
        if(applyPolicyAfterSend){
            applyReportPolicy(context);
        }
    }

    public static void addSocialRecord(Context context, JSONObject jsonObject) {
        if (storage == null) {
            init(context);
        }
        storage.insertRecord(context, "social", jsonObject, QHStatAgent.DataUploadLevel.L5);
        applyReportPolicy(context);
    }

    public static void addException(Context context, String reportDefine, JSONObject jsonObject, boolean applyPolicyAfterSend) {
        if (storage == null) {
            init(context);
        }
        // Unlike the plain tags, exception and activity records also carry the reportDefine string
        // alongside the JSON.
        storage.insertDefinedRecord(context, "exception", reportDefine, jsonObject, QHStatAgent.DataUploadLevel.L5);
        if(applyPolicyAfterSend){
            applyReportPolicy(context);
        }
    }

    public static void addTerminateRecord(Context context, JSONObject jsonObject) {
        if (storage == null) {
            init(context);
        }
        storage.insertRecord(context, "terminate", jsonObject, QHStatAgent.DataUploadLevel.L5);
        applyReportPolicy(context);
    }

    public static void addActivity(Context context, String reportDefine,
                                   JSONObject jsonObject, QHStatAgent.DataUploadLevel level) {
        if (storage == null) {
            init(context);
        }
        storage.insertDefinedRecord(context, "activity", reportDefine, jsonObject, level);
        applyReportPolicy(context);
    }

    public static boolean hasPendingData(Context context) {
        if (storage == null) {
            init(context);
        }
        return storage.hasPendingData(context);
    }


    public static List getPendingData(Context context) {
        if (storage == null) {
            init(context);
        }
        return storage.getPendingData(context);
    }


    public static void removeRecords(Context context, String tag) {
        if (storage == null) {
            init(context);
        }
        storage.removeRecords(context, tag);
    }

    public static void clearRecords(Context context, String tag) {
        if (storage == null) {
            init(context);
        }
        storage.clearRecords(context, tag);
    }

    public static void applyConfig(Context context, ReportConfig reportConfig) {
        if (storage == null) {
            init(context);
        }
        storage.applyConfig(context, reportConfig);
    }

    /**
     * 应用上报执行策略
     */
    public static void applyReportPolicy(Context context) {
        // Only policy mode 1 starts an upload, passing false as the second argument; other modes
        // leave the records stored. Exceptions are swallowed so a failed policy check never breaks
        // the insert that called it, and they are printed only when logging is enabled.
        try {
            int mode = CommonUtils.getReportPolicyMode(context);
            CommonUtils.log("QHStore", "getReportPolicyMode="+mode);
            if(mode == 1){
                CommonUtils.triggerUpload(context, false);
            }
        } catch (Exception e) {
            if (QHStatAgent.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }
}
