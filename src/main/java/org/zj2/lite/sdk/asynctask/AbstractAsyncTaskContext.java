/*
 * Collects the outcome of one task run. Task identity comes from the wrapped AsyncTaskInstance,
 * and handler code sets status, result, remark and attributes. complete then settles the final
 * status and passes status, remark and result to the subclass's complete0, which records them.
 */
package org.zj2.lite.sdk.asynctask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskContext;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 任务操作抽象类
 */
abstract class AbstractAsyncTaskContext<T> implements AsyncTaskContext<T> {
    protected static final Logger log = LoggerFactory.getLogger(AsyncTaskJob.class);

    /**
     * 异步任务实例
     */
    protected final AsyncTaskInstance taskInstance;
    /**
     * 上下文属性
     */
    protected final Map<String, Object> attrs;
    /**
     * 处理结果-状态，为null时表示成功(HandleStatusEnum.OK)
     */
    protected HandleStatusEnum handleStatus;
    /**
     * 处理结果-处理结果
     */
    protected Object handleResult;
    /**
     * 处理结果-处理备注
     */
    protected String handleRemark;

    protected AbstractAsyncTaskContext(AsyncTaskInstance taskInstance) {
        this(taskInstance, null);
    }


    protected AbstractAsyncTaskContext(AsyncTaskInstance taskInstance, Map<String, Object> attrs) {
        this.taskInstance = taskInstance;
        // Without a given map, a ConcurrentHashMap is created so attributes can be set from
        // several threads; a given map is used as is.
        this.attrs = attrs == null ? new ConcurrentHashMap<>() : attrs;
    }

    @Override
    public String getTaskId() {
        return taskInstance.getTaskId();
    }

    @Override
    public String getTaskDomainCode() {
        return taskInstance.getTaskDomainCode();
    }

    @Override
    public AsyncTaskVO getTaskInfo() {
        return taskInstance.getTaskInfo();
    }

    @Override
    public void clearResult() {
        handleStatus = null;
        handleResult = null;
        handleRemark = null;
    }

    @Override
    public void setHandleResult(Object result) {
        handleResult = result;
    }

    @Override
    public void setHandleStatus(HandleStatusEnum status) {
        // Null and the in-progress states HANDLING and WAIT_HANDLE become OK, so only a final
        // status is stored; e.g. setHandleStatus(HANDLING) stores OK.
        this.handleStatus = (status == null || status == HandleStatusEnum.HANDLING || status == HandleStatusEnum.WAIT_HANDLE) ? HandleStatusEnum.OK : status;
    }

    @Override
    public void setHandleRemark(String remark) {
        this.handleRemark = remark;
    }

    @Override
    public <E> E getAttr(String key) {
        return (E) attrs.get(key);
    }

    @Override
    public void setAttr(String key, Object value) {
        attrs.put(key, value);
    }

    protected void complete(Throwable error) {
        // A thrown error overrides the handler's status: a ServiceError gives FAILURE without
        // logging, any other Throwable gives ERROR and is logged, and in both cases the error
        // message replaces the remark.
        if (error != null) {
            if (error instanceof ServiceError) {
                this.handleStatus = HandleStatusEnum.FAILURE;
            } else {
                this.handleStatus = HandleStatusEnum.ERROR;
                log.error("任务执行异常", error);
            }
            this.handleRemark = error.getMessage();
        } else if (this.handleStatus == null) {
            this.handleStatus = HandleStatusEnum.OK;
        }
        this.complete0(handleStatus, handleRemark, handleResult);
    }

    protected abstract void complete0(HandleStatusEnum status, String remark, Object result);

    public AsyncTaskInstance getTaskInstance() {
        return taskInstance;
    }
}
