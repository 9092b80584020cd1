package com.dalrira.adv;

// Stand-in for the host ad SDK's bridge to the ad network, an ad service that is not rebuilt here.
// It serves no ads: each call is logged under the tag "AdvAdapter", loadImage shows the default
// drawable, and there is no enhanced network package nor Google advertising id.

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;

import java.util.List;

public class AdvAdapter {
    private static final String TAG = "AdvAdapter";
    private static final AdvAdapter instance = new AdvAdapter();

    public static AdvAdapter getInstance() {
        return instance;
    }

    public void init(Application app, QikuAdvProvider advProvider) {
        Log.d(TAG, "init " + advProvider.getMagicAppId());
    }

    public void beginRequestAdvGroup(AdvType advType) {
        Log.d(TAG, "beginRequestAdvGroup " + advType.getMid());
    }

    public void reportAdvShow(Context context, List<AdvData> advDatas) {
        Log.d(TAG, "reportAdvShow " + advDatas.size());
    }

    public void reportAdvClick(Context context, List<AdvData> advDatas) {
        Log.d(TAG, "reportAdvClick " + advDatas.size());
    }

    public void openAdv(AdvData advData) {
        Log.d(TAG, "openAdv " + advData.sid);
    }

    public void getAdvData(AdvType advType, List<AdvData> advDatas) {
        Log.d(TAG, "getAdvData " + advType.getMid());
    }

    public void loadImage(String requestUrl, ImageView imageView, int defaultImageDrawable) {
        Log.d(TAG, "loadImage " + requestUrl);
        imageView.setImageResource(defaultImageDrawable);
    }

    public String getEnhancedNetworkApkpath() {
        return null;
    }

    public String getEnhancedNetworkPackage() {
        return null;
    }

    public String getGpAdid() {
        return "";
    }
}
