/*
 * Wraps one stored async task record as a runnable instance whose local state moves through init,
 * wait, running, completed and failure. That state lives in the inherited state field and changes
 * by compare-and-set. The public start, retry and cancel calls check the record snapshot and the
 * expiry, then hand the instance to the manager, which queues it on the monitor. The monitor then
 * calls readyForRun, startJob and heartbeat, and the running job reports back through the onJob
 * callbacks. Heartbeat and reset writes carry the current and next version, and the local
 * heartbeat and version fields advance only when the domain reports success.
 */
package org.zj2.lite.sdk.asynctask;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.zj2.lite.common.util.StateReference;
import org.zj2.lite.sdk.asynctask.domain.AsyncTaskDomain;
import org.zj2.lite.sdk.asynctask.handler.AsyncBatchTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResetReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResult;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.constant.HandleStatusEnum;
import org.zj2.lite.util.ServiceInfo;

/**
 * 异步任务运行实例
 */
class AsyncTaskInstance extends StateReference implements AsyncTask {
    public static final int STATE_INIT = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILURE = 4;
    /**
     * Heartbeats run every 5000 ms; a task whose last heartbeat is older than nine periods, 45000
     * ms, is treated as abandoned by the monitor.
     */
    public static final long HEARTBEAT_PERIOD_TIME = 1000 * 5;
    public static final long HEARTBEAT_TIMEOUT = HEARTBEAT_PERIOD_TIME * 9;
    /**
     * Once a minute the monitor looks for stored tasks without a recent heartbeat so they can be
     * picked up again.
     */
    public static final long LOAD_NO_HEARTBEAT_TASK_PERIOD_TIME = 1000 * 60;

    private final AsyncTaskManager manager;
    private final AsyncTaskDomain taskDomain;
    private final AsyncTaskHandlerHolder handlerHolder;
    private final String taskId;
    private final String taskLockKey;
    private final String taskDomainCode;
    private final long taskExpireTime;
    /**
     * Snapshot of the record as loaded or inserted; only its status is updated here, so it can lag
     * behind the stored status that getStatus reads.
     */
    private final AsyncTaskVO taskInfo;
    private long taskHeartbeat;
    private long taskVersion;

    public AsyncTaskInstance(AsyncTaskManager manager, AsyncTaskDomain taskDomain, AsyncTaskHandlerHolder handlerHolder, AsyncTaskVO taskInfo) {
        this.manager = manager;
        this.taskDomain = taskDomain;
        this.handlerHolder = handlerHolder;
        this.taskId = taskInfo.getAsyncTaskId();
        this.taskLockKey = taskInfo.getTaskLockKey();
        this.taskDomainCode = taskInfo.getTaskDomainCode();
        this.taskExpireTime = taskInfo.getTaskExpireTime();
        this.taskInfo = taskInfo;

        // A missing heartbeat or version becomes 0, so the first versioned write sends 0 as the
        // current version and 1 as the next.
        this.taskHeartbeat = taskInfo.getTaskHeartbeat() == null ? 0 : taskInfo.getTaskHeartbeat();
        this.taskVersion = taskInfo.getTaskVersion() == null ? 0 : taskInfo.getTaskVersion();

        this.state = STATE_INIT;
    }

