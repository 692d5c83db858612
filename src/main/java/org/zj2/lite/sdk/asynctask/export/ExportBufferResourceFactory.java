/*
 * Supplies a single shared factory that hands out in-memory export resources, each a fresh
 * ExportBufferResource that holds the exported bytes in memory.
 */
package org.zj2.lite.sdk.asynctask.export;

import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportBufferResource;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportResource;
import org.zj2.lite.sdk.asynctask.handler.fileexport.ExportResourceFactory;

public class ExportBufferResourceFactory implements ExportResourceFactory {
    /**
     * The constructor is private, so this shared instance is the only way to obtain the factory.
     */
    public static final ExportResourceFactory INSTANCE = new ExportBufferResourceFactory();

    private ExportBufferResourceFactory() {
    }

    @Override
    public ExportResource create() {
        return new ExportBufferResource();
    }
}
