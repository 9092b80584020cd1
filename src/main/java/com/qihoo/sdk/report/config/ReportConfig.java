package com.qihoo.sdk.report.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report server's config: the settings that it changes, under the names that CommonUtils,
 * ReportPrefs and BackgroundStopTask read. A setting that the config lacks keeps its value.
 */
public class ReportConfig {
    private static final String[] SETTINGS = {"reportPolicyMode", "uploadTickLimit", "wifiUploadInterval",
            "mobileUploadInterval", "maxFirstDelay", "enableBackgroundUpload"};

    public final Map<String, Long> values = new LinkedHashMap<>();

    public ReportConfig(JSONObject json) throws JSONException {
        for (String setting : SETTINGS) {
            if (json.has(setting)) {
                values.put(setting, json.getLong(setting));
            }
        }
    }
}
