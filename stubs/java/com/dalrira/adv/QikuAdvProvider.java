package com.dalrira.adv;

// Stand-in for the host ad SDK's provider of the app's ids; the host app implements it.
public interface QikuAdvProvider {
    String getMagicAppId();

    String getMagicAppKey();

    String getActiveCid();

    String getCid();

    String getSubCid();
}
