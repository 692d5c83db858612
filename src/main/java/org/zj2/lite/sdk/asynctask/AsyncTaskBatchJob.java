/*
 * Runs a batch task. The handler splits the task content into items, and each item is handled with
 * its own context. When an item ends, it updates shared success, failure and progress counters,
 * which are written out as job progress. Items run inline or on the handler's batch pool, and
 * execution returns only after every item has run.
 */
package org.zj2.lite.sdk.asynctask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.zj2.lite.sdk.asynctask.handler.AsyncBatchTaskHandler;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobProcessReq;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 批量子作业：任务内容拆成子项，每项用自己的上下文处理，统计成功与失败
 */
class AsyncTaskBatchJob<T> extends AbstractAsyncTaskJob<T> {
    public AsyncTaskBatchJob(AsyncTaskInstance taskInstance) {
        // Passes false where the single-job class passes true.
        super(taskInstance, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doExecute() throws Throwable {
        AsyncBatchTaskHandler<T, Object> handler = (AsyncBatchTaskHandler<T, Object>) taskInstance.getHandlerHolder().getHandler();
        Collection<Object> items = handler.getTaskItems(this, taskContent);
        // The total is recorded before any item runs, so progress is reported against it; a null
        // item list records 0 and returns with nothing handled.
        this.setTotalProcess(items == null ? 0 : items.size());
        if (items == null) {
            return;
        }
        // 设置了子项线程池时并行处理，否则逐项处理；等待所有子项结束
        Executor batchThreadPool = taskInstance.getHandlerHolder().getBatchThreadPool();
        List<CompletableFuture<Void>> futures = new ArrayList<>(items.size());
        for (Object item : items) {
            // Each runner captures its item's errors, so a failing item is counted as a failure
            // without stopping the remaining items.
            Runnable itemRunner = () -> handleItem(handler, item);
            if (batchThreadPool == null) {
                itemRunner.run();
            } else {
                futures.add(CompletableFuture.runAsync(itemRunner, batchThreadPool));
            }
        }
        // With no pool the list is empty and allOf is already done; otherwise this blocks the job
        // thread until every submitted item has run.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private void handleItem(AsyncBatchTaskHandler<T, Object> handler, Object item) {
        ItemContext context = new ItemContext();
        Throwable error = null;
        try {
            handler.handleItem(context, item);
        } catch (Throwable e) {
            error = e;
        } finally {
            // Runs in finally with the caught error, or null on success, so the context is
            // completed whether or not the handler threw.
            context.complete(error);
        }
    }

    /**
     * Synchronized because pool threads finish items concurrently; it serialises the counter
     * increments and progress writes, so each write carries one consistent snapshot. Example:
     * after 3 OK items and 1 failed item, current is 4, success 3 and failure 1.
     */
    private synchronized void onItemCompleted(HandleStatusEnum status, String remark) {
        if (status == HandleStatusEnum.OK) {
            successCountValue++;
        } else {
            failureCountValue++;
        }
        currentProcessValue++;
        updateProgress(new AsyncJobProcessReq().setTaskId(getTaskId())
                .setTaskJobId(getTaskJobId())
                .setCurrentProcess(currentProcessValue)
                .setSuccessCount(successCountValue)
                .setFailureCount(failureCountValue)
                .setRemark(remark));
    }

    /**
     * 子项上下文，与作业共享属性
     */
    private class ItemContext extends AbstractAsyncTaskContext<T> {
        /**
         * Hands the job's own task instance and attrs object to the base context instead of
         * creating new ones.
         */
        private ItemContext() {
            super(AsyncTaskBatchJob.this.taskInstance, AsyncTaskBatchJob.this.attrs);
        }

        @Override
        protected void complete0(HandleStatusEnum status, String remark, Object result) {
            onItemCompleted(status, remark);
        }
    }
}
