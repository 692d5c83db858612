package org.zj2.lite.sdk.asynctask.handler.fileexport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export resource backed by one in-memory byte buffer. The buffer starts at 4096 bytes and grows
 * as needed.
 */
public class ExportBufferResource implements ExportResource {
    private ByteArrayOutputStream outputStream;

    public ExportBufferResource() {
        this.outputStream = new ByteArrayOutputStream(4096);
    }

    @Override
    public Object rawResource() {
        return this.outputStream;
    }

    @Override
    public OutputStream createOutputStream() {
        // Reset means a second call discards whatever was written before. Closing the returned
        // buffer stream has no effect, so one buffer serves repeated calls.
        this.outputStream.reset();
        return this.outputStream;
    }

    @Override
    public InputStream createInputStream() {
        // Each input stream reads a copy of the bytes present at call time; later writes are not
        // seen.
        return new ByteArrayInputStream(this.outputStream.toByteArray());
    }

    @Override
    public void close() {
        // Dropping the buffer frees its memory; any stream call after close fails.
        this.outputStream = null;
    }
}
