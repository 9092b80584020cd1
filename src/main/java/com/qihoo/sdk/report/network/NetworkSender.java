/*
 * Sends the waiting report records to the server's /upload path in one POST. Afterwards the tag
 * that getPendingData put on the batch is used to delete the batch or to release it.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NetworkSender {
    /**
     * Posts the pending records to the report server as a JSON array. They are removed after a 2xx
     * answer; after any other answer or a failure they wait for the next upload.
     */
    public static void upload() throws IOException {
        Context context = QHStatAgent.getContext();
        List<JSONObject> records = ReportStore.getPendingData(context);
        // When nothing is waiting, no connection is opened.
        if (records.isEmpty()) {
            return;
        }
        // The tag of the first record names the whole batch, so this relies on every record from
        // one getPendingData call sharing a tag.
        String tag = records.get(0).optString("tag");
        // code stays 0 if anything before getResponseCode throws, and the finally block treats 0
        // as a failed upload.
        int code = 0;
        try {
            URL url = new URL(SettingsUtils.getString(context, SettingsUtils.REPORT_SERVER) + "/upload");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONArray(records).toString().getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            connection.disconnect();
        } finally {
            CommonUtils.log("Sender", records.size() + " records, answer " + code);
            // code / 100 == 2 matches 200 through 299. A 0 or a 404 goes to clearRecords, so the
            // batch waits for the next upload, and any exception still reaches the caller.
            if (code / 100 == 2) {
                ReportStore.removeRecords(context, tag);
            } else {
                ReportStore.clearRecords(context, tag);
            }
        }
    }
}
