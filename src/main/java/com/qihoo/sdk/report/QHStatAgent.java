/*
 * Entry point of the report SDK. init keeps the application context and initialises ReportStore.
 * onEvent wraps each event as JSON with its id, timestamp and attributes, then hands it to
 * ReportStore at level L5. The upload code gets its context from getContext rather than from an
 * argument, so init must run before any upload.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.store.ReportStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The report SDK's entry: keeps the application context and stores each event, then applies the
 * report policy.
 */
public class QHStatAgent {
    public enum DataUploadLevel {
        L1, L2, L3, L4, L5
    }

    private static Context appContext;
    private static boolean loggingEnabled = false;

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds on to the caller's
        // Activity.
        appContext = context.getApplicationContext();
        ReportStore.init(appContext);
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void onEvent(Context context, String eventId, HashMap<String, Object> attributes) {
        try {
            JSONObject event = new JSONObject();
            event.put("id", eventId);
            // The timestamp is taken when the event is stored, not when it is uploaded.
            event.put("time", System.currentTimeMillis());
            event.put("attributes", new JSONObject(attributes));
            ReportStore.addEvent(context, event, true, DataUploadLevel.L5);
        } catch (JSONException e) {
            // A JSON failure drops only this event, and the line is logged only when logging is
            // enabled.
            CommonUtils.log("QHStatAgent", "event " + eventId + " not stored: " + e);
        }
    }
}
