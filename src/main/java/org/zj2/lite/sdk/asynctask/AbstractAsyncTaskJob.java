/*
 * Runs one job of an asynchronous task. run takes a Redisson lock, records a job row through the
 * task domain, deserializes the stored content and calls the subclass's doExecute. It then reports
 * the outcome to the AsyncTaskInstance and releases the lock. Progress counters are volatile
 * fields read by listeners. Progress and completion are written to the task domain and then passed
 * to listeners asynchronously through AsyncUtil.execute, keyed by task id. Subclasses implement
 * doExecute and may call setTotalProcess or updateProgress while it runs.
 */
package org.zj2.lite.sdk.asynctask;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.redisson.api.RLock;
import org.zj2.lite.sdk.asynctask.handler.AsyncContentSerializer;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskListener;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobCompleteReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobInsertReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobProcessReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskJobVO;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.constant.HandleStatusEnum;
import org.zj2.lite.service.util.LockUtil;
import org.zj2.lite.util.AsyncUtil;
import org.zj2.lite.util.ServiceInfo;

/**
 * 异步任务执行抽象类
 */
abstract class AbstractAsyncTaskJob<T> extends AbstractAsyncTaskContext<T> implements AsyncTaskJob {
    /**
     * 任务记录id
     */
    protected final String taskJobId;
    /**
     * 是否当个作业，true-单个作业，false-批量子作业
     */
    protected final boolean singleJobFlag;
    /**
     * 开始执行时间
     */
    protected LocalDateTime jobStartTime;
    /**
     * 执行内容
     */
    protected T taskContent;
    /**
     * 总体执行进度
     */
    protected volatile int totalProcessValue;
    /**
     * 当前执行进度
     */
    protected volatile int currentProcessValue;
    /**
     * 成功个数
     */
    protected volatile int successCountValue;
    /**
     * 失败个数
     */
    protected volatile int failureCountValue;

    public AbstractAsyncTaskJob(AsyncTaskInstance taskInstance, boolean singleJobFlag) {
        super(taskInstance);
        this.singleJobFlag = singleJobFlag;
        this.taskJobId = IdWorker.getIdStr();
        this.totalProcessValue = 0;
        this.currentProcessValue = 0;
        this.successCountValue = 0;
        this.failureCountValue = 0;
    }

    @Override
    public String getTaskJobId() {
        return taskJobId;
    }

    @Override
    public LocalDateTime getJobStartTime() {
        return jobStartTime;
    }

    @Override
    public T getTaskContent() {
        return taskContent;
    }

    @Override
    public int getTotalProcess() {
        return totalProcessValue;
    }

    @Override
    public int getCurrentProcess() {
        return currentProcessValue;
    }

    @Override
    public int getSuccessCount() {
        return successCountValue;
    }

    @Override
    public int getFailureCount() {
        return failureCountValue;
    }

    @Override
    public void run() {
        // Stays STATE_WAIT when the job never ran, for example when the lock is not taken or
        // insertJob throws, so the task goes back to waiting.
        int taskState = AsyncTaskInstance.STATE_WAIT;
        final AsyncTaskVO taskInfo = this.taskInstance.getTaskInfo();
        RLock lock = null;
        try {
            // The job runs under the task creator's identity, so code inside it sees that user.
            AuthContext.mock(taskInfo.getCreateUser(), taskInfo.getCreateUserName());
            // Tasks sharing a lock key exclude each other's jobs; with an empty lock key the task
            // id is the key, so jobs of one task do not overlap.
            lock = LockUtil.getRLock(StringUtils.defaultIfEmpty(this.taskInstance.getTaskLockKey(), this.taskInstance.getTaskId()));
            if (this.tryLock(lock)) {
                this.jobStartTime = LocalDateTime.now();
                AsyncTaskJobVO job = this.insertJob(jobStartTime);
                // A null record from insertJob marks the task failed instead of waiting.
                if (job == null) {
                    taskState = AsyncTaskInstance.STATE_FAILURE;
                } else {
                    // Set before doExecute; handler errors are caught there and become the job's
                    // status, so the task itself still ends completed.
                    taskState = AsyncTaskInstance.STATE_COMPLETED;
                    log.info("异步任务[{}]-[{}:{}]启动", taskInfo.getTaskDomainCode(), taskInfo.getAsyncTaskId(), taskInfo.getTaskName());
                    this.doExecute(job);
                }
            }
        } finally {
            if (taskState == AsyncTaskInstance.STATE_FAILURE) {
                this.taskInstance.onJobFailure();
            } else if (taskState == AsyncTaskInstance.STATE_WAIT) {
                this.taskInstance.onJobWaitForRun();
            } else {
                this.taskInstance.onJobCompleted();
                log.info("异步任务[{}]-[{}:{}]完成", taskInfo.getTaskDomainCode(), taskInfo.getAsyncTaskId(), taskInfo.getTaskName());
            }
            this.unLock(lock);
        }
    }

