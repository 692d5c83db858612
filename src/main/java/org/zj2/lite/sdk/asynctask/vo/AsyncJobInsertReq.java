/*
 * Fluent request describing a new job: which task it claims, which application, server and thread
 * run it, and when it started. insertJob uses taskId, taskJobId and taskServer to claim the task
 * row, then stores every field in the new job row.
 */
package org.zj2.lite.sdk.asynctask.vo;

import java.time.LocalDateTime;

/**
 * 插入作业请求
 */
public class AsyncJobInsertReq {
    private String taskId;
    /**
     * Also written to the task row as its current job, which is what the result join and
     * updateJobResult match on.
     */
    private String taskJobId;
    private Integer singleJobFlag;
    /**
     * Written to both the task row and the job row during the claim.
     */
    private String taskServer;
    /**
     * Supplied by the caller, not taken from the database clock.
     */
    private LocalDateTime jobStartTime;
    private String jobApplication;
    private String jobServer;
    private String jobThreadName;
    private String jobTid;

    public String getTaskId() {
        return taskId;
    }

    public AsyncJobInsertReq setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getTaskJobId() {
        return taskJobId;
    }

    public AsyncJobInsertReq setTaskJobId(String taskJobId) {
        this.taskJobId = taskJobId;
        return this;
    }

    public Integer getSingleJobFlag() {
        return singleJobFlag;
    }

    public AsyncJobInsertReq setSingleJobFlag(Integer singleJobFlag) {
        this.singleJobFlag = singleJobFlag;
        return this;
    }

    public String getTaskServer() {
        return taskServer;
    }

    public AsyncJobInsertReq setTaskServer(String taskServer) {
        this.taskServer = taskServer;
        return this;
    }

    public LocalDateTime getJobStartTime() {
        return jobStartTime;
    }

    public AsyncJobInsertReq setJobStartTime(LocalDateTime jobStartTime) {
        this.jobStartTime = jobStartTime;
        return this;
    }

    public String getJobApplication() {
        return jobApplication;
    }

    public AsyncJobInsertReq setJobApplication(String jobApplication) {
        this.jobApplication = jobApplication;
        return this;
    }

    public String getJobServer() {
        return jobServer;
    }

    public AsyncJobInsertReq setJobServer(String jobServer) {
        this.jobServer = jobServer;
        return this;
    }

    public String getJobThreadName() {
        return jobThreadName;
    }

    public AsyncJobInsertReq setJobThreadName(String jobThreadName) {
        this.jobThreadName = jobThreadName;
        return this;
    }

    public String getJobTid() {
        return jobTid;
    }

    public AsyncJobInsertReq setJobTid(String jobTid) {
        this.jobTid = jobTid;
        return this;
    }
}
