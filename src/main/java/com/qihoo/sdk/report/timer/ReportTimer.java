/*
 * Runs one periodic upload timer per process: start schedules TimerTickTask at a fixed rate.
 * onTimerFired re-reads the upload interval, reloads configuration, calls tick to submit an
 * UploadTask when records wait, and stops after tickThreshold ticks. Scheduling and uploading use
 * two separate single-thread executors, both shut down by stop and recreated on demand.
 * lastUploadTime and firstUpload are shared with UploadTask, which sets them.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.BroadcastRegistry;
import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.common.ReportPrefs;
import com.qihoo.sdk.report.config.ConfigLoader;
import com.qihoo.sdk.report.store.ReportStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ReportTimer {
    public interface TickListener {
        void onStopped();
    }

    private ScheduledFuture timerFuture;
    private Future uploadFuture;
    private ScheduledExecutorService timerExecutor;
    private ExecutorService uploadExecutor;
    /**
     * 预设的上报间隔，单位(秒)
     */
    private long reportInterval;
    /**
     * 启动延迟阈值限制，以秒为单位
     */
    private long maxFirstDelay = 30;
    /**
     * tick次数上限，达到后停止定时器
     */
    private long tickThreshold = 0;
    private long tickCount = 0;
    /**
     * Starts true so that the first start call proceeds; start acts only while it is true.
     */
    private boolean stopped = true;
    private static ReportTimer instance;
    boolean firstUpload = true;
    final Context appContext ;
    long lastUploadTime;
    private TickListener listener;

    /**
     * Registers a broadcast holder for this timer and replaces the default maxFirstDelay of 30
     * with the stored value.
     */
    private ReportTimer(Context context) {
        appContext = context.getApplicationContext();
        BroadcastRegistry.register(appContext, new TimerHolder(this));
        maxFirstDelay = ReportPrefs.getMaxFirstDelay(context);
    }

    public void setTickListener(TickListener listener) {
        this.listener = listener;
    }

    public static synchronized ReportTimer getInstance(Context context) {
        if (instance == null) {
            instance = new ReportTimer(context);
        }
        return instance;
    }

    /**
     * 重置tick计数
     */
    public void resetTickCount() {
        tickCount = 0;
    }

    /**
     * 设置最新上报间隔时间
     *
     * @param interval 0表示停止上报，大于0设定为上报间隔时间，以秒为单位
     */
    private void setReportInterval(long interval) {
        // The running schedule is cancelled before the new interval applies. cancel(false) lets a
        // tick already in progress finish. An interval of 0 or less stops the timer instead of
        // rescheduling, so that a later start() runs again.
        CommonUtils.log("Timer", "上报间隔已由" + this.reportInterval + "变更为：" + interval + "秒");
        this.reportInterval = interval;
        if (null != timerFuture && !timerFuture.isCancelled()) {
            timerFuture.cancel(false);
        }
        if (interval > 0) {
            scheduleTimer(interval);
        } else {
            stop();
        }
    }

    /**
     * 开始上传定时器
     *
     * @param ticks tick次数上限，达到后停止定时器
     */
    public synchronized void start(long ticks) {
        // A start call while the timer is already running is ignored, so the tick limit does not
        // change until stop has run.
        if (stopped) {
            stopped = false;
            tickCount = 0;
            tickThreshold = ticks;
            // stop shuts this executor down, and a shut-down executor rejects new tasks, so a
            // fresh one is built on restart.
            if (timerExecutor == null || timerExecutor.isShutdown()) {
                timerExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            long interval = CommonUtils.getUploadInterval(appContext, QHStatAgent.DataUploadLevel.L5);
            setReportInterval(interval);
        }
    }

    /**
     * 停止上传定时器
     */
    public synchronized void stop() {
        if (null != this.timerFuture && !timerFuture.isCancelled()) {
            // cancel(true) may interrupt a tick that is already running.
            timerFuture.cancel(true);
        }
        if (null != timerExecutor) {
            timerExecutor.shutdown();
        }

        if (null != uploadExecutor) {
            uploadExecutor.shutdown();
        }

        // The listener hears only the change from running to stopped; repeated stop calls do not
        // notify it again.
        if (null != listener && !stopped) {
            listener.onStopped();
        }
        stopped = true;
        CommonUtils.log("Timer", "stoped");
    }

    /**
     * 定时器，循环启动
     *
     * @param duration 上报间隔
     */
    private void scheduleTimer(long duration) {
        // Seconds since the last upload. While lastUploadTime is still 0 this is very large, so
        // the first tick fires at once.
        long span = Math.abs(System.currentTimeMillis() - lastUploadTime) / 1000;

        // Example: an interval of 60 and a last upload 20 seconds ago give a first delay of 40,
        // while a last upload 100 seconds ago gives 0. A first delay above maxFirstDelay, such as
        // 40 against 30, stops the timer instead of waiting.
        final long firstTime = duration > span
                ? duration - span
                : 0L;
        CommonUtils.log("Timer", "ConnectionTimer interval:" + duration + ",FirstTime:"
                + firstTime + ",span:" + span + ",last:" + lastUploadTime);
        if (firstTime > maxFirstDelay) {
            stop();
        } else {
            this.timerFuture = this.timerExecutor.scheduleAtFixedRate(
                    new TimerTickTask(this),// 定时器调用的任务
                    firstTime,// 初始化延时时间(s)
                    duration,// 设置定时调用的时间间隔(s)
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Recreates the upload executor after stop has shut it down, so uploads can resume after the
     * next start.
     */
    void ensureUploadExecutor() {
        if (null == uploadExecutor || uploadExecutor.isShutdown()) {
            uploadExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public void tick() {
        // The count rises on every tick. An UploadTask is submitted only while records wait, and at
        // most one is queued at a time: only when there is no earlier future or it has finished.
        tickCount++;
        if (ReportStore.hasPendingData(appContext)
                && (uploadFuture == null || uploadFuture.isDone())) {
            ensureUploadExecutor();
            uploadFuture = uploadExecutor.submit(new UploadTask(this));
        }
    }

    void onTimerFired() {
        try {
            long netInterval = CommonUtils.getUploadInterval(appContext, QHStatAgent.DataUploadLevel.L5);
            CommonUtils.log("Timer", "当前网络上报间隔为:" + reportInterval + ",应为:" + netInterval);
            // A changed interval cancels and reschedules the timer from inside its own tick. An
            // interval of 0 stops the timer, and the tick below still runs.
            if (netInterval != reportInterval) {
                setReportInterval(netInterval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 加载SDK配置
            ConfigLoader.load(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonUtils.log("Timer", "tick");
        tick();

        // 超过一定数量停止Timer
        if (tickCount >= tickThreshold) {
            // With start(3) the third firing stops the timer; a threshold of 0 or less stops it on
            // the first firing.
            stop();
        }
    }

}
