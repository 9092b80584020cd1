/*
 * Performs one upload guarded by a lock file that holds the lock time in milliseconds. A lock
 * younger than 90 seconds skips the run, and an older one is deleted. The task stamps
 * owner.lastUploadTime and sends only when uploads are allowed or this is the first upload. It
 * then clears firstUpload and the lock, and still does so after an error because errors are
 * caught.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.CommonUtils;
import com.qihoo.sdk.report.common.LockFileUtils;
import com.qihoo.sdk.report.common.ReportPrefs;
import com.qihoo.sdk.report.network.NetworkSender;

class UploadTask implements Runnable {
    final ReportTimer owner;

    UploadTask(ReportTimer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // 锁文件中保存加锁时间，防止同时上传
        final String lockfilepath = ReportPrefs.getLockFilePath(owner.appContext);
        if (LockFileUtils.exists(lockfilepath)) {
            String lockTime = LockFileUtils.read(lockfilepath);
            long lock = 0;
            try {
                // An unreadable time leaves lock at 0, so the span is huge and the lock counts as
                // expired. A lock written 30 seconds ago skips this run; one from 120 seconds ago
                // is deleted.
                lock = Long.parseLong(lockTime);
            } catch (Exception e) {
            }
            long span = Math.abs((System.currentTimeMillis() - lock) / 1000);
            if (span <= 90) { // 锁在90秒内有效，跳过本次上传
                CommonUtils.log("Timer", "locked");
                return;
            } else { // 锁已过期，删除锁文件
                CommonUtils.log("Timer", "unlocked");
                LockFileUtils.delete(lockfilepath);
            }
        }
        LockFileUtils.write(lockfilepath, "" + System.currentTimeMillis());
        CommonUtils.log("Timer", "upload");
        owner.lastUploadTime = System.currentTimeMillis();
        try {
            if (CommonUtils.isUploadAllowed(owner.appContext) || owner.firstUpload) {
                NetworkSender.upload();
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
        }
        owner.firstUpload = false;
        LockFileUtils.delete(lockfilepath);
    }
}
