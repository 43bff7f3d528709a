/*
 * Wraps the stream given to writeTo in a filter that adds up the bytes of each write and reports
 * the running total to the listener after every write.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports to a listener how many bytes have been written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        /**
         * num is the cumulative byte count for the current writeTo call, not the size of the
         * latest write.
         */
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CountingMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counting stream is made on each call, so the count restarts at zero every time the
        // entity is written.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Overriding the array form keeps FilterOutputStream from splitting it into
            // single-byte writes, and the count is reported once per array.
            out.write(b, off, len);
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
