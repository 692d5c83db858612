/*
 * One-method handler that receives the progress-capable context and the task content.
 */
package org.zj2.lite.sdk.asynctask.handler;

/**
 * 单个作业的异步任务处理器
 */
public interface AsyncTaskSingleHandler<T> extends AsyncTaskHandler {
    void handle(AsyncTaskSingleContext<T> context, T taskContent) throws Throwable;
}
