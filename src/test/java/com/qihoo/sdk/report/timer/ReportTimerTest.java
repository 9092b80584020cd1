/*
 * Tests the process-wide ReportTimer directly: a start with a tick limit, ticks fired by hand or
 * by its own schedule, and the stop listener. It also covers rescheduling when the mobile interval
 * changes and a first delay that is too long. Ticks are counted from "tick" messages logged under
 * the tag Timer, so setUp enables logging. The last test runs UploadTask against LocalServer to
 * check the lock file and the network rule.
 */
package com.qihoo.sdk.report.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.sdk.report.LocalServer;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.LockFileUtils;
import com.qihoo.sdk.report.common.ReportPrefs;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

/** The timer is one per process: its own context holds the settings that it reads. */
@RunWith(RobolectricTestRunner.class)
public class ReportTimerTest {
    private ReportTimer timer;
    private Context context;
    private final AtomicInteger stops = new AtomicInteger();

    @Before
    public void setUp() {
        QHStatAgent.setLoggingEnabled(true);
        timer = ReportTimer.getInstance(RuntimeEnvironment.getApplication());
        // This stops any timer left running by another test before the listener is set, so that
        // stop is not counted.
        timer.stop();
        timer.setTickListener(stops::incrementAndGet);
        context = timer.appContext;
        // The lastUploadTime offsets below are measured against this 60 s interval.
        SettingsUtils.putLong(context, "mobileUploadInterval", 60);
    }

    private static long ticks() {
        // Counts log lines whose message is exactly tick; ShadowLog keeps them until cleared.
        return ShadowLog.getLogsForTag("Timer").stream().filter(log -> log.msg.equals("tick")).count();
    }

    @Test
    public void stopsAtTickLimitAndTellsListenerOnce() {
        timer.lastUploadTime = System.currentTimeMillis() - 50_000; // first tick in 10 s
        timer.start(3);
        timer.onTimerFired();
        timer.onTimerFired();
        assertEquals(0, stops.get());
        // The third tick reaches the limit of 3, stops the timer and calls the listener.
        timer.onTimerFired();
        assertEquals(1, stops.get());
        // Stopping a timer that is already stopped does not call the listener again.
        timer.stop();
        assertEquals(1, stops.get());
    }

    @Test
    public void changedIntervalReschedulesAndZeroStopsTicking() throws Exception {
        timer.lastUploadTime = System.currentTimeMillis() - 50_000;
        timer.start(4);
        // Changing the interval before the next tick makes that tick reschedule at 1 s.
        SettingsUtils.putLong(context, "mobileUploadInterval", 1);
        timer.onTimerFired();
        LocalServer.waitFor(() -> stops.get() == 1); // the 1 s schedule ticked up to the limit
        // 4 ticks: the one fired by hand plus three from the 1 s schedule, reaching the limit of
        // 4.
        assertEquals(4, ticks());

        ShadowLog.clear();
        SettingsUtils.putLong(context, "mobileUploadInterval", 0);
        // With an interval of 0, start ticks nothing and stops at once, which is the second stop.
        timer.start(10);
        Thread.sleep(1500);
        assertEquals(0, ticks());
        assertEquals(2, stops.get());

        SettingsUtils.putLong(context, "mobileUploadInterval", 1);
        timer.start(1); // the timer that an interval of 0 stopped starts again
        LocalServer.waitFor(() -> stops.get() == 3);
        // One tick reaches the limit of 1, which makes the third stop.
        assertEquals(1, ticks());
    }

    @Test
    public void firstDelayOverMaxFirstDelayStops() {
        timer.lastUploadTime = System.currentTimeMillis() - 10_000; // first tick in 50 s > 30 s
        timer.start(3);
        // start stops the timer at once and calls the listener, without ticking.
        assertEquals(1, stops.get());
        assertEquals(0, ticks());
    }

    @Test
    public void uploadRunKeepsLockFor90sAndLaterRunsNeedNetwork() throws Exception {
        try (LocalServer server = new LocalServer()) {
            QHStatAgent.init(context);
            SettingsUtils.putString(context, SettingsUtils.REPORT_SERVER, server.url());
            String lock = ReportPrefs.getLockFilePath(context);
            ReportStore.addEvent(context, new JSONObject(), false, QHStatAgent.DataUploadLevel.L5);

            // A lock written 30 s ago is still held, so the run leaves it in place and posts
            // nothing.
            LockFileUtils.write(lock, "" + (System.currentTimeMillis() - 30_000));
            new UploadTask(timer).run();
            assertTrue(LockFileUtils.exists(lock));
            assertEquals(0, server.posts.size());

            // A lock 120 s old is past 90 s, so the run takes over, posts the event and removes
            // the lock.
            LockFileUtils.write(lock, "" + (System.currentTimeMillis() - 120_000));
            new UploadTask(timer).run();
            assertFalse(LockFileUtils.exists(lock));
            assertEquals("the first upload needs no network", 1, server.posts.size());

            ReportStore.addEvent(context, new JSONObject(), false, QHStatAgent.DataUploadLevel.L5);
            ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
            // With no active network, this later run posts nothing and keeps the event.
            connectivity.setActiveNetworkInfo(null);
            new UploadTask(timer).run();
            assertEquals(1, server.posts.size());
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // With Wi-Fi back, the kept event is posted.
            new UploadTask(timer).run();
            assertEquals(2, server.posts.size());
        }
    }
}
