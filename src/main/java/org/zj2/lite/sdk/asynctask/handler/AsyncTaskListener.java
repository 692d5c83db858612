/*
 * Callbacks for a job's start, for each progress report with its four counters, and for its final
 * status.
 */
package org.zj2.lite.sdk.asynctask.handler;

import org.zj2.lite.sdk.asynctask.AsyncTaskJob;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 异步任务监听器
 */
public interface AsyncTaskListener {
    void onStart(AsyncTaskJob job);

    void onProcess(AsyncTaskJob job, int totalProcess, int currentProcess, int successCount, int failureCount);

    void onCompleted(AsyncTaskJob job, HandleStatusEnum status);
}
