/*
 * Write side of an export resource, used by doExport.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import java.io.IOException;
import java.io.OutputStream;

public interface ExportOutputResource {
    OutputStream createOutputStream() throws IOException;
}
