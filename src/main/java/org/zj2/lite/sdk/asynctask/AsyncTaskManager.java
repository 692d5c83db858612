/*
 * Creates, loads and schedules async task instances on top of the task domain service. On startup
 * it collects the handler, listener and executor beans from Spring, wraps them in holders and
 * starts a periodic monitor. Tasks are routed to the first handler holder whose supports check
 * accepts their domain code. Instances built here are queued on the monitor only when their own
 * start or retry calls executeTaskInstance, and the monitor calls back into loadNoHeartbeatTasks
 * to pick up abandoned records.
 */
package org.zj2.lite.sdk.asynctask;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.sdk.asynctask.domain.AsyncTaskDomain;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskListener;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskInsertReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.util.LockUtil;
import org.zj2.lite.spring.SpringUtil;
import org.zj2.lite.util.thread.PeriodMonitor;

public class AsyncTaskManager implements InitializingBean, DisposableBean {
    @Autowired
    private AsyncTaskDomain taskDomain;
    private AsyncTaskMonitor taskMonitor;
    private PeriodMonitor monitor;

    private List<AsyncTaskHandlerHolder> handlerHolders;
    private AsyncTaskListenerHolder[] listenerHolders;

    @Override
    public void afterPropertiesSet() {
        Map<String, Executor> executorMap = SpringUtil.getBeansOfType(Executor.class);
        Map<String, AsyncTaskHandler> handlerMap = SpringUtil.getBeansOfType(AsyncTaskHandler.class);
        Map<String, AsyncTaskListener> listenerMap = SpringUtil.getBeansOfType(AsyncTaskListener.class);

        // Handler holders get the full executor map so each holder can pick its thread pool; the
        // list is read-only after startup.
        this.handlerHolders = Collections.unmodifiableList(CollUtil.toList(handlerMap.values(), e -> AsyncTaskHandlerHolder.of(e, executorMap), true));
        this.listenerHolders = CollUtil.toArray(CollUtil.toList(listenerMap.values(), AsyncTaskListenerHolder::of, true), AsyncTaskListenerHolder.class);

        // The monitor must exist before any task is added, since executeTaskInstance hands
        // instances to it.
        this.taskMonitor = new AsyncTaskMonitor(this);
        this.monitor = new PeriodMonitor(this.taskMonitor);
        this.monitor.start();
    }

    @Override
    public void destroy() {
        if (monitor != null) {
            monitor.shutdown();
        }
    }

    /**
     * Returns the first matching holder in the order the bean map yielded them, or null when none
     * supports the domain.
     */
    private AsyncTaskHandlerHolder getHandlerHolder(String domain) {
        for (AsyncTaskHandlerHolder handlerHolder : CollUtil.def(handlerHolders)) {
            if (handlerHolder.supports(domain)) {
                return handlerHolder;
            }
        }
        return null;
    }

