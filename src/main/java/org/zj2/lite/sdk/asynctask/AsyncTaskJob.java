/*
 * Read view of one run of a task: identity, start time, content and progress counters; as a
 * Runnable it also executes that run.
 */
package org.zj2.lite.sdk.asynctask;

import java.time.LocalDateTime;

/**
 * 异步任务的一次作业
 */
public interface AsyncTaskJob extends Runnable {
    String getTaskId();

    String getTaskDomainCode();

    String getTaskJobId();

    LocalDateTime getJobStartTime();

    Object getTaskContent();

    int getTotalProcess();

    int getCurrentProcess();

    int getSuccessCount();

    int getFailureCount();
}
