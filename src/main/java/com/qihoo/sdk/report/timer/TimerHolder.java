package com.qihoo.sdk.report.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the screen-off broadcast for the timer and runs a BackgroundStopTask off the main thread. */
class TimerHolder extends BroadcastReceiver {
    final ReportTimer timer;

    TimerHolder(ReportTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new BackgroundStopTask(this)).start();
    }
}
