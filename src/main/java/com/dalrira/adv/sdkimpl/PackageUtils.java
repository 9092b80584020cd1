/*
 * Tests whether packages are installed and whether accounts of fixed types exist on the device,
 * and combines these checks into two yes-or-no answers. Every lookup catches its own exceptions
 * and reports false on failure.
 */
package com.dalrira.adv.sdkimpl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;

public class PackageUtils {

    private static final String TAG = "PackageUtils";
    private static final boolean DEBUG = false;

//    判断包信息
    public static boolean isPackageInstalled(final Context context, final String packageName) {

        boolean result                =false;

        try{

            // getPackageInfo throws when the package is absent, which is caught and gives false. A
            // listed package also needs its public source file to exist on disk.
            final PackageInfo pkginfo = context.getPackageManager().getPackageInfo(packageName, 0);
            ApplicationInfo appinfo = pkginfo.applicationInfo;
            final File packageFile = new File(appinfo.publicSourceDir);
            result= packageFile.exists();

         } catch(final Exception e) {
        }

        return result;

    }

//    判断用户是否登录account
    public static boolean isGoogleEnable(Context context) {
        // Both the fixed package and at least one account of the fixed type must be present.
        return isPackageInstalled(context, "com.android.vending") && hasGoogleAccount(context);
    }

    public static boolean hasGoogleAccount(Context c) {
        boolean result=false;
        try {
            Account[] accounts = AccountManager.get(c).getAccountsByType("com.google");
            if(null != accounts && accounts.length > 0) {
                result = true;
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public static boolean isFaceBookEnable(Context context) {
        // The API-level check runs first and short-circuits the package and account lookups on API
        // level 10 or lower.
        return PackageUtils.isFacebookSdkSupport() && isPackageInstalled(context, "com.facebook.katana") && hasFacebookAccount(context);
    }

    public static boolean isFacebookSdkSupport() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasFacebookAccount(Context c) {
        boolean result=false;
        try {
            Account[] accounts = AccountManager.get(c).getAccountsByType("com.facebook.auth.login");
            if(null != accounts && accounts.length > 0) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }
}
