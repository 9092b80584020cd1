package com.qihoo.sdk.report.store;

import android.content.Context;

/** Holds the one ReportStorage of the process, made on the first init. */
public class StoreProvider {
    private static ReportStorage storage;

    public static synchronized void init(Context context) {
        if (storage == null) {
            storage = new ReportStorage(context.getApplicationContext());
        }
    }

    public static ReportStorage getStorage() {
        return storage;
    }
}
