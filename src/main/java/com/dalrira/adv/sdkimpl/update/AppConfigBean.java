package com.dalrira.adv.sdkimpl.update;

import org.json.JSONObject;

/**
 * The config centre's answer: where the newest magic and sdkimpl bundles are, their versions and
 * MD5s. A key that the JSON lacks reads as null.
 */
public class AppConfigBean {
    private final JSONObject json;

    public AppConfigBean(JSONObject json) {
        this.json = json;
    }

    public String getDownloadUrl() {
        return json.optString("downloadUrl", null);
    }

    public String getVersionCode() {
        return json.optString("versionCode", null);
    }

    public String getMagicSdkMD5() {
        return json.optString("magicSdkMD5", null);
    }

    public String getSdkImplUrl() {
        return json.optString("sdkImplUrl", null);
    }

    public String getSdkImplVersionCode() {
        return json.optString("sdkImplVersionCode", null);
    }

    public String getSdkImplMD5() {
        return json.optString("sdkImplMD5", null);
    }
}
