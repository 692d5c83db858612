/*
 * Adds progress reporting to the handler context: a remark alone, or a current count with a
 * remark, plus access to the total.
 */
package org.zj2.lite.sdk.asynctask.handler;

/**
 * 单个作业的上下文，可更新进度
 */
public interface AsyncTaskSingleContext<T> extends AsyncTaskContext<T> {
    void updateProcess(String remark);

    void updateProcess(int currentProcess, String remark);

    int getTotalProcess();

    void setTotalProcess(int totalProcess);
}
