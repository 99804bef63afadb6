/*
 * A multipart HTTP entity that reports upload progress. writeTo wraps the target stream in
 * ProgressOutputStream, which passes each write through and then calls the listener with the
 * running byte total. The count starts at zero on every writeTo call, so writing the entity again
 * starts the count from zero.
 */
package com.app.inboxhr;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    /**
     * Called on the thread that writes the entity, once for each write call, with the number of
     * bytes handed to the stream so far, not the number confirmed as sent.
     */
    public static interface ProgressListener {
        void onProgress(long transferred);
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            bytesWritten += len;
            // A null listener throws NullPointerException here, after the bytes were already
            // written.
            listener.onProgress(bytesWritten);
        }
    }
}