    /**
     * Only a fresh instance that has not expired can start. A record already in handling returns
     * true without being queued, and one waiting for handling is queued. Any other status, such as
     * finished or cancelled, returns false.
     */
    @Override
    public boolean start() {
        if (state == STATE_INIT) {
            if (taskExpireTime < System.currentTimeMillis()) {
                return false;
            }
            Integer taskStatus = taskInfo.getTaskStatus();
            if (HandleStatusEnum.HANDLING.eq(taskStatus)) {
                return true;
            }
            if (HandleStatusEnum.WAIT_HANDLE.eq(taskStatus)) {
                this.manager.executeTaskInstance(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Retry accepts only records whose status is neither waiting nor handling. It rewrites the
     * record back to waiting with the current user as updater, and queues the instance only if
     * that versioned reset succeeds.
     */
    @Override
    public boolean retry() {
        if (state == STATE_INIT) {
            if (taskExpireTime < System.currentTimeMillis()) {
                return false;
            }
            Integer taskStatus = taskInfo.getTaskStatus();
            if (HandleStatusEnum.WAIT_HANDLE.eq(taskStatus) || HandleStatusEnum.HANDLING.eq(taskStatus)) {
                // 在上一次执行异步任务中，或等待执行
                return false;
            }
            if (resetTaskStatus(true)) {
                this.manager.executeTaskInstance(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a reset request naming this server, a fresh heartbeat and the version pair; when
     * updateColumns is false the update user fields stay unset, as in the monitor's takeover of
     * stale tasks. On success the local version moves from, say, 3 to 4 and the snapshot status
     * becomes waiting.
     */
    public boolean resetTaskStatus(boolean updateColumns) {
        long currentVersion = this.taskVersion;
        long nextHeartbeat = nextHeartbeat();
        long nextVersion = nextVersion(currentVersion);

        AsyncTaskResetReq req = new AsyncTaskResetReq().setTaskId(taskId)
                .setTaskServer(ServiceInfo.serverId())
                .setHeartbeat(nextHeartbeat)
                .setNextVersion(nextVersion)
                .setCurrentVersion(currentVersion);
        if (updateColumns) {
            req.setUpdateUser(AuthContext.currentUserId());
            req.setUpdateUserName(AuthContext.currentUsername());
        }
        boolean ok = taskDomain.reset(req);
        if (ok) {
            this.taskHeartbeat = nextHeartbeat;
            this.taskVersion = nextVersion;
            this.taskInfo.setTaskStatus(HandleStatusEnum.WAIT_HANDLE.getCode());
        }
        return ok;
    }

    /**
     * Cancels only while the snapshot says waiting, since the && skips the domain call otherwise;
     * the snapshot becomes cancelled only when the domain reports success.
     */
    @Override
    public boolean cancel() {
        boolean ok = HandleStatusEnum.WAIT_HANDLE.eq(taskInfo.getTaskStatus()) && taskDomain.cancelTask(taskId);
        if (ok) {
            this.taskInfo.setTaskStatus(HandleStatusEnum.CANCELED.getCode());
        }
        return ok;
    }

    /**
     * Status and result are read from the domain on each call, not from the snapshot.
     */
    @Override
    public HandleStatusEnum getStatus() {
        return HandleStatusEnum.get(taskDomain.getTaskStatus(taskId));
    }

    @Override
    public AsyncTaskResult getResult() {
        return taskDomain.getTaskResult(taskId);
    }

    /**
     * Renews the heartbeat for this server with the same version pair scheme as a reset; a false
     * return makes the monitor drop the task and makes startJob fail it.
     */
    protected boolean heartbeat() {
        long currentVersion = this.taskVersion;
        long nextHeartbeat = nextHeartbeat();
        long nextVersion = nextVersion(currentVersion);
        boolean ok = taskDomain.updateHeartbeat(taskId, ServiceInfo.serverId(), nextHeartbeat, nextVersion, currentVersion);
        if (ok) {
            this.taskHeartbeat = nextHeartbeat;
            this.taskVersion = nextVersion;
        }
        return ok;
    }

    /**
     * The plain state read skips the compare-and-set for instances already past init; success
     * moves the task to wait exactly once, so the monitor queues each instance at most once.
     */
    protected boolean readyForRun() {
        return this.state == STATE_INIT && STATE_UPDATER.compareAndSet(this, STATE_INIT, STATE_WAIT);
    }

    @Trace
    protected boolean startJob() {
        int currentState = this.state;
        // Only init or wait may move to running; the state read first is the expected value, so a
        // concurrent change makes the compare-and-set fail.
        if (currentState < STATE_RUNNING && STATE_UPDATER.compareAndSet(this, currentState, STATE_RUNNING)) {
            // The heartbeat is written before the job is built, so the record is claimed for this
            // server before work is submitted. A failed heartbeat, or a handler that is neither
            // single nor batch, marks the instance failed.
            AsyncTaskJob job = heartbeat() ? newJobInstance() : null;
            if (job == null) {
                STATE_UPDATER.set(this, STATE_FAILURE);
                return false;
            }
            this.handlerHolder.getThreadPool().execute(job);
            return true;
        }

        // When this call did not start the job, it reports whether the task is running now;
        // completed or failed instances return false, which the monitor treats as a reason to
        // remove them.
        return this.state == STATE_RUNNING;
    }

    /**
     * Chooses the job type from the holder's handler; any other handler type yields null.
     */
    private AsyncTaskJob newJobInstance() {
        AsyncTaskHandler handler = handlerHolder.getHandler();
        if (handler instanceof AsyncTaskSingleHandler) {
            return new AsyncTaskSingleJob<>(this);
        }
        if (handler instanceof AsyncBatchTaskHandler) {
            return new AsyncTaskBatchJob<>(this);
        }
        return null;
    }

    /**
     * The onJob callbacks act only on a running instance. Moving back to wait lets the monitor's
     * next assign pass call startJob again, while completed and failed make it drop the task.
     */
    protected void onJobWaitForRun() {
        if (this.state == STATE_RUNNING) {
            STATE_UPDATER.compareAndSet(this, STATE_RUNNING, STATE_WAIT);
        }
    }

    protected void onJobFailure() {
        if (this.state == STATE_RUNNING) {
            STATE_UPDATER.compareAndSet(this, STATE_RUNNING, STATE_FAILURE);
        }
    }

    protected void onJobCompleted() {
        if (this.state == STATE_RUNNING) {
            STATE_UPDATER.compareAndSet(this, STATE_RUNNING, STATE_COMPLETED);
        }
    }

    protected AsyncTaskListenerHolder[] getListenerHolders() {
        return manager.getListenerHolders();
    }

    /**
     * The next heartbeat is the current time plus 5 ms, e.g. 1000 becomes 1005.
     */
    private static long nextHeartbeat() {
        return System.currentTimeMillis() + 5L;
    }

    private static long nextVersion(long version) {
        return version + 1;
    }

    public AsyncTaskManager getManager() {
        return manager;
    }

    public AsyncTaskDomain getTaskDomain() {
        return this.taskDomain;
    }

    public AsyncTaskHandlerHolder getHandlerHolder() {
        return handlerHolder;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    public String getTaskLockKey() {
        return taskLockKey;
    }

    public String getTaskDomainCode() {
        return taskDomainCode;
    }

    public long getTaskExpireTime() {
        return taskExpireTime;
    }

    public AsyncTaskVO getTaskInfo() {
        return taskInfo;
    }

    public long getTaskHeartbeat() {
        return taskHeartbeat;
    }
}
