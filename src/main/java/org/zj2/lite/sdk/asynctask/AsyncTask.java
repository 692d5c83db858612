/*
 * Handle to one asynchronous task, through which callers start, retry or cancel it and read its
 * id, status and result.
 */
package org.zj2.lite.sdk.asynctask;

import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResult;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 异步任务
 */
public interface AsyncTask {
    String getTaskId();

    /**
     * 启动等待中的任务
     */
    boolean start();

    /**
     * 重新执行已结束的任务
     */
    boolean retry();

    /**
     * 取消等待中的任务
     */
    boolean cancel();

    HandleStatusEnum getStatus();

    AsyncTaskResult getResult();
}
