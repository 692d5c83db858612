/*
 * Fluent progress snapshot for one job, written by updateJobProcess; only the job id selects the
 * row, and taskId plays no part in that update.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 作业进度，为null的值不更新
 */
public class AsyncJobProcessReq {
    private String taskId;
    /**
     * Selects the job row to update; with null, the update matches no row.
     */
    private String taskJobId;
    /**
     * Boxed Integer so an unset counter stays null and is skipped; the batch job sets current,
     * success and failure together, while the single job sets only current.
     */
    private Integer totalProcess;
    private Integer currentProcess;
    private Integer successCount;
    private Integer failureCount;
    /**
     * Replaces the stored remark only when non-null, so an earlier remark survives later
     * counter-only updates.
     */
    private String remark;

    public String getTaskId() {
        return taskId;
    }

    public AsyncJobProcessReq setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getTaskJobId() {
        return taskJobId;
    }

    public AsyncJobProcessReq setTaskJobId(String taskJobId) {
        this.taskJobId = taskJobId;
        return this;
    }

    public Integer getTotalProcess() {
        return totalProcess;
    }

    public AsyncJobProcessReq setTotalProcess(Integer totalProcess) {
        this.totalProcess = totalProcess;
        return this;
    }

    public Integer getCurrentProcess() {
        return currentProcess;
    }

    public AsyncJobProcessReq setCurrentProcess(Integer currentProcess) {
        this.currentProcess = currentProcess;
        return this;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public AsyncJobProcessReq setSuccessCount(Integer successCount) {
        this.successCount = successCount;
        return this;
    }

    public Integer getFailureCount() {
        return failureCount;
    }

    public AsyncJobProcessReq setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public AsyncJobProcessReq setRemark(String remark) {
        this.remark = remark;
        return this;
    }
}
