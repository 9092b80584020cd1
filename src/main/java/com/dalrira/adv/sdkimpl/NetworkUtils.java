/*
 * Answers connectivity questions from ConnectivityManager, WifiManager and TelephonyManager, and
 * opens a network settings screen. getNetWorkType combines them: it first checks that any network
 * is connected, then reports Wi-Fi ahead of mobile, mapping the telephony network type to one of
 * the NETWORK_CLASS constants. Most lookups go through getSystemService, which asks the
 * application context, while getCellId and getNetWorkType ask the passed context directly for the
 * telephony service.
 */
package com.dalrira.adv.sdkimpl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

public class NetworkUtils {
    private final static String TAG = "NetworkUtils";
    private final static boolean DEBUG = false;
    public static final int NETWORK_CLASS_WIFI = 1; // wifi network
    public static final int NETWORK_CLASS_2_G = 2; // 2G
    public static final int NETWORK_CLASS_3_G = 3; // 3G
    public static final int NETWORK_CLASS_4_G = 4; // 4G
    /**
     * Returned for a connected non-Wi-Fi network whose telephony type is not listed in
     * getMobileNetWorkClass.
     */
    public static final int NETWORK_CLASS_UNKNOW = 5;
    public static final int NETWORK_CLASS_NO_NETWORK = 0; // no network

    /**
     * To check if network is available.
     *
     * @returns true if network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) NetworkUtils.getSystemService(
                context, Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the answer stays false.
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = (networkInfo != null) && networkInfo.isConnected();
        }
        return result;
    }

    /**
     * Returns the GSM cell id or the CDMA base station id of the current cell. Any other location
     * type, no location, or a SecurityException leaves the result at 0.
     */
    public static int getCellId(Context context) {
        int cid = 0;
        try  {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation l = (GsmCellLocation) cellLocation;
                    cid = l.getCid();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation l = (CdmaCellLocation) cellLocation;
                    cid = l.getBaseStationId();
                }
            }
        } catch (SecurityException exception) {
            Log.e(TAG, "SecurityException");
        }
        return cid;

    }


    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) getSystemService(context, Context.WIFI_SERVICE);
        if (manager != null && manager.isWifiEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts Wi-Fi as available only when its state is neither DISCONNECTED nor UNKNOWN and the
     * network reports itself available. A CONNECTING network can therefore return true here while
     * isWifiConnected returns false.
     */
    public static boolean isWifiAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) NetworkUtils.getSystemService(
                context, Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                final NetworkInfo.State wifiState = networkInfo.getState();
                if (NetworkInfo.State.DISCONNECTED == wifiState || NetworkInfo.State.UNKNOWN == wifiState) {
                    result = false;
                } else {
                    result = networkInfo.isAvailable();
                }
            }
        }
        return result;
    }

    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) NetworkUtils.getSystemService(
                context, Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                result = networkInfo.isConnected();
            }
        }
        return result;
    }

    /**
     * Resolves the service from the application context rather than from the context that was
     * passed in.
     */
    public static Object getSystemService(Context context, String name) {
        context = context.getApplicationContext();
        return context.getSystemService(name);
    }

    /**
     * Opens the data roaming settings when Wi-Fi is switched on and the Wi-Fi settings otherwise.
     * If no activity handles that action it falls back to the general settings screen, and it does
     * nothing when even that cannot be resolved.
     */
    public static void skipToNetworkSetting(Context context){
        final Intent rsIntent = new Intent();
        if (NetworkUtils.isWifiEnabled(context)) {
            rsIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
        } else {
            rsIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
        }
        // Checked first because startActivity throws ActivityNotFoundException when no activity
        // resolves the intent.
        if (isSupportIntent(context, rsIntent)) {
            context.startActivity(rsIntent);
        } else {
            rsIntent.setAction(Settings.ACTION_SETTINGS);
            if(isSupportIntent(context, rsIntent)) {
                context.startActivity(rsIntent);
            }
        }

    }

    /**
     * True when the package manager lists at least one activity that accepts the intent as a
     * default action; a null or empty list gives false.
     */
    private static boolean isSupportIntent(Context context, Intent intent){
        boolean ret = false;
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfos != null && resolveInfos.size() > 0){
            ret = true;
        }
        return ret;
    }

    public static int getNetWorkType(Context context){
        int netWorkType = NETWORK_CLASS_NO_NETWORK;
        ConnectivityManager cm = (ConnectivityManager) NetworkUtils.getSystemService(
                context, Context.CONNECTIVITY_SERVICE);
        boolean isConnect = false;
        if(cm != null){
            // Any one connected network in the list is enough; without one the result stays
            // NETWORK_CLASS_NO_NETWORK.
            final NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            if(networkInfos != null){
                for(NetworkInfo networkInfo : networkInfos){
                    if(networkInfo != null && networkInfo.isConnected()) {
                        isConnect = true;
                    }
                }
            }
        }

        if(isConnect){
            if(cm != null){
                // Wi-Fi wins over mobile: if both are connected, the method returns
                // NETWORK_CLASS_WIFI here.
                final NetworkInfo networkInfo =
                        cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(networkInfo != null && networkInfo.isConnected()){
                    netWorkType = NetworkUtils.NETWORK_CLASS_WIFI;
                    return netWorkType;
                }
            }

            // Reached when some network is connected but Wi-Fi is not; the class then comes only
            // from the telephony network type.
            TelephonyManager telephonyManager   = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int telNetWorkType = telephonyManager.getNetworkType();
            netWorkType =  getMobileNetWorkClass(telNetWorkType);
        }
        return  netWorkType;
    }

    /**
     * Maps telephony network types to classes. For example, NETWORK_TYPE_EDGE gives 2,
     * NETWORK_TYPE_HSPAP gives 3 and NETWORK_TYPE_LTE gives 4, while any unlisted type, including
     * NETWORK_TYPE_UNKNOWN, keeps NETWORK_CLASS_UNKNOW (5).
     */
    private static int  getMobileNetWorkClass(int telNetWorkType){
        int  mobileNetWorkType = NETWORK_CLASS_UNKNOW;
        switch (telNetWorkType){
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                mobileNetWorkType = NETWORK_CLASS_2_G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                mobileNetWorkType = NETWORK_CLASS_3_G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                mobileNetWorkType = NETWORK_CLASS_4_G;
                break;
        }
        return mobileNetWorkType;
    }
}
