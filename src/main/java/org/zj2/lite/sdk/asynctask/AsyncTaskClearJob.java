/*
 * Deletes asynchronous tasks older than 30 days through AsyncTaskManager once a day, at 05:30 on
 * the Spring schedule.
 */
package org.zj2.lite.sdk.asynctask;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.zj2.lite.util.AsyncUtil;

/**
 * 清理定时任务
 */
class AsyncTaskClearJob {
    /**
     * 清理过期时间
     */
    private static final long EXPIRE_DAYS = 30;

    @Autowired
    private AsyncTaskManager asyncTaskManager;

    /**
     * 每天凌晨5点30分清理一次异步任务
     */
    @Scheduled(cron = "0 30 5 * * ?")
    public void clearExpireTask() {
        AsyncUtil.randomStagger();
        // Cutoff in epoch milliseconds: now minus 30 × 86,400,000 = 2,592,000,000 ms.
        long expireTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(EXPIRE_DAYS);
        this.asyncTaskManager.clearExpireTasks(expireTime);
    }

}
