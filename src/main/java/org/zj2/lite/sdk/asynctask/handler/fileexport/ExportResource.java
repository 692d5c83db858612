/*
 * One closeable resource that can be both written and read.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

public interface ExportResource extends AutoCloseable, ExportOutputResource, ExportInputResource {
    Object rawResource();
}
