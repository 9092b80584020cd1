/*
 * Checks the plug-in's helpers under Robolectric: the weekly update gate in TimeUtils, network
 * detection in NetworkUtils, pixel rounding and country lookup in DeviceInfo, and Google
 * availability in PackageUtils. Each test uses the default application and changes only the
 * shadowed system services it needs.
 */
package com.dalrira.adv.sdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateIsDueAfterSevenCalendarDays() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Seven calendar days apart counts even when the gap is under seven times 24 hours: 1 Dec
        // 23:59 to 8 Dec 00:30 is only 6 days and 31 minutes. The later date goes first.
        assertTrue(TimeUtils.isWeekOrMoreApart(format.parse("2026-12-08 00:30"), format.parse("2026-12-01 23:59")));
        // 1 Dec 00:00 to 7 Dec 23:59 is almost seven full days but only six calendar days, so it
        // is not a week.
        assertFalse(TimeUtils.isWeekOrMoreApart(format.parse("2026-12-07 23:59"), format.parse("2026-12-01 00:00")));

        // With no stored date, checkTime returns true and stores today as yyyy-MM-dd, so a second
        // call on the same day returns false.
        assertTrue("no date saved", TimeUtils.checkTime(app));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                SharedPrefUtils.getString(app, "sp_last_update_time_adv"));
        assertFalse("checked today", TimeUtils.checkTime(app));
    }

    @Test
    public void networkTypeAndAvailability() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set both as the active network and in the per-type table, so either way of
        // looking it up finds it.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        assertEquals(NetworkUtils.NETWORK_CLASS_WIFI, NetworkUtils.getNetWorkType(app));

        // Both the network table and the active network are emptied, so no lookup can find a
        // connection.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        assertEquals(NetworkUtils.NETWORK_CLASS_NO_NETWORK, NetworkUtils.getNetWorkType(app));
    }

    @Test
    public void deviceInfoRoundsAndFallsBack() {
        // The expected values mean a density of 1 with rounding to nearest: 14.6 becomes 15 and
        // 14.4 becomes 14.
        assertEquals(15, DeviceInfo.dip2px(app, 14.6f));
        assertEquals(14, DeviceInfo.dip2px(app, 14.4f));
        // With no SIM country set, US is expected; once the SIM reports "de", the result is
        // upper-cased to DE.
        assertEquals("US", DeviceInfo.getCountry(app));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertEquals("DE", DeviceInfo.getCountry(app));
    }

    @Test
    public void googleNeedsPlayStoreAndAccount() {
        assertFalse(PackageUtils.isPackageInstalled(app, "com.android.vending"));
        // A Google account alone is not enough: isGoogleEnable stays false because the Play Store
        // package is not installed.
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@b", "com.google"));
        assertTrue(PackageUtils.hasGoogleAccount(app));
        assertFalse(PackageUtils.isGoogleEnable(app));
    }
}
