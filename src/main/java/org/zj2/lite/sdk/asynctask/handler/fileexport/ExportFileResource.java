/*
 * Export resource backed by one file on disk. Every stream it opens is recorded in a list. Closing
 * the resource closes each recorded stream, then deletes the file. The file exists only from the
 * first output stream until close.
 */
package org.zj2.lite.sdk.asynctask.handler.fileexport;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ExportFileResource implements ExportResource {
    private final File file;
    /**
     * Holds every opened stream so close can release them before the delete.
     */
    private final List<Closeable> ioStreams;

    public ExportFileResource(File folder, String fileName) {
        this(new File(folder, fileName));
    }

    public ExportFileResource(File file) {
        this.file = file;
        this.ioStreams = new ArrayList<>(2);
    }

    @Override
    public Object rawResource() {
        return this.file;
    }

    @Override
    public OutputStream createOutputStream() throws FileNotFoundException {
        // A FileOutputStream truncates or creates the file, so a second output call discards
        // earlier content.
        OutputStream stream = new FileOutputStream(this.file);
        this.ioStreams.add(stream);
        return stream;
    }

    @Override
    public InputStream createInputStream() throws FileNotFoundException {
        InputStream stream = new FileInputStream(this.file);
        this.ioStreams.add(stream);
        return stream;
    }

    @Override
    public void close() {
        // Errors are swallowed per stream, so one failing close does not stop the rest or the
        // delete.
        for (Closeable stream : this.ioStreams) {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }

        try {
            // Deletion runs after the streams close; a missing file or failed delete is ignored.
            Files.delete(this.file.toPath());
        } catch (Throwable ignored) {
        }
    }
}
