/*
 * Base for asynchronous export tasks. addExportTask queues an "EXPORT" task whose content is the
 * query parameters. When the task runs, handle opens one ExportResource, lets the subclass write
 * into it through doExport, names the file with getFileName, then passes the same resource to the
 * uploader. The uploader's returned AsyncExportFile becomes the task result, and a null return
 * marks the task failed. The resource is closed once upload finishes or fails.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.zj2.lite.sdk.asynctask.AsyncTasks;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.service.constant.HandleStatusEnum;

public abstract class AsyncExportTaskHandler<T> implements AsyncTaskSingleHandler<T> {
    /**
     * Used both as the task domain and as the task lock key when queuing, so all of this handler's
     * export tasks share one key.
     */
    protected final String taskDomainCode;

    /**
     * Both beans are optional, so a missing bean leaves the field null and the fallbacks in
     * newExportResource and uploadFile apply.
     */
    @Autowired(required = false)
    protected ExportResourceFactory resourceFactory;
    @Autowired(required = false)
    protected AsyncExportFileUploader fileUploader;

    public AsyncExportTaskHandler() {
        this(null);
    }

    public AsyncExportTaskHandler(String taskDomainCode) {
        // A null or empty code falls back to one derived from the runtime subclass.
        this.taskDomainCode = StringUtils.isEmpty(taskDomainCode) ? AsyncTaskHandler.getTaskDomainCode(this.getClass()) : taskDomainCode;
    }

    public final String addExportTask(T queryParams) {
        return this.addExportTaskImpl(queryParams);
    }

    protected String addExportTaskImpl(T queryParams) {
        return AsyncTasks.task(this.taskDomainCode)
                .taskLockKey(this.taskDomainCode)
                .taskType("EXPORT")
                .taskContent(queryParams)
                .addTask();
    }

    @Override
    public void handle(AsyncTaskSingleContext<T> context, T queryParams) throws Throwable {
        // Try-with-resources closes the resource after the upload returns or throws; for file
        // resources that also deletes the temp file.
        try (ExportResource resource = this.newExportResource()) {
            this.doExport(context, queryParams, resource);
            context.updateProcess("上传文件");
            String fileName = this.getFileName(context, queryParams);
            AsyncExportFile file = this.uploadFile(context, fileName, resource);
            // With no uploader bean configured, uploadFile returns null, so the task always ends
            // in FAILURE.
            if (file == null) {
                context.setHandleStatus(HandleStatusEnum.FAILURE);
                context.setHandleRemark("无法上传文件");
                // Progress is set to the total even on failure, so the task shows as finished
                // either way.
                context.updateProcess(context.getTotalProcess(), "无法上传文件");
            } else {
                context.setHandleResult(file);
                context.updateProcess(context.getTotalProcess(), "完成导出");
            }
        }
    }

    protected abstract void doExport(AsyncTaskSingleContext<T> context, T queryParams,
            ExportOutputResource resource) throws Throwable;

    protected abstract String getFileName(AsyncTaskSingleContext<T> context, T queryParams);

    protected ExportResource newExportResource() {
        // Without a factory bean the export goes to a temp file, not to memory.
        ExportResourceFactory factory = this.resourceFactory == null
                ? ExportFileResourceFactory.INSTANCE : this.resourceFactory;
        return factory.create();
    }

    protected AsyncExportFile uploadFile(AsyncTaskSingleContext<T> context,
            String fileName, ExportInputResource resource) throws Throwable {
        return this.fileUploader == null ? null : this.fileUploader.uploadFile(context, fileName, resource);
    }
}
