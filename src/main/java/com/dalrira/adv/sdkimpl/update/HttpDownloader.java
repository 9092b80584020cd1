/*
 * Downloads a URL into app-private storage and hashes the bytes while they stream to disk. The
 * file is kept only if the computed MD5 matches the expected hex string.
 */
package com.dalrira.adv.sdkimpl.update;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class HttpDownloader {

    private static final String TAG = "QikuAdv";

    /**
     * Downloads url into the app's files folder as fileName. True only when the file's MD5 is md5;
     * otherwise no file is left.
     */
    public static boolean downloadFile(Context context, String url, String fileName, String md5) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The digest sees every byte as transferTo copies it to the file, so the file never
            // has to be read a second time.
            try (InputStream in = new DigestInputStream(connection.getInputStream(), digest);
                 OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                in.transferTo(out);
            } finally {
                connection.disconnect();
            }
            // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads
            // with leading zeros, so a hash that starts with byte 0x0a prints as "0a..." and the
            // result always has 32 characters.
            String fileMd5 = String.format("%032x", new BigInteger(1, digest.digest()));
            // Case is ignored, so an upper-case expected MD5 still matches; a null md5 never
            // matches.
            if (fileMd5.equalsIgnoreCase(md5)) {
                return true;
            }
            Log.e(TAG, "MD5 mismatch for " + url + ": " + fileMd5);
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
        }
        // Reached after a mismatch or after any exception, including a failed connection; deleting
        // a file that was never created just returns false.
        new File(context.getFilesDir(), fileName).delete();
        return false;
    }
}
