/*
 * Reads screen metrics, locale and SIM details through static helpers that each take a Context,
 * and caches one device-capability decision in a static field. The metric getters fall back to 1
 * for density and 0 for sizes when the lookup throws. The telephony getters go through
 * getSystemService, which asks the application context.
 */
package com.dalrira.adv.sdkimpl;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final boolean DEBUG = false;

    /**
     * Cache for noAdData: 0 means not yet decided, 1 means the answer is true, 2 means it is
     * false.
     */
    private static int noAdData = 0;

    public static float getDensity(Context context){
        float density = 1f;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception ignore) {
        }
        return density;
    }

    public static int getWidth(Context context){
        int width = 0;
        try {
            width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        } catch (Exception ignore) {
        }
        return width;
    }

    public static int getHeight(Context context){
        int height = 0;
        try {
            height = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        } catch (Exception ignore) {
        }
        return height;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Prefers the SIM country code and falls back to the default locale's country. It upper-cases
     * with Locale.US so the result does not change with the device language.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();

        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }

        if (TextUtils.isEmpty(country)) {
            country = "";
        }
        return country.toUpperCase(Locale.US);
    }

    public static String getLanguage() {
        String language = "";
        Locale locale = Locale.getDefault();
        if (null != locale) {
            language = locale.getLanguage();
        } else {
            language = Locale.US.getLanguage();
        }
        return language;
    }

    public static String getSimOperator(Context context) {
        String operator = "";
        TelephonyManager tm = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
        operator = tm.getSimOperator();

        if (TextUtils.isEmpty(operator)) {
            operator = "";
        }
        return operator;
    }

    /**
     * Decides once per process. A density of 1 or less, or API level 10 or lower, gives true;
     * anything else gives false. Later calls only read the cached state, so a density of 2.0 on a
     * newer device stores 2 and returns false from then on.
     */
    public static boolean noAdData(Context context) {

        boolean result = true;

        if (noAdData == 0) {
            if (getDensity(context) <= 1f) {
                result = true;
                noAdData = 1;
            } else {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    result = true;
                    noAdData = 1;
                } else {
                    result = false;
                    noAdData = 2;
                }
            }
        }
        else if(noAdData != 1) {
            result = false;
        }

        return result;

    }


    public static Object getSystemService(Context context, String name) {
        context = context.getApplicationContext();
        return context.getSystemService(name);
    }
}
