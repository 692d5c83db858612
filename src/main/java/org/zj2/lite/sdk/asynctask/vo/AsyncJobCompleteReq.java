/*
 * Fluent holder for a finished job's outcome; each setter returns this for chaining.
 * updateJobResult writes it to both the job row and the task row.
 */
package org.zj2.lite.sdk.asynctask.vo;

import java.time.LocalDateTime;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 作业完成请求
 */
public class AsyncJobCompleteReq {
    private String taskId;
    private String taskJobId;
    /**
     * Written to job_end_time as given; nothing here fills it in.
     */
    private LocalDateTime endTime;
    /**
     * Required by updateJobResult, which reads its code without checking for null.
     */
    private HandleStatusEnum status;
    private String remark;
    /**
     * Already a string; stored unchanged in both job_result and task_result.
     */
    private String result;

    public String getTaskId() {
        return taskId;
    }

    public AsyncJobCompleteReq setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getTaskJobId() {
        return taskJobId;
    }

    public AsyncJobCompleteReq setTaskJobId(String taskJobId) {
        this.taskJobId = taskJobId;
        return this;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public AsyncJobCompleteReq setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public HandleStatusEnum getStatus() {
        return status;
    }

    public AsyncJobCompleteReq setStatus(HandleStatusEnum status) {
        this.status = status;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public AsyncJobCompleteReq setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getResult() {
        return result;
    }

    public AsyncJobCompleteReq setResult(String result) {
        this.result = result;
        return this;
    }
}