    /**
     * 尝试加锁
     *
     * @param lock 锁
     * @return true-加锁成功，false-加锁失败
     */
    private boolean tryLock(RLock lock) {
        if (lock != null) {
            try {
                long lockTime = this.taskInstance.getHandlerHolder().getLockTime();
                // Waits up to 100 ms for the lock. The lease of lockTime ms (at least three
                // minutes, see AsyncTaskHandlerHolder) makes the lock expire by itself if it is
                // never unlocked.
                return lock.tryLock(100, lockTime, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
                // Any failure while locking, including interruption, counts as not locked, and a
                // lock that may have been taken is released.
                this.unLock(lock);
            }
        }
        return false;
    }

    /**
     * 插入任务作业记录
     *
     * @param startTime 作业开始执行时间
     * @return 作业
     */
    private AsyncTaskJobVO insertJob(LocalDateTime startTime) {
        // Besides ids and start time, the record stores where the job ran: service name, server
        // id, thread name and SkyWalking trace id.
        AsyncJobInsertReq req = new AsyncJobInsertReq()
                .setTaskId(this.getTaskId())
                .setTaskJobId(this.getTaskJobId())
                .setSingleJobFlag(singleJobFlag ? 1 : 0)
                .setTaskServer(ServiceInfo.serverId())
                .setJobStartTime(startTime)
                .setJobApplication(ServiceInfo.serviceName())
                .setJobServer(ServiceInfo.serverId())
                .setJobThreadName(Thread.currentThread().getName())
                .setJobTid(TraceContext.traceId());
        return this.taskInstance.getTaskDomain().insertJob(req);
    }

    /**
     * 通知监听器启动，执行任务逻辑，最终调用complete完成任务
     *
     * @param job 作业
     */
    @SuppressWarnings("unchecked")
    private void doExecute(AsyncTaskJobVO job) {
        Throwable error = null;
        try {
            // Start listeners are notified asynchronously, so they may run before, during or after
            // the handler.
            AsyncUtil.execute(getTaskId(), this::onStarted);
            // The job record's content is deserialized with the handler holder's rules; null or
            // empty content gives null.
            taskContent = (T) this.taskInstance.getHandlerHolder().deserializeContent(job.getTaskContent());
            this.doExecute();
        } catch (Throwable e) {
            error = e;
        } finally {
            // complete runs whether doExecute returns or throws, so every executed job gets a
            // final status.
            this.complete(error);
        }
    }

    protected abstract void doExecute() throws Throwable;

    private void unLock(RLock lock) {
        try {
            // Exceptions from unlock are swallowed so that run's finally block still ends
            // normally.
            if (lock != null && lock.isLocked()) {
                lock.unlock();
            }
        } catch (Throwable ignored) {
        }
    }

    private void onStarted() {
        AsyncTaskListenerHolder[] listeners = this.taskInstance.getListenerHolders();
        if (listeners != null) {
            for (AsyncTaskListener listener : listeners) {
                listener.onStart(this);
            }
        }
    }

    public void setTotalProcess(int totalProcess) {
        // Negative totals are stored and reported as 0; e.g. setTotalProcess(-5) records 0.
        totalProcess = Math.max(totalProcess, 0);
        this.totalProcessValue = totalProcess;
        AsyncJobProcessReq progressReq = new AsyncJobProcessReq()
                .setTaskId(this.getTaskId())
                .setTaskJobId(this.getTaskJobId())
                .setTotalProcess(totalProcess);
        this.updateProgress(progressReq);
    }

    protected final void updateProgress(AsyncJobProcessReq progressReq) {
        // The domain update runs before listeners are told, in one asynchronous step; listeners
        // read the counters as they are at that later time.
        AsyncUtil.execute(getTaskId(), () -> {
            this.taskInstance.getTaskDomain().updateJobProcess(progressReq);
            this.onProgress();
        });

    }

    private void onProgress() {
        AsyncTaskListenerHolder[] listeners = this.taskInstance.getListenerHolders();
        if (listeners != null) {
            for (AsyncTaskListener listener : listeners) {
                listener.onProcess(this, totalProcessValue, currentProcessValue, successCountValue, failureCountValue);
            }
        }
    }

    @Override
    protected void complete0(HandleStatusEnum status, String handleRemark, Object handleResult) {
        AsyncJobCompleteReq completeReq = new AsyncJobCompleteReq()
                .setTaskId(this.getTaskId())
                .setTaskJobId(this.getTaskJobId())
                .setEndTime(LocalDateTime.now())
                .setStatus(status)
                .setRemark(handleRemark)
                .setResult(AsyncContentSerializer.defaultSerialize(handleResult));
        // Because this is asynchronous, run may release the lock and report completion before the
        // job record is updated.
        AsyncUtil.execute(getTaskId(), () -> {
            this.taskInstance.getTaskDomain().updateJobResult(completeReq);
            this.onCompleted(status);
        });
    }

    private void onCompleted(HandleStatusEnum status) {
        AsyncTaskListenerHolder[] listeners = this.taskInstance.getListenerHolders();
        if (listeners != null) {
            for (AsyncTaskListener listener : listeners) {
                listener.onCompleted(this, status);
            }
        }
    }
}
