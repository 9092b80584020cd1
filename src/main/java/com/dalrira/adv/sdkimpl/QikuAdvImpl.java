/*
 * Implements IQikuAdv by forwarding ad requests, impressions, clicks, opens and image loads to the
 * AdvAdapter singleton, and by logging begin-request, show and click events through QHStatAgent
 * with one shared map of app, plugin and device fields. init must run first. It stores the
 * Application, builds the fixed report fields, seeds the stored plugin versions and starts a
 * background plugin update check when TimeUtils says one is due. It also creates the work thread
 * that show and click reports are posted to. A plugin update fetches a remote config, downloads
 * newer magic and sdkimpl archives and installs them through BundleCore.
 */
package com.dalrira.adv.sdkimpl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;

import com.qihoo.sdk.report.QHStatAgent;
import com.dalrira.adv.AdvAdapter;
import com.dalrira.adv.IQikuAdv;
import com.dalrira.adv.InitCompletionCallback;
import com.dalrira.adv.QikuAdvProvider;
import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;
import com.dalrira.adv.sdkimpl.update.AppConfigBean;
import com.dalrira.adv.sdkimpl.update.AppConfigUtil;
import com.dalrira.adv.sdkimpl.update.HttpDownloader;

import ctrip.android.bundle.framework.BundleCore;
import ctrip.android.bundle.framework.BundleException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class QikuAdvImpl implements IQikuAdv {
	
	private static String TAG = "QikuAdv";
	
	private static String MAGIC_SO_FILE_NAME = "magic.so";
	private static String SDKIMPL_SO_FILE_NAME = "sdkimpl.so";
	
	/**
	 * Set by init. getCurrentVersion, updatePlugin and the report builder all read it, so none of
	 * them works before init.
	 */
	public static Application mApplication= null;
	    
	/**
	 * Fixed per-provider fields, filled once by setProviderReport and copied into reportData at
	 * the start of every event.
	 */
	private HashMap<String, Object> providerReport = new HashMap<String, Object>();
    /**
     * Event payload rebuilt for each event and passed to QHStatAgent.onEvent. Callers lock on it
     * because begin-request events fill it on the caller's thread while show and click events fill
     * it on the work thread.
     */
    private HashMap<String, Object> reportData = new HashMap<String, Object>();
    
    /**
     * Created only in init, so reportAdvShow and reportAdvClick need init to have run before they
     * post to workHandler.
     */
    private HandlerThread workThread;
	private Handler workHandler;
	
    public void init(Application app, QikuAdvProvider advProvider, InitCompletionCallback callback) {
        Log.d(TAG, "QikuAdvImpl init");
        // Must be set before setProviderReport, whose getCurrentVersion calls read preferences and
        // the package manager through it.
        mApplication = app;
        setProviderReport(advProvider);
        AdvAdapter.getInstance().init(app, advProvider);
        
        // setProviderReport just above already seeded both keys, so these calls return the stored
        // values.
        getCurrentVersion("magic", "sp_magic_version_code");
        getCurrentVersion("sdkimpl", "sp_sdkimpl_version_code");
        // The update check runs only when no stored day parses or the last recorded day is seven
        // or more days back. It runs on its own thread, not the work thread.
        if(TimeUtils.checkTime(mApplication)){
            checkPluginUpdate();
        }
        
        QHStatAgent.init(app.getBaseContext());
        // Background-priority thread; its handler runs show and click reporting one task at a
        // time, off the caller's thread.
        workThread = new HandlerThread("work", Process.THREAD_PRIORITY_BACKGROUND);
		workThread.start();
		
		workHandler = new Handler(workThread.getLooper());
        if( callback != null) {
            callback.onInitComplete();
        }
    }
    
    /**
     * Builds the payload with SID, PID and MID blank, then overwrites MID with the numeric id of
     * the requested ad type.
     */
    private void beginRequestReportData(int mid) {
        updateProviderReportData(null);
        reportData.put("MID", mid);
    }
    
    /**
     * Refills reportData in place from providerReport plus ad and device fields, so callers must
     * hold the reportData lock. Only the first AdvData in the list supplies SID, PID and MID; a
     * null or empty list blanks all three.
     */
    private void updateProviderReportData(List<AdvData> advDatas) {
        reportData.clear();
        reportData.putAll(providerReport);
        if(advDatas != null && advDatas.size() > 0) {
            reportData.put("SID", advDatas.get(0).sid);
            reportData.put("PID", advDatas.get(0).pid);
            reportData.put("MID", advDatas.get(0).mid);
        } else {
            reportData.put("SID", "");
            reportData.put("PID", "");
            reportData.put("MID", "");
        }
        
        // The map now holds only providerReport's keys, and none of them match the keys checked
        // below, so each of these fields is recomputed on every event.
        if(reportData.get("MagicPluginVersion") == null) {
            reportData.put("MagicPluginVersion", SharedPrefUtils.getString(mApplication.getBaseContext(), "sp_magic_version_code"));
        }
        if(reportData.get("SdkImplPluginVersion") == null) {
            reportData.put("SdkImplPluginVersion", SharedPrefUtils.getString(mApplication.getBaseContext(), "sp_sdkimpl_version_code"));
        }
        reportData.put("WifiState", NetworkUtils.getNetWorkType(mApplication.getBaseContext()));
        
        if(reportData.get("gp") == null) {
        	String s = "no";
        	if(PackageUtils.isPackageInstalled(mApplication.getBaseContext(), "com.android.vending")){
        		s = "yes";
        	} 
        	reportData.put("gp", s);
        }
        
        if(reportData.get("fb") == null) {
        	String s = "no";
        	if(PackageUtils.isFaceBookEnable(mApplication.getBaseContext())){
        		s = "yes";
        	} 
        	reportData.put("fb", s);
        }
        
        // Same network type value as WifiState, sent under a second key.
        reportData.put("net", NetworkUtils.getNetWorkType(mApplication.getBaseContext()));
        if(reportData.get("op") == null){
        	// The single-argument URLEncoder.encode uses the platform default charset.
        	reportData.put("op", URLEncoder.encode(DeviceInfo.getSimOperator(mApplication.getBaseContext())));
        }
        
        if(reportData.get("BuildSdkVERSION") == null){
        	reportData.put("BuildSdkVERSION", Build.VERSION.SDK_INT);
        }
        
        if(reportData.get("SimCountry") == null) {
        	reportData.put("SimCountry", DeviceInfo.getCountry(mApplication.getBaseContext()));
        }
        
        // The advertising id is fetched from AdvAdapter on every event, not cached here.
        reportData.put("GpAdid", getGpAdid());
    }
    
    private String getGpAdid(){
		return AdvAdapter.getInstance().getGpAdid();
	}
    
    @Override
    public void beginRequestAdvGroup(AdvType advType) {
        // A null type is ignored: no adapter request and no event.
        if(advType != null) {
            AdvAdapter.getInstance().beginRequestAdvGroup(advType);
            // The lock is held across filling and sending, so a show or click task on the work
            // thread cannot rewrite the map in between.
            synchronized (reportData) {
                beginRequestReportData(advType.getMid());
                QHStatAgent.onEvent(mApplication.getBaseContext(), QHStatAgentConfig.beginRequest, reportData);
            }
        }
    }

    @Override
    public void reportAdvShow(final Context context, final ArrayList<AdvData> advDatas) {
        // Null or empty lists are dropped. Otherwise the adapter report and the stat event both
        // run later on the work thread, so this returns at once. The runnable captures the
        // caller's list reference, so the list should not change before the task runs.
        if(advDatas != null && advDatas.size() > 0) {
        	workHandler.post(new Runnable() {
				
				@Override
				public void run() {
					AdvAdapter.getInstance().reportAdvShow(context, advDatas);
		            synchronized (reportData) {
		                updateProviderReportData(advDatas);
		                QHStatAgent.onEvent(mApplication.getBaseContext(), QHStatAgentConfig.reportAdvShow, reportData);
		            }
				}
			});
        }
    }

    @Override
    public void reportAdvClick(final Context context, final List<AdvData> advDatas) {
        // Same flow as reportAdvShow on the same work thread, so shows and clicks are reported in
        // the order they were posted.
        if(advDatas != null && advDatas.size() > 0) {
        	workHandler.post(new Runnable() {
				
				@Override
				public void run() {
					AdvAdapter.getInstance().reportAdvClick(context, advDatas);
		            synchronized (reportData) {
		                updateProviderReportData(advDatas);
		                QHStatAgent.onEvent(mApplication.getBaseContext(), QHStatAgentConfig.reportAdvClick, reportData);
		            }
				}
			});
        }
    }

    @Override
    public void openAdv(AdvData advData) {
        // Null ad data is ignored.
        if(advData != null) {
            AdvAdapter.getInstance().openAdv(advData);
        }
    }
    
    @Override
    public String getEnhancedNetworkApkpath(){
    	return AdvAdapter.getInstance().getEnhancedNetworkApkpath();
    }
    
    @Override
    public String getEnhancedNetworkPackage() {
    	return AdvAdapter.getInstance().getEnhancedNetworkPackage();
    }

    @Override
    public void loadImage(String requestUrl, ImageView imageView, int defaultImageDrawable) {
        // The call is silently dropped unless the URL and view are non-null and the fallback
        // drawable id is positive.
        if(requestUrl != null && defaultImageDrawable > 0 && imageView != null) {
            AdvAdapter.getInstance().loadImage(requestUrl, imageView, defaultImageDrawable);
        }
    }

    @Override
    public void getAdvData(AdvType advType, List<AdvData> advDatas) {
        // Forwards only when the type is non-null and the list has at least one entry.
        if(advType != null && advDatas != null && advDatas.size() > 0) {
            AdvAdapter.getInstance().getAdvData(advType, advDatas);
        }
    }
    
    /**
     * Reads the provider's ids once, at init. The two plugin versions are the values stored at
     * that moment, so a later plugin update does not change these entries. The per-event
     * MagicPluginVersion and SdkImplPluginVersion fields are read fresh from preferences instead.
     */
    private void setProviderReport(QikuAdvProvider advProvider){
        providerReport.put("AppId", advProvider.getMagicAppId());
        providerReport.put("AppKey", advProvider.getMagicAppKey());
        providerReport.put("ActiveCid", advProvider.getActiveCid());
        providerReport.put("Cid", advProvider.getCid());
        providerReport.put("SubCid", advProvider.getSubCid());
        providerReport.put("SdkVersion", "1.0.8.a.2016-06-12-14-20-44");
        providerReport.put("SdkImplVersion", getCurrentVersion("sdkimpl", "sp_sdkimpl_version_code"));
        providerReport.put("magicVersion", getCurrentVersion("magic", "sp_magic_version_code"));
    }

    /**
     * get lastest magic.so and sdkimpl.so and update them
     */
    private void checkPluginUpdate(){
        // A new plain thread keeps the network fetch and downloads from blocking init.
        Thread checkThread = new Thread(checkUpdateRunnable);
        checkThread.start();
    }
    
    /**
     * Fetches the config synchronously, then updates magic from the download URL, version and MD5
     * fields, and sdkimpl from the sdkimpl fields. A null URL skips that plugin. Any exception
     * ends the check with a log entry and leaves the stored versions and update day unchanged.
     */
    private Runnable checkUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                AppConfigBean acf = AppConfigUtil.getAppConfSync(null);
                if(acf != null){
                    if(acf.getDownloadUrl() != null) {
                        updatePlugin("magic", MAGIC_SO_FILE_NAME, acf.getDownloadUrl(), "sp_magic_version_code", acf.getVersionCode(), acf.getMagicSdkMD5());
                       
                    }
                    if(acf.getSdkImplUrl() != null){
                        updatePlugin("sdkimpl", SDKIMPL_SO_FILE_NAME, acf.getSdkImplUrl(), "sp_sdkimpl_version_code",  acf.getSdkImplVersionCode(), acf.getSdkImplMD5());
                    }
                }
            }catch(Exception e){
                Log.e(TAG, "No ConfigCenter, open alarm" + e.getStackTrace());
            }
        }
    };
    
    /**
     * Returns the version stored under saveName. When that is empty, it reads the bundle archive
     * for pluginName through the package manager, stores the archive's versionName (not its
     * versionCode) under saveName and returns it, so later calls skip the archive.
     */
    private String getCurrentVersion(String pluginName, String saveName) {
    	String versionCode = SharedPrefUtils.getString(mApplication.getBaseContext(), saveName);
    	if(versionCode.equals("")) {
    		PackageManager pm = mApplication.getPackageManager();
            File zipLoc = BundleCore.getInstance().getBundleFile(pluginName);
            String fullPath = zipLoc.getAbsolutePath();
            PackageInfo info = pm.getPackageArchiveInfo(fullPath, 0);
            Log.d(TAG, "no local stored version, get from manifest: " + pluginName + " VersionCode : " + info.versionCode + ", VersionName : " + info.versionName);
            SharedPrefUtils.putString(mApplication.getBaseContext(), saveName, info.versionName);
            versionCode = info.versionName;
    	}
        return versionCode;
    }
    
    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compareVersion(String a, String b) {
        // Example: "1.0.10" against "1.0.9". The parts 1 and 0 tie, then 10 beats 9 numerically,
        // so the result is positive, where plain string comparison would rank "10" below "9".
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // If either part is not all digits, both fall back to String.compareTo. For example,
            // "2a" against "10" is positive because '2' > '1'. Callers use only the sign.
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
    
    /**
     * Runs on the check thread. Nothing happens unless the new version ranks above the stored one
     * and the URL is set. HttpDownloader.downloadFile must also return true, given the MD5, before
     * the file is opened.
     */
    private void updatePlugin(String pluginName, String pluginFileName,  String url, String saveName, String newVersionCode, String MD5) {
        String oldVersionCode = SharedPrefUtils.getString(mApplication.getBaseContext(), saveName);
        Log.d(TAG, "update plugin: " + pluginName + " oldversion: " + oldVersionCode + " newversion: " + newVersionCode);
        if((compareVersion(newVersionCode, oldVersionCode) > 0) && (url != null)) {
            if(HttpDownloader.downloadFile(mApplication.getBaseContext(), url, pluginFileName, MD5)){
                FileInputStream fis = null;
                try {
                    // openFileInput reads from getFilesDir(), the same directory the finally block
                    // deletes from.
                    fis = mApplication.getBaseContext().openFileInput(pluginFileName);
                    BundleCore.getInstance().updateBundle(pluginName, fis);
                    Log.d(TAG, "BundleCore update success " + pluginName + " " + newVersionCode);
                    // The version and update day are stored only after updateBundle returns. A
                    // failed install therefore keeps the old stored version and is retried on the
                    // next due check.
                    SharedPrefUtils.putString(mApplication.getBaseContext(), saveName, newVersionCode);      
                    // The day is saved as yyyy-MM-dd, the format TimeUtils.checkTime parses.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date curDate = new Date(System.currentTimeMillis());
                    SharedPrefUtils.putString(mApplication.getBaseContext(), "sp_last_update_time_adv", formatter.format(curDate));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (BundleException e) {
                    e.printStackTrace();
                } finally {
                    if(fis!=null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }   
                    }
                    // The downloaded file is removed whether or not the install succeeded.
                    File deleteFile = new File(mApplication.getFilesDir(), pluginFileName);
                    if(deleteFile.exists()) {
                    	deleteFile.delete();
                    }
                }
            }
        }
    }
}
