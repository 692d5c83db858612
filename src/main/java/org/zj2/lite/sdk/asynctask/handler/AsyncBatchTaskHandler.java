/*
 * Batch handler contract: getTaskItems splits the content into items, then handleItem is called
 * once for each item with a per-item context.
 */
package org.zj2.lite.sdk.asynctask.handler;

import java.util.Collection;

/**
 * 批量子作业的异步任务处理器：任务内容拆成多个子项，逐项处理
 */
public interface AsyncBatchTaskHandler<T, E> extends AsyncTaskHandler {
    Collection<E> getTaskItems(AsyncTaskContext<T> context, T taskContent) throws Throwable;

    void handleItem(AsyncTaskContext<T> context, E item) throws Throwable;
}
