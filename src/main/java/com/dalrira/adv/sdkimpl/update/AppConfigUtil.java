package com.dalrira.adv.sdkimpl.update;

import android.content.Context;

import com.dalrira.adv.sdkimpl.QikuAdvImpl;
import com.dalrira.adv.sdkimpl.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppConfigUtil {

    /** The config centre's address, set by the host. */
    public static final String SP_CONFIG_CENTER_URL = "sp_config_center_url";

    /**
     * Fetches the config centre's JSON on the calling thread. A null context means the plug-in's
     * application.
     */
    public static AppConfigBean getAppConfSync(Context context) throws IOException, JSONException {
        if (context == null) {
            context = QikuAdvImpl.mApplication;
        }
        URL url = new URL(SharedPrefUtils.getString(context, SP_CONFIG_CENTER_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new AppConfigBean(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } finally {
            connection.disconnect();
        }
    }
}
