/*
 * Declares nine abstract calls; reportAdvShow takes an ArrayList while reportAdvClick takes any
 * List.
 */
package com.dalrira.adv;

// Stand-in for the host ad SDK's plug-in interface, through which the host calls QikuAdvImpl.

import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import com.dalrira.adv.help.AdvType;
import com.dalrira.adv.help.entity.AdvData;

import java.util.ArrayList;
import java.util.List;

public interface IQikuAdv {
    void init(Application app, QikuAdvProvider advProvider, InitCompletionCallback callback);

    void beginRequestAdvGroup(AdvType advType);

    void reportAdvShow(Context context, ArrayList<AdvData> advDatas);

    void reportAdvClick(Context context, List<AdvData> advDatas);

    void openAdv(AdvData advData);

    String getEnhancedNetworkApkpath();

    String getEnhancedNetworkPackage();

    void loadImage(String requestUrl, ImageView imageView, int defaultImageDrawable);

    void getAdvData(AdvType advType, List<AdvData> advDatas);
}
