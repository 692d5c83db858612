/*
 * Serializable value holding an exported file's name and URL. The export handler stores it as the
 * task result after a successful upload.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import java.io.Serializable;

public class AsyncExportFile implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -5378551107492668001L;

    private String fileName;
    private String fileUrl;

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFileUrl(final String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public AsyncExportFile() {
    }

    public AsyncExportFile(final String fileName, final String fileUrl) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
    }
}
