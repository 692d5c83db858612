/*
 * Creates temp-file export resources inside one folder, making the folder when it is missing. Each
 * call to create yields a resource bound to a new file name inside that folder.
 */
package org.zj2.lite.sdk.asynctask.export;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.io.File;

import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportFileResource;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportResource;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportResourceFactory;

public class ExportFileResourceFactory implements ExportResourceFactory {
    private static final File TEMP_FOLDER = new File("/var/log/app/exportTemp");
    /**
     * TEMP_FOLDER is declared before INSTANCE, so it is already set when static initialisation
     * builds INSTANCE.
     */
    public static final ExportResourceFactory INSTANCE = new ExportFileResourceFactory(TEMP_FOLDER);

    private final File folder;

    public ExportFileResourceFactory(String folderPath) {
        this(new File(folderPath));
    }

    public ExportFileResourceFactory(File folder) {
        this.folder = folder;
        // The mkdirs result is not checked, so a folder that cannot be made is only noticed when a
        // stream is opened later.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    @Override
    public ExportResource create() {
        // A generated ID plus ".tmp" gives each resource its own file name.
        return new ExportFileResource(folder, IdWorker.getIdStr() + ".tmp");
    }
}
