/*
 * Tests the report store through QHStatAgent and the static ReportStore calls under Robolectric.
 * An event is stored with its attributes and time, and policy mode 1 starts the upload timer. Each
 * record kind gets its type, define and upload level, and handed-out records can be put back or
 * removed. A config changes only the settings it names. setUp drops records left by earlier tests.
 */
package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.config.ReportConfig;
import com.qihoo.sdk.report.store.ReportStore;
import com.qihoo.sdk.report.timer.ReportTimer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QHStatAgent.init(app);
        List<JSONObject> left = ReportStore.getPendingData(app); // the store outlives each test
        // Only the first record's tag is removed. This relies on one getPendingData call giving
        // all its records one tag, as the second test bears out.
        if (!left.isEmpty()) {
            ReportStore.removeRecords(app, left.get(0).optString("tag"));
        }
    }

    @Test
    public void onEventStoresEventAndPolicyOneStartsUpload() throws Exception {
        // Mode 0 stores the event but must start no timer.
        SettingsUtils.putLong(app, "reportPolicyMode", 0);
        AtomicInteger stops = new AtomicInteger();
        ReportTimer.getInstance(app).setTickListener(stops::incrementAndGet);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("MID", 7);
        QHStatAgent.onEvent(app, "beginRequest", attributes);
        List<JSONObject> records = ReportStore.getPendingData(app);
        assertEquals(1, records.size());
        assertEquals("event", records.get(0).getString("type"));
        JSONObject event = records.get(0).getJSONObject("content");
        assertEquals("beginRequest", event.getString("id"));
        assertEquals(7, event.getJSONObject("attributes").getInt("MID"));
        assertTrue(event.getLong("time") > 0);
        // The listener runs when a running timer stops, so this stop counts only if onEvent
        // started the timer.
        ReportTimer.getInstance(app).stop();
        assertEquals("mode 0 starts no timer", 0, stops.get());

        try (LocalServer server = new LocalServer()) {
            // Answering 500 makes the upload fail.
            server.postCode = 500;
            SettingsUtils.putString(app, SettingsUtils.REPORT_SERVER, server.url());
            // In mode 1, onEvent starts the timer, which uploads to the local server set above.
            SettingsUtils.putLong(app, "reportPolicyMode", 1);
            QHStatAgent.onEvent(app, "beginRequest", attributes);
            // the failed upload puts the records back before the next test's store is cleaned
            LocalServer.waitFor(() -> server.posts.size() == 1 && ReportStore.hasPendingData(app));
            ReportTimer.getInstance(app).stop();
            // The count is 1, not 2, because the stop in mode 0 found no running timer.
            assertEquals("mode 1 started the timer", 1, stops.get());
        }
    }

    @Test
    public void eachRecordKindIsStoredHandedOutRemovedAndPutBack() throws Exception {
        SettingsUtils.putLong(app, "reportPolicyMode", 0);
        JSONObject json = new JSONObject().put("k", "v");
        // Kinds added without a level come out as L5, as the expected list shows.
        ReportStore.addRecord(app, json, 1, QHStatAgent.DataUploadLevel.L1);
        ReportStore.addEvent(app, json, false, QHStatAgent.DataUploadLevel.L2);
        ReportStore.addSocialRecord(app, json);
        ReportStore.addException(app, "crash", json, false);
        ReportStore.addTerminateRecord(app, json);
        ReportStore.addActivity(app, "Main", json, QHStatAgent.DataUploadLevel.L3);
        assertTrue(ReportStore.hasPendingData(app));

        List<JSONObject> records = ReportStore.getPendingData(app);
        List<String> kinds = new ArrayList<>();
        for (JSONObject record : records) {
            // define is empty for kinds added without a name, giving for example "record//L1".
            kinds.add(record.getString("type") + "/" + record.optString("define") + "/" + record.getString("level"));
            assertEquals("v", record.getJSONObject("content").getString("k"));
        }
        assertEquals(List.of("record//L1", "event//L2", "social//L5", "exception/crash/L5", "terminate//L5",
                "activity/Main/L3"), kinds);
        // getPendingData marks records as handed out, so they stop counting as pending until
        // cleared or removed.
        assertFalse("handed-out records no longer wait", ReportStore.hasPendingData(app));

        String tag = records.get(0).getString("tag");
        // clearRecords with the batch tag puts all six back, so the next call hands them out
        // again.
        ReportStore.clearRecords(app, tag);
        List<JSONObject> again = ReportStore.getPendingData(app);
        assertEquals(6, again.size());
        // removeRecords deletes the batch, so the clearRecords after it has nothing to put back.
        ReportStore.removeRecords(app, again.get(0).getString("tag"));
        ReportStore.clearRecords(app, again.get(0).getString("tag"));
        assertFalse(ReportStore.hasPendingData(app));
    }

    @Test
    public void configChangesOnlyTheSettingsItNames() throws Exception {
        // mobileUploadInterval is a known setting and is applied; other is not, so it stays at its
        // default of 0.
        ReportStore.applyConfig(app, new ReportConfig(new JSONObject("{\"mobileUploadInterval\": 5, \"other\": 9}")));
        assertEquals(5, CommonUtils.getUploadInterval(app, QHStatAgent.DataUploadLevel.L5));
        assertEquals(1, CommonUtils.getReportPolicyMode(app));
        assertEquals(0, SettingsUtils.getLong(app, "other", 0));
    }
}
