/*
 * Makes a new export resource for each export run.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

public interface ExportResourceFactory {
    ExportResource create();
}
