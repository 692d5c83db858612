/*
 * Creates temp-file export resources in one folder, making the folder at construction when absent.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.io.File;

public class ExportFileResourceFactory implements ExportResourceFactory {
    public static final ExportResourceFactory INSTANCE = new ExportFileResourceFactory("/var/log/app/exportTemp");

    private final File tempFolder;

    public ExportFileResourceFactory(String tempFolder) {
        this(new File(tempFolder));
    }

    public ExportFileResourceFactory(File tempFolder) {
        this.tempFolder = tempFolder;
        // The mkdirs result is not checked.
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
    }

    @Override
    public ExportResource create() {
        // A generated ID plus ".tmp" names each file, so concurrent exports do not share a file.
        return new ExportFileResource(this.tempFolder, IdWorker.getIdStr() + ".tmp");
    }
}
