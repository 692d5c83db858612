/*
 * Reports a task's outcome and its progress counters. Unlike the request types, its setters return
 * void, and every field is boxed, so a counter that was never reported reads as null.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 任务结果与当前作业进度
 */
public class AsyncTaskResult {
    /**
     * Holds a HandleStatusEnum code; the tests compare it with values such as
     * HandleStatusEnum.OK.getCode().
     */
    private Integer status;
    private String remark;
    /**
     * Text form of the handler's result. The tests read back "v1" from a plain value, and they
     * parse an export's result as JSON.
     */
    private String result;
    private Integer totalProcess;
    private Integer currentProcess;
    /**
     * For the batch items 1, -1 and 2, the tests expect total 3, current 3, success 2 and failure
     * 1.
     */
    private Integer successCount;
    private Integer failureCount;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getTotalProcess() {
        return totalProcess;
    }

    public void setTotalProcess(Integer totalProcess) {
        this.totalProcess = totalProcess;
    }

    public Integer getCurrentProcess() {
        return currentProcess;
    }

    public void setCurrentProcess(Integer currentProcess) {
        this.currentProcess = currentProcess;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Integer getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
    }
}
