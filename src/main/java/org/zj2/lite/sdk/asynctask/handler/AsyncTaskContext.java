/*
 * Context a handler sees while it runs: task identity and stored info, setters for the outcome's
 * status, remark and result, and an attribute map read with the caller's chosen type.
 */
package org.zj2.lite.sdk.asynctask.handler;

import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 异步任务处理上下文
 */
public interface AsyncTaskContext<T> {
    String getTaskId();

    String getTaskDomainCode();

    AsyncTaskVO getTaskInfo();

    void clearResult();

    void setHandleResult(Object result);

    void setHandleStatus(HandleStatusEnum status);

    void setHandleRemark(String remark);

    <E> E getAttr(String key);

    void setAttr(String key, Object value);
}
