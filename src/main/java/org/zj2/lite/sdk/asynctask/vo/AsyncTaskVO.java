/*
 * Mirrors one stored task for reading: its identity, domain, lock key, name, status, expiry,
 * heartbeat, version and creator. Every field is boxed and every setter returns void, so a field
 * that was never set stays null.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 异步任务
 */
public class AsyncTaskVO {
    private String asyncTaskId;
    private String taskDomainCode;
    private String taskLockKey;
    private String taskName;
    /**
     * Holds a HandleStatusEnum code from 0 to 5. HandleStatusEnum.get turns it back into a
     * constant and gives null for any other value.
     */
    private Integer taskStatus;
    /**
     * An absolute time, unlike the relative expireIn of the add request; the tests write epoch
     * milliseconds into the matching task_expire_time column.
     */
    private Long taskExpireTime;
    /**
     * The tests write epoch milliseconds into task_heartbeat, and they set it two minutes back so
     * that the monitor takes the task over.
     */
    private Long taskHeartbeat;
    private Long taskVersion;
    private String createUser;
    private String createUserName;

    public String getAsyncTaskId() {
        return asyncTaskId;
    }

    public void setAsyncTaskId(String asyncTaskId) {
        this.asyncTaskId = asyncTaskId;
    }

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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Long getTaskExpireTime() {
        return taskExpireTime;
    }

    public void setTaskExpireTime(Long taskExpireTime) {
        this.taskExpireTime = taskExpireTime;
    }

    public Long getTaskHeartbeat() {
        return taskHeartbeat;
    }

    public void setTaskHeartbeat(Long taskHeartbeat) {
        this.taskHeartbeat = taskHeartbeat;
    }

    public Long getTaskVersion() {
        return taskVersion;
    }

    public void setTaskVersion(Long taskVersion) {
        this.taskVersion = taskVersion;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }
}
