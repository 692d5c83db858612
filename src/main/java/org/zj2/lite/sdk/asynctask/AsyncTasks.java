/*
 * Fluent entry point for creating a task. task(domain) starts a builder that fills one request,
 * and addTask hands that request to the Spring-managed AsyncTaskManager, then starts the task.
 */
package org.zj2.lite.sdk.asynctask;

import org.zj2.lite.sdk.asynctask.vo.AsyncTaskReq;
import org.zj2.lite.spring.SpringUtil;

/**
 * 添加异步任务的入口
 */
public class AsyncTasks {
    public static TaskBuilder task(String taskDomainCode) {
        return new TaskBuilder(taskDomainCode);
    }

    public static class TaskBuilder {
        /**
         * Each builder owns one request that the setters change in place, so calling addTask twice
         * submits the same request again.
         */
        private final AsyncTaskReq req = new AsyncTaskReq();

        private TaskBuilder(String taskDomainCode) {
            req.setTaskDomainCode(taskDomainCode);
        }

        public TaskBuilder taskLockKey(String taskLockKey) {
            req.setTaskLockKey(taskLockKey);
            return this;
        }

        public TaskBuilder taskType(String taskType) {
            req.setTaskType(taskType);
            return this;
        }

        public TaskBuilder taskContent(Object taskContent) {
            req.setTaskContent(taskContent);
            return this;
        }

        /**
         * 添加并启动任务
         *
         * @return 任务id
         */
        public String addTask() {
            // Looked up from Spring at call time, so this works only once the context is running;
            // the id is returned whatever start returns.
            AsyncTask task = SpringUtil.getBean(AsyncTaskManager.class).addTask(req, false);
            task.start();
            return task.getTaskId();
        }
    }
}
