/*
 * Read side of an export resource, used by uploaders.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import java.io.IOException;
import java.io.InputStream;

public interface ExportInputResource {
    InputStream createInputStream() throws IOException;
}
