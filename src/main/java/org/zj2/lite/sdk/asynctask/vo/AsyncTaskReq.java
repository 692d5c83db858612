/*
 * Carries what a caller supplies to add one asynchronous task: a domain code, which the tests
 * match against a handler's domain, plus an optional lock key, a name and type, references to a
 * business order and a main order, the content to process and a validity span. Every setter
 * returns this object, so a request is built as one chain, such as new
 * AsyncTaskReq().setTaskDomainCode("single").setTaskContent(Map.of()).
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 添加异步任务请求
 */
public class AsyncTaskReq {
    private String taskDomainCode;
    /**
     * Optional. The tests expect tasks that share a key never to run at the same time. They also
     * expect an add with the if-absent flag to be refused while a valid task holds the key.
     */
    private String taskLockKey;
    private String taskType;
    private String taskName;
    private String bizOrderType;
    private String bizOrderId;
    private String bizOrderNo;
    private String mainOrderType;
    private String mainOrderId;
    private String mainOrderNo;
    /**
     * Any object: the tests pass maps, lists and plain strings here, and a handler may bring its
     * own serializer for it.
     */
    private Object taskContent;
    /**
     * In milliseconds, and one day unless set: 24 * 60 * 60 * 1000 = 86,400,000. The tests set
     * -1000 and expect the new task to refuse to start.
     */
    private long expireIn = 24 * 60 * 60 * 1000L;

    public String getTaskDomainCode() {
        return taskDomainCode;
    }

    public AsyncTaskReq setTaskDomainCode(String taskDomainCode) {
        this.taskDomainCode = taskDomainCode;
        return this;
    }

    public String getTaskLockKey() {
        return taskLockKey;
    }

    public AsyncTaskReq setTaskLockKey(String taskLockKey) {
        this.taskLockKey = taskLockKey;
        return this;
    }

    public String getTaskType() {
        return taskType;
    }

    public AsyncTaskReq setTaskType(String taskType) {
        this.taskType = taskType;
        return this;
    }

    public String getTaskName() {
        return taskName;
    }

    public AsyncTaskReq setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public String getBizOrderType() {
        return bizOrderType;
    }

    public AsyncTaskReq setBizOrderType(String bizOrderType) {
        this.bizOrderType = bizOrderType;
        return this;
    }

    public String getBizOrderId() {
        return bizOrderId;
    }

    public AsyncTaskReq setBizOrderId(String bizOrderId) {
        this.bizOrderId = bizOrderId;
        return this;
    }

    public String getBizOrderNo() {
        return bizOrderNo;
    }

    public AsyncTaskReq setBizOrderNo(String bizOrderNo) {
        this.bizOrderNo = bizOrderNo;
        return this;
    }

    public String getMainOrderType() {
        return mainOrderType;
    }

    public AsyncTaskReq setMainOrderType(String mainOrderType) {
        this.mainOrderType = mainOrderType;
        return this;
    }

    public String getMainOrderId() {
        return mainOrderId;
    }

    public AsyncTaskReq setMainOrderId(String mainOrderId) {
        this.mainOrderId = mainOrderId;
        return this;
    }

    public String getMainOrderNo() {
        return mainOrderNo;
    }

    public AsyncTaskReq setMainOrderNo(String mainOrderNo) {
        this.mainOrderNo = mainOrderNo;
        return this;
    }

    public Object getTaskContent() {
        return taskContent;
    }

    public AsyncTaskReq setTaskContent(Object taskContent) {
        this.taskContent = taskContent;
        return this;
    }

    public long getExpireIn() {
        return expireIn;
    }

    public AsyncTaskReq setExpireIn(long expireIn) {
        this.expireIn = expireIn;
        return this;
    }
}
