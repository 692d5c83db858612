/*
 * Runs a task as one job. The handler receives this job itself as its context along with the
 * content. Any progress it reports is written through updateProgress.
 */
package org.zj2.lite.sdk.asynctask;

import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobProcessReq;

/**
 * 单个作业
 */
class AsyncTaskSingleJob<T> extends AbstractAsyncTaskJob<T> implements AsyncTaskSingleContext<T> {
    public AsyncTaskSingleJob(AsyncTaskInstance taskInstance) {
        super(taskInstance, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doExecute() throws Throwable {
        ((AsyncTaskSingleHandler<T>) taskInstance.getHandlerHolder().getHandler()).handle(this, taskContent);
    }

    @Override
    public void updateProcess(String remark) {
        // Only the remark is set, so the counters stored for the job keep their values.
        updateProgress(new AsyncJobProcessReq().setTaskId(getTaskId()).setTaskJobId(getTaskJobId()).setRemark(remark));
    }

    @Override
    public void updateProcess(int currentProcess, String remark) {
        // Kept in the job's own counter as well as sent in the progress request.
        this.currentProcessValue = currentProcess;
        updateProgress(new AsyncJobProcessReq().setTaskId(getTaskId())
                .setTaskJobId(getTaskJobId())
                .setCurrentProcess(currentProcess)
                .setRemark(remark));
    }
}