    /**
     * 添加异步任务
     *
     * @param req 添加任务请求
     * @param ifAbsent 如果存已存在的任务，则不允许添加
     * @return 创建的任务实例对象
     */
    public AsyncTask addTask(AsyncTaskReq req, boolean ifAbsent) {
        // An unknown domain code fails before anything is stored.
        AsyncTaskHandlerHolder handlerHolder = getHandlerHolder(req.getTaskDomainCode());
        if (handlerHolder == null) {
            throw new ServiceError("Async task consumer[" + req.getTaskDomainCode() + "] not found.");
        }

        String taskLockKey = req.getTaskLockKey();
        // Only an ifAbsent request with a non-empty lock key takes a distributed lock, on the key
        // plus ":TMP", so two adds for the same key cannot both pass the existence check and
        // insert. Other requests insert without any check.
        RLock lock = ifAbsent && StringUtils.isNotEmpty(taskLockKey) ? LockUtil.getRLock(StrUtil.concat(taskLockKey, ":TMP")) : null;
        try {
            if (lock != null) {
                // The lock is taken with a 60000 ms lease, so it is released after a minute even
                // if this thread stalls.
                lock.lock(1000 * 60, TimeUnit.MILLISECONDS);
                if (existValidTask(taskLockKey)) {
                    // A valid task for the key means nothing is inserted and the caller receives
                    // null.
                    return null;
                }
            }

            // The returned instance is not queued; the caller still has to call start to run it.
            return newTaskInstance(handlerHolder, insertTask(req, handlerHolder));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    public boolean existValidTask(String taskLockKey) {
        return taskDomain.existValidTask(taskLockKey);
    }

    private AsyncTaskVO insertTask(AsyncTaskReq req, AsyncTaskHandlerHolder handlerHolder) {
        AsyncTaskInsertReq addReq = new AsyncTaskInsertReq();
        addReq.setTaskDomainCode(req.getTaskDomainCode());
        addReq.setTaskLockKey(req.getTaskLockKey());
        // An empty task type falls back to the holder's type, and the content is serialized by the
        // holder.
        addReq.setTaskType(StringUtils.defaultIfEmpty(req.getTaskType(), handlerHolder.getTaskType()));
        addReq.setTaskName(req.getTaskName());
        addReq.setBizOrderType(req.getBizOrderType());
        addReq.setBizOrderId(req.getBizOrderId());
        addReq.setBizOrderNo(req.getBizOrderNo());
        addReq.setMainOrderType(req.getMainOrderType());
        addReq.setMainOrderId(req.getMainOrderId());
        addReq.setMainOrderNo(req.getMainOrderNo());

        addReq.setTaskContent(handlerHolder.serializeContent(req.getTaskContent()));
        // Expiry is absolute: with expireIn of 600000 the task expires ten minutes after
        // insertion.
        addReq.setTaskExpireTime(System.currentTimeMillis() + req.getExpireIn());
        return taskDomain.insertTask(addReq);
    }

    public AsyncTask getTask(String taskId) {
        AsyncTaskVO task = this.taskDomain.getTask(taskId);
        if (task == null) {
            return null;
        }

        AsyncTaskHandlerHolder handlerHolder = getHandlerHolder(task.getTaskDomainCode());
        if (handlerHolder == null) {
            throw new ServiceError("Async task consumer[" + task.getTaskDomainCode() + "] not found.");
        }
        return newTaskInstance(handlerHolder, task);
    }

    private AsyncTaskInstance newTaskInstance(AsyncTaskHandlerHolder handlerHolder, AsyncTaskVO task) {
        return new AsyncTaskInstance(this, taskDomain, handlerHolder, task);
    }

    void executeTaskInstance(AsyncTaskInstance taskInstance) {
        this.taskMonitor.addTask(taskInstance);
    }

    List<AsyncTaskInstance> loadNoHeartbeatTasks() {
        // Tasks whose heartbeat is older than 45000 plus 22500 ms, 67.5 s before now, count as
        // abandoned. That is half a timeout past the point where the monitor drops them itself.
        long expireTime = System.currentTimeMillis() - AsyncTaskInstance.HEARTBEAT_TIMEOUT - (AsyncTaskInstance.HEARTBEAT_TIMEOUT / 2);
        List<AsyncTaskVO> taskList = taskDomain.queryNoHeartbeatTasks(expireTime);
        return CollUtil.toList(taskList, t -> {
            AsyncTaskHandlerHolder handlerHolder = getHandlerHolder(t.getTaskDomainCode());
            // Records whose domain has no handler here map to null instead of an instance.
            return handlerHolder == null ? null : newTaskInstance(handlerHolder, t);
        }, true);
    }

    AsyncTaskListenerHolder[] getListenerHolders() {
        return listenerHolders;
    }

    /**
     * Removes, one by one, each task id the domain reports as expired before the given time.
     */
    void clearExpireTasks(long expireTime) {
        List<String> ids = taskDomain.queryExpireTaskIds(expireTime);
        CollUtil.foreach(ids, taskDomain::removeTask);
    }
}
