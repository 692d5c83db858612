/*
 * Result of a successful claim, carrying only the task's stored content string, which is read
 * right after the claim.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 异步任务作业，带任务内容
 */
public class AsyncTaskJobVO {
    private String taskContent;

    public String getTaskContent() {
        return taskContent;
    }

    public void setTaskContent(String taskContent) {
        this.taskContent = taskContent;
    }
}
