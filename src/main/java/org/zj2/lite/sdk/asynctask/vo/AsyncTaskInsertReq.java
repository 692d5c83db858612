/*
 * Mutable bean with plain void setters, unlike the fluent requests, holding every column
 * insertTask writes for a new task; content is already a string at this point.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 插入异步任务请求
 */
public class AsyncTaskInsertReq {
    private String taskDomainCode;
    /**
     * Matched by existValidTask to detect waiting or handling tasks that share this key.
     */
    private String taskLockKey;
    private String taskType;
    private String taskName;
    /**
     * Business and main order references are stored as given and only read back as part of the
     * task row.
     */
    private String bizOrderType;
    private String bizOrderId;
    private String bizOrderNo;
    private String mainOrderType;
    private String mainOrderId;
    private String mainOrderNo;
    /**
     * Already serialized; stored as-is in task_content and later returned to the claiming job by
     * insertJob.
     */
    private String taskContent;
    /**
     * Epoch milliseconds. As a primitive long, an unset value is 0, which is below any current
     * time, so existValidTask and queryNoHeartbeatTasks treat the task as expired.
     */
    private long taskExpireTime;

    public String getTaskDomainCode() {
        return taskDomainCode;
    }

    public void setTaskDomainCode(String taskDomainCode) {
        this.taskDomainCode = taskDomainCode;
    }

    public String getTaskLockKey() {
        return taskLockKey;
    }

    public void setTaskLockKey(String taskLockKey) {
        this.taskLockKey = taskLockKey;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getBizOrderType() {
        return bizOrderType;
    }

    public void setBizOrderType(String bizOrderType) {
        this.bizOrderType = bizOrderType;
    }

    public String getBizOrderId() {
        return bizOrderId;
    }

    public void setBizOrderId(String bizOrderId) {
        this.bizOrderId = bizOrderId;
    }

    public String getBizOrderNo() {
        return bizOrderNo;
    }

    public void setBizOrderNo(String bizOrderNo) {
        this.bizOrderNo = bizOrderNo;
    }

    public String getMainOrderType() {
        return mainOrderType;
    }

    public void setMainOrderType(String mainOrderType) {
        this.mainOrderType = mainOrderType;
    }

    public String getMainOrderId() {
        return mainOrderId;
    }

    public void setMainOrderId(String mainOrderId) {
        this.mainOrderId = mainOrderId;
    }

    public String getMainOrderNo() {
        return mainOrderNo;
    }

    public void setMainOrderNo(String mainOrderNo) {
        this.mainOrderNo = mainOrderNo;
    }

    public String getTaskContent() {
        return taskContent;
    }

    public void setTaskContent(String taskContent) {
        this.taskContent = taskContent;
    }

    public long getTaskExpireTime() {
        return taskExpireTime;
    }

    public void setTaskExpireTime(long taskExpireTime) {
        this.taskExpireTime = taskExpireTime;
    }
}
