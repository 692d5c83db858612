/*
 * Strategy for publishing the finished export.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;

public interface AsyncExportFileUploader {
    /**
     * Should read the resource before returning, because the handler closes it right after.
     */
    AsyncExportFile uploadFile(AsyncTaskSingleContext<?> context, String fileName, ExportInputResource resource) throws Throwable;
}
