/*
 * Tests QikuAdvImpl under Robolectric, with the bundles from stubs/bundles installed before each
 * test. It covers init, the reported events and their attributes, the calls forwarded to the
 * adapter, and the weekly bundle update against a LocalServer. Adapter calls are seen as log lines
 * under the AdvAdapter tag, and events are seen through ReportStore.getPendingData. The events can
 * be read only because setUp sets reportPolicyMode to 0, so each event is stored and not uploaded.
 */
package com.dalrira.adv.sdkimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import com.dalrira.adv.QikuAdvProvider;
import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;
import com.dalrira.adv.sdkimpl.update.AppConfigUtil;
import com.qihoo.sdk.report.LocalServer;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import ctrip.android.bundle.framework.BundleCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class QikuAdvImplTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own QikuAdvImpl.
     */
    private final QikuAdvImpl adv = new QikuAdvImpl();
    private Application app;
    /**
     * Set by the completion callback that initPlugin passes to init.
     */
    private boolean initCompleted;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reinstalling the bundles means every test starts from magic 1.0.0 and sdkimpl 1.0.8, the
        // versions that init reads.
        BundleCore.getInstance().init(app);
        for (String bundle : new String[]{"magic", "sdkimpl"}) {
            try (FileInputStream in = new FileInputStream("stubs/bundles/" + bundle + ".apk")) {
                BundleCore.getInstance().updateBundle(bundle, in);
            }
        }
        // the events stay stored, for the tests to read
        SettingsUtils.putLong(app, "reportPolicyMode", 0);
    }

    private void initPlugin() {
        // getMagicAppId's value appears in the adapter's log line as "init app-1", and getCid's
        // value in each event as Cid.
        adv.init(app, new QikuAdvProvider() {
            public String getMagicAppId() { return "app-1"; }
            public String getMagicAppKey() { return "key-1"; }
            public String getActiveCid() { return "active-1"; }
            public String getCid() { return "cid-1"; }
            public String getSubCid() { return "sub-1"; }
        }, () -> initCompleted = true);
    }

    private static ArrayList<AdvData> ads() {
        ArrayList<AdvData> ads = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            AdvData ad = new AdvData();
            ad.sid = "s" + i;
            ad.pid = "p" + i;
            ad.mid = i;
            ads.add(ad);
        }
        return ads;
    }

    private static List<String> adapterCalls() {
        // Each message is one forwarded adapter call, such as "beginRequestAdvGroup 7", so the
        // list gives the calls in order.
        return ShadowLog.getLogsForTag("AdvAdapter").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void initStartsAdapterCallsBackAndReadsBundleVersions() {
        initPlugin();
        // This is checked right after init returns, so the completion callback has already run by
        // then.
        assertTrue(initCompleted);
        assertTrue(adapterCalls().contains("init app-1"));
        assertEquals("1.0.0", SharedPrefUtils.getString(app, "sp_magic_version_code"));
        assertEquals("1.0.8", SharedPrefUtils.getString(app, "sp_sdkimpl_version_code"));
        // A non-empty date shows that init went through the weekly update check.
        assertFalse(SharedPrefUtils.getString(app, "sp_last_update_time_adv").isEmpty());
        // Shows that init also initialised the report store, which the other tests read events
        // from.
        assertTrue(ReportStore.isInitialized());
    }

    @Test
    public void beginRequestSendsEventWithMidDeviceAndProviderData() throws Exception {
        initPlugin();
        // A null type reaches neither the adapter nor the store, so only the request with type 7
        // shows up.
        adv.beginRequestAdvGroup(null);
        adv.beginRequestAdvGroup(new AdvType(7));
        assertEquals(List.of("init app-1", "beginRequestAdvGroup 7"), adapterCalls());
        // getPendingData tags what it returns, so a later call would not see these events again.
        List<JSONObject> events = ReportStore.getPendingData(app);
        assertEquals(1, events.size());
        JSONObject event = events.get(0).getJSONObject("content");
        assertEquals("beginRequest", event.getString("id"));
        JSONObject data = event.getJSONObject("attributes");
        assertEquals(7, data.getInt("MID"));
        // A begin request has no ad, so SID is expected to be empty.
        assertEquals("", data.getString("SID"));
        assertEquals("cid-1", data.getString("Cid"));
        assertEquals("1.0.8", data.getString("SdkImplVersion"));
        assertEquals("1.0.0", data.getString("MagicPluginVersion"));
        // Robolectric has no Play Store package, so gp is "no", as in HelpersTest.
        assertEquals("no", data.getString("gp"));
        assertEquals("US", data.getString("SimCountry"));
        // net and WifiState are expected to hold the same number.
        assertEquals(data.getInt("net"), data.getInt("WifiState"));
    }

    @Test
    public void showAndClickAreReportedOnWorkThreadWithFirstAd() throws Exception {
        initPlugin();
        // An empty list is not forwarded and produces no event.
        adv.reportAdvShow(app, new ArrayList<>());
        adv.reportAdvShow(app, ads());
        // An unmodifiable list is accepted as well.
        adv.reportAdvClick(app, List.copyOf(ads()));
        List<JSONObject> events = new ArrayList<>();
        // The events are stored on a work thread, so the test polls. Each getPendingData call
        // hands out only what is waiting at that moment, so the batches are collected until both
        // events have arrived.
        LocalServer.waitFor(() -> {
            events.addAll(ReportStore.getPendingData(app));
            return events.size() == 2;
        });
        assertEquals(List.of("init app-1", "reportAdvShow 2", "reportAdvClick 2"), adapterCalls());
        // Both events carry the first ad's sid, pid and mid, even though the list holds two ads.
        for (int i = 0; i < 2; i++) {
            JSONObject event = events.get(i).getJSONObject("content");
            assertEquals(i == 0 ? "reportAdvShow" : "reportAdvClick", event.getString("id"));
            JSONObject data = event.getJSONObject("attributes");
            assertEquals("s1", data.getString("SID"));
            assertEquals("p1", data.getString("PID"));
            assertEquals(1, data.getInt("MID"));
        }
    }

    @Test
    public void adapterCallsAreHandedOnAndBadArgumentsIgnored() {
        initPlugin();
        ImageView image = new ImageView(app);
        // A null ad, an empty list and a resource id of 0 are all dropped, so none of the first
        // three calls reaches the adapter.
        adv.openAdv(null);
        adv.getAdvData(new AdvType(3), new ArrayList<>());
        adv.loadImage("http://ads/1.png", image, 0);
        adv.openAdv(ads().get(1));
        adv.getAdvData(new AdvType(3), ads());
        adv.loadImage("http://ads/1.png", image, android.R.drawable.ic_menu_add);
        assertEquals(List.of("init app-1", "openAdv s2", "getAdvData 3", "loadImage http://ads/1.png"), adapterCalls());
        // The placeholder resource is set on the ImageView directly.
        assertEquals(android.R.drawable.ic_menu_add, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Both enhanced-network values are null here.
        assertNull(adv.getEnhancedNetworkApkpath());
        assertNull(adv.getEnhancedNetworkPackage());
    }

    @Test
    public void weeklyUpdateInstallsNewerBundleOnlyWithRightMd5() throws Exception {
        // try-with-resources closes the server once the update has been seen.
        try (LocalServer server = new LocalServer()) {
            server.files.put("/magic.apk", Files.readAllBytes(Paths.get("stubs/server/files/magic.apk")));
            server.files.put("/sdkimpl.apk", Files.readAllBytes(Paths.get("stubs/server/files/sdkimpl.apk")));
            // The config file is read with the server's own address filled in and one MD5 replaced
            // so that it cannot match; the magic bundle is then expected to stay at 1.0.0 while
            // sdkimpl updates.
            String config = new String(Files.readAllBytes(Paths.get("stubs/server/files/app_config.json")))
                    .replace("${server}", server.url())
                    .replace("63d2a72a0f63ac75fba869d07171a669", "00000000000000000000000000000000")
                    .replace("\"1.0.9\"", "\"1.0.10\""); // newer than 1.0.8, though lower as text
            server.files.put("/app_config.json", config.getBytes());
            SharedPrefUtils.putString(app, AppConfigUtil.SP_CONFIG_CENTER_URL, server.url() + "/app_config.json");
            initPlugin();
            // Returns once the update has stored sdkimpl's new version.
            LocalServer.waitFor(() -> SharedPrefUtils.getString(app, "sp_sdkimpl_version_code").equals("1.0.10"));
        }
        // The installed sdkimpl bundle is byte for byte the downloaded file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/sdkimpl.apk")),
                Files.readAllBytes(BundleCore.getInstance().getBundleFile("sdkimpl").toPath()));
        assertEquals("1.0.0", SharedPrefUtils.getString(app, "sp_magic_version_code"));
        // The magic bundle keeps the bytes installed in setUp.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/bundles/magic.apk")),
                Files.readAllBytes(BundleCore.getInstance().getBundleFile("magic").toPath()));
        // No downloaded .so file is left in the files folder, whether the bundle was installed or
        // rejected.
        assertFalse(new File(app.getFilesDir(), "sdkimpl.so").exists());
        assertFalse(new File(app.getFilesDir(), "magic.so").exists());
    }
}
