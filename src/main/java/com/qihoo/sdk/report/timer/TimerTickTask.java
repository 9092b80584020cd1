/*
 * Runnable that forwards each run to its owning ReportTimer's onTimerFired.
 */
package com.qihoo.sdk.report.timer;

class TimerTickTask implements Runnable {
    final ReportTimer owner;

    TimerTickTask(ReportTimer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onTimerFired();
    }
}
