/*
 * Checks that a screen-off broadcast stops the running report timer only while
 * enableBackgroundUpload is 0. The stop is seen through the tick listener's count.
 */
package com.qihoo.sdk.report.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.sdk.report.LocalServer;
import com.qihoo.sdk.report.common.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackgroundStopTest {
    @Test
    public void screenOffStopsTimerUnlessBackgroundUploadEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportTimer timer = ReportTimer.getInstance(app);
        AtomicInteger stops = new AtomicInteger();
        timer.setTickListener(stops::incrementAndGet);
        timer.lastUploadTime = System.currentTimeMillis() - 280_000; // first tick of 300 s in 20 s
        timer.start(5);

        SettingsUtils.putLong(app, "enableBackgroundUpload", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to the timer's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // This gives a stop time to show; the first tick is 20 s away, so no tick limit can cause
        // one.
        Thread.sleep(1500);
        assertEquals(0, stops.get());

        SettingsUtils.putLong(app, "enableBackgroundUpload", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer.waitFor(() -> stops.get() == 1);
    }
}
