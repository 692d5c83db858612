package org.zj2.lite.sdk.asynctask.export;

/**
 * Singleton factory for in-memory export resources. Use INSTANCE, because the constructor is
 * private.
 */
public class ExportBufferResourceFactory implements ExportResourceFactory {
    public static final ExportResourceFactory INSTANCE = new ExportBufferResourceFactory();

    private ExportBufferResourceFactory() {
    }

    @Override
    public ExportResource create() {
        return new ExportBufferResource();
    }
}
