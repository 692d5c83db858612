/*
 * Holds, with chained setters, the inputs of a reset of one stored task: the task id, the server
 * to record, a heartbeat, the version pair for the version-based update and the user making the
 * change.
 */
package org.zj2.lite.sdk.asynctask.vo;

/**
 * 重置任务请求，按版本号更新
 */
public class AsyncTaskResetReq {
    private String taskId;
    private String taskServer;
    /**
     * This is a primitive, as are both version fields, so a value left unset is sent as 0, not
     * null.
     */
    private long heartbeat;
    private long nextVersion;
    /**
     * Paired with nextVersion: this is the version the caller expects the row to hold, and
     * nextVersion is the one to store.
     */
    private long currentVersion;
    private String updateUser;
    private String updateUserName;

    public String getTaskId() {
        return taskId;
    }

    public AsyncTaskResetReq setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getTaskServer() {
        return taskServer;
    }

    public AsyncTaskResetReq setTaskServer(String taskServer) {
        this.taskServer = taskServer;
        return this;
    }

    public long getHeartbeat() {
        return heartbeat;
    }

    public AsyncTaskResetReq setHeartbeat(long heartbeat) {
        this.heartbeat = heartbeat;
        return this;
    }

    public long getNextVersion() {
        return nextVersion;
    }

    public AsyncTaskResetReq setNextVersion(long nextVersion) {
        this.nextVersion = nextVersion;
        return this;
    }

    public long getCurrentVersion() {
        return currentVersion;
    }

    public AsyncTaskResetReq setCurrentVersion(long currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public AsyncTaskResetReq setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
        return this;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public AsyncTaskResetReq setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
        return this;
    }
}
