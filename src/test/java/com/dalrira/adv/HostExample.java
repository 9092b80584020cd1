/*
 * Runs the host's side end to end under Robolectric against a running server. It installs the
 * bundles from stubs/bundles, points the config centre and the report server at that server, fakes
 * a connected Wi-Fi network, then initialises the plug-in and makes each ad call once. It then
 * waits until the sdkimpl version reads 1.0.9 and no report data is pending, sends a screen-off
 * broadcast, and prints the version of each installed bundle.
 */
package com.dalrira.adv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;
import com.dalrira.adv.sdkimpl.QikuAdvImpl;
import com.dalrira.adv.sdkimpl.SharedPrefUtils;
import com.dalrira.adv.sdkimpl.update.AppConfigUtil;
import com.qihoo.sdk.report.LocalServer;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.SettingsUtils;
import com.qihoo.sdk.report.store.ReportStore;

import ctrip.android.bundle.framework.BundleCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The host's part, against the stub server (java stubs/server/StubServer.java):
 * mvn -B test -Dtest=HostExample [-Dserver=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Android log output goes to standard output, so the plug-in's log lines appear in the
        // run.
        ShadowLog.stream = System.out;
        // Turns on the debug lines written through CommonUtils.log.
        QHStatAgent.setLoggingEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        // -Dserver overrides the default local address.
        String server = System.getProperty("server", "http://127.0.0.1:8080");

        // The bundles are installed before init, so the plug-in starts from the versions packed in
        // stubs/bundles.
        BundleCore.getInstance().init(app);
        for (String bundle : new String[]{"magic", "sdkimpl"}) {
            try (FileInputStream in = new FileInputStream("stubs/bundles/" + bundle + ".apk")) {
                BundleCore.getInstance().updateBundle(bundle, in);
            }
        }
        // The config-centre key holds the full JSON address, while the report server is only a
        // base to which ConfigLoader and NetworkSender append their paths.
        SharedPrefUtils.putString(app, AppConfigUtil.SP_CONFIG_CENTER_URL, server + "/app_config.json");
        SettingsUtils.putString(app, SettingsUtils.REPORT_SERVER, server);
        // Without a connected active network, CommonUtils.isUploadAllowed returns false; TYPE_WIFI
        // also selects the Wi-Fi upload interval.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        QikuAdvImpl adv = new QikuAdvImpl();
        adv.init(app, new QikuAdvProvider() {
            public String getMagicAppId() { return "example-app"; }
            public String getMagicAppKey() { return "example-key"; }
            public String getActiveCid() { return "active-cid"; }
            public String getCid() { return "cid"; }
            public String getSubCid() { return "sub-cid"; }
        }, () -> System.out.println("host: init complete"));

        ArrayList<AdvData> ads = new ArrayList<>();
        // Two ads with mids 1 and 2, so the show and click reports have a list to work on.
        for (int i = 1; i <= 2; i++) {
            AdvData ad = new AdvData();
            ad.sid = "sid-" + i;
            ad.pid = "pid-" + i;
            ad.mid = i;
            ads.add(ad);
        }
        AdvType type = new AdvType(1);
        adv.beginRequestAdvGroup(type);
        adv.reportAdvShow(app, ads);
        adv.reportAdvClick(app, ads);
        adv.openAdv(ads.get(0));
        adv.getAdvData(type, ads);
        adv.loadImage(server + "/ad.png", new ImageView(app), android.R.drawable.ic_menu_gallery);

        System.out.println("host: waiting for the plug-in update and the uploads");
        // Both conditions must hold: the update has stored sdkimpl 1.0.9, and every stored event
        // has been taken for upload.
        LocalServer.waitFor(90, () -> SharedPrefUtils.getString(app, "sp_sdkimpl_version_code").equals("1.0.9")
                && !ReportStore.hasPendingData(app));
        Thread.sleep(2000);
        // sendBroadcast is delivered on the main looper, so idle() runs the receivers, and the
        // sleep gives any thread they start time to finish.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);

        for (String bundle : new String[]{"magic", "sdkimpl"}) {
            // a copy under a new name, since the package manager keeps what it read from a path
            File copy = new File(app.getCacheDir(), bundle + "-now.apk");
            // Files.copy fails if the copy already exists, so each bundle gets its own new name.
            Files.copy(BundleCore.getInstance().getBundleFile(bundle).toPath(), copy.toPath());
            // versionName is read from the copied archive, so it reflects the bundle now
            // installed.
            System.out.println("host: bundle " + bundle + " is version "
                    + app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0).versionName);
        }
    }
}
