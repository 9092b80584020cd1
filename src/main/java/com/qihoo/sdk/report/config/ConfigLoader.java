/*
 * Fetches report_config.json from the report server address kept in SettingsUtils, logs the raw
 * text, and passes the parsed ReportConfig to ReportStore so that the server can change the stored
 * settings.
 */
package com.qihoo.sdk.report.config;

import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ConfigLoader {
    /** Fetches the config from the report server and applies it to the settings. */
    public static void load(Context context) throws IOException, JSONException {
        URL url = new URL(SettingsUtils.getString(context, SettingsUtils.REPORT_SERVER) + "/report_config.json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An error status (400 or above) makes getInputStream throw, so no setting is changed.
        try (InputStream in = connection.getInputStream()) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            CommonUtils.log("Config", config);
            ReportStore.applyConfig(context, new ReportConfig(new JSONObject(config)));
        } finally {
            connection.disconnect();
        }
    }
}
