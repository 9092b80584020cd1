/*
 * Drives a whole upload against LocalServer over a Wi-Fi network faked by Robolectric. The
 * server's /report_config.json is read and its uploadTickLimit applied. An event goes out on the
 * timer as a JSON array and leaves the store. An event whose upload gets 500 stays stored and is
 * sent exactly once more after the server recovers.
 */
package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
    @Test
    public void eventReachesServerThroughTimerAndFailedUploadIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fakes a connected Wi-Fi network, so the timer's uploads have a network to use.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (LocalServer server = new LocalServer()) {
            server.files.put("/report_config.json", "{\"uploadTickLimit\": 20}".getBytes());
            SettingsUtils.putString(app, SettingsUtils.REPORT_SERVER, server.url());
            // A 1 s Wi-Fi interval lets the timer tick well within waitFor's 10 s.
            SettingsUtils.putLong(app, "wifiUploadInterval", 1);
            QHStatAgent.init(app);
            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put("MID", 7);
            QHStatAgent.onEvent(app, "beginRequest", attributes);
            // The test waits for both the POST and the emptied store, since the upload runs off
            // the test thread.
            LocalServer.waitFor(() -> server.posts.size() == 1 && !ReportStore.hasPendingData(app));
            JSONArray sent = new JSONArray(server.posts.get(0));
            assertEquals(1, sent.length());
            assertEquals("beginRequest", sent.getJSONObject(0).getJSONObject("content").getString("id"));
            assertEquals("the server's config is applied", 20, SettingsUtils.getLong(app, "uploadTickLimit", 0));

            server.postCode = 500;
            QHStatAgent.onEvent(app, "reportAdvShow", attributes);
            // The 500 answer leaves the event stored; the check is >= 2 because a retry may
            // already have posted.
            LocalServer.waitFor(() -> server.posts.size() >= 2 && ReportStore.hasPendingData(app));
            server.postCode = 200;
            int posts = server.posts.size();
            LocalServer.waitFor(() -> server.posts.size() > posts && !ReportStore.hasPendingData(app));
            // The sleep spans more than one 1 s tick, so any further post would show in the count.
            Thread.sleep(1500);
            assertEquals("sent once after the failure, then removed", posts + 1, server.posts.size());
            assertEquals("reportAdvShow", new JSONArray(server.posts.get(posts)).getJSONObject(0)
                    .getJSONObject("content").getString("id"));
        }
    }
}
