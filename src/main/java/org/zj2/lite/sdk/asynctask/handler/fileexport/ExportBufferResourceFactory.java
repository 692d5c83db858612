/*
 * Single shared factory yielding a new in-memory ExportBufferResource per call.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

public class ExportBufferResourceFactory implements ExportResourceFactory {
    public static final ExportResourceFactory INSTANCE = new ExportBufferResourceFactory();

    private ExportBufferResourceFactory() {
    }

    @Override
    public ExportResource create() {
        return new ExportBufferResource();
    }
}
