/*
 * Drives queued task instances on a monitor thread. Each run pass starts waiting tasks, renews
 * heartbeats every five seconds and, once a minute, takes over tasks whose heartbeat has gone
 * stale. A concurrent queue holds the active instances in order, and a map keyed by task id keeps
 * at most one instance per id; both change together when a task is added or dropped. Adding a task
 * wakes the thread through notify on this object.
 */
package org.zj2.lite.sdk.asynctask;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步任务监控
 * 监控任务运行状态、任务运行
 */
class AsyncTaskMonitor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AsyncTaskMonitor.class);

    private final AsyncTaskManager manager;
    private final ConcurrentLinkedQueue<AsyncTaskInstance> taskQueue;
    private final Map<String, AsyncTaskInstance> taskIds;
    /**
     * Both times start at 0, so the first run pass heartbeats and loads stale tasks immediately.
     */
    private long lastHeartBeatTime;
    private long lastLoadTime;

    public AsyncTaskMonitor(AsyncTaskManager manager) {
        this.manager = manager;
        this.taskQueue = new ConcurrentLinkedQueue<>();
        this.taskIds = new ConcurrentHashMap<>(1024);
    }

    /** 添加消息队列任务 */
    public void addTask(AsyncTaskInstance task) {
        if (addTask0(task)) {
            notifyMonitor();
        }
    }

    /**
     * 添加消息队列任务
     */
    private boolean addTask0(AsyncTaskInstance task) {
        // readyForRun moves init to wait, so an instance that was already queued or started is
        // rejected here.
        if (!task.readyForRun()) {
            return false;
        }
        TaskAddFunc taskAddFunc = new TaskAddFunc(task);
        for (int i = 0; i < 1000000; i++) {
            try {
                // computeIfAbsent returns the instance already registered under the id, so a
                // second instance for the same task is turned away. A thrown error is retried
                // after a 1 ms park, up to 1000000 attempts.
                AsyncTaskInstance queuedTask = taskIds.computeIfAbsent(task.getTaskId(), taskAddFunc);
                if (queuedTask != task) {
                    return false;
                }

                taskQueue.add(task);
                return true;
            } catch (Throwable ignored) {
                if (i < 999999) {
                    LockSupport.parkNanos(1000L * 1000L);
                }
            }
        }
        return false;
    }

    /**
     * 移除消息队列任务
     */
    private void removeTask0(Iterator<AsyncTaskInstance> it, AsyncTaskInstance task) {
        // The queue entry is removed through the iterator first, then the id is freed, retrying
        // until the map removal does not throw.
        it.remove();
        while (true) {
            try {
                taskIds.remove(task.getTaskId());
                break;
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void run() {
        // Any error is logged and swallowed so it does not escape run.
        try {
            assignTasks();
            if (System.currentTimeMillis() - lastHeartBeatTime >= AsyncTaskInstance.HEARTBEAT_PERIOD_TIME) {
                heartbeatTasks();
            }
            if (System.currentTimeMillis() - lastLoadTime >= AsyncTaskInstance.LOAD_NO_HEARTBEAT_TASK_PERIOD_TIME) {
                loadNoHeartbeatTasks();
            }
        } catch (Throwable e) {
            log.error("任务监控出现异常", e);
        }
    }

    private void assignTasks() {
        Iterator<AsyncTaskInstance> it = taskQueue.iterator();
        while (it.hasNext()) {
            AsyncTaskInstance task = it.next();
            if (isInvalidTask(task)) {
                removeTask0(it, task);
                continue;
            }
            // Only init or wait tasks are started; a false startJob, as after a failed heartbeat,
            // removes the task.
            if (task.getState() < AsyncTaskInstance.STATE_RUNNING) {
                if (!task.startJob()) {
                    removeTask0(it, task);
                }
            }
        }
    }

    private void heartbeatTasks() {
        lastHeartBeatTime = System.currentTimeMillis();
        Iterator<AsyncTaskInstance> it = taskQueue.iterator();
        while (it.hasNext()) {
            AsyncTaskInstance task = it.next();
            if (isInvalidTask(task)) {
                removeTask0(it, task);
                continue;
            }
            // A failed versioned heartbeat means the record was not updated for this server, so
            // the task leaves the queue.
            if (!task.heartbeat()) {
                removeTask0(it, task);
            }
        }
    }

    private void loadNoHeartbeatTasks() {
        lastLoadTime = System.currentTimeMillis();
        List<AsyncTaskInstance> tasks = manager.loadNoHeartbeatTasks();
        for (AsyncTaskInstance task : tasks) {
            // A stale task is reset without update user columns and queued, then started at once
            // instead of waiting for the next assign pass; a failed reset or add skips it.
            if (task.resetTaskStatus(false) && addTask0(task)) {
                task.startJob();
            }
        }
    }

    /**
     * A task is invalid when it is finished, past its expiry, or its last heartbeat is more than
     * 45000 ms old; a heartbeat at 10000 makes it invalid once the time passes 55000.
     */
    private boolean isInvalidTask(AsyncTaskInstance task) {
        int state = task.getState();
        if (state == AsyncTaskInstance.STATE_FAILURE || state == AsyncTaskInstance.STATE_COMPLETED) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        return task.getTaskExpireTime() < currentTime ||
               task.getTaskHeartbeat() < (currentTime - AsyncTaskInstance.HEARTBEAT_TIMEOUT);
    }

    /** 唤醒监控线程 */
    private void notifyMonitor() {
        // PeriodMonitor waits on this runnable between passes; notify requires holding its monitor.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Mapping function that ignores the key and always yields its fixed instance, letting
     * computeIfAbsent register exactly that instance.
     */
    private static class TaskAddFunc implements Function<String, AsyncTaskInstance> {
        private final AsyncTaskInstance task;

        private TaskAddFunc(AsyncTaskInstance task) {
            this.task = task;
        }

        @Override
        public AsyncTaskInstance apply(String key) {
            return task;
        }
    }
}
