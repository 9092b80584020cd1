/*
 * Stops the owner's timer about one second after running when the stored enableBackgroundUpload
 * setting is 0 or absent. Any other value leaves the timer running, and failures are ignored.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.SettingsUtils;

class BackgroundStopTask implements Runnable {
    final TimerHolder owner;

    BackgroundStopTask(TimerHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            long enableBackgroundUpload = SettingsUtils.getLong(owner.timer.appContext, "enableBackgroundUpload", 0);
            if (0 == enableBackgroundUpload) { // 不允许后台上传
                Thread.sleep(1000);
                owner.timer.stop();
            }
        } catch (Exception e) {
        }
    }
}
