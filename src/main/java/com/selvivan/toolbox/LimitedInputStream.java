/*
 * Wraps a stream and adds each byte read or skipped to count. The first call that pushes count
 * past LIMIT throws an IOException.
 */
package com.selvivan.toolbox;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads through to the source and fails once more than 256 MiB have come from it. */
public final class LimitedInputStream extends FilterInputStream {
    public static final long LIMIT = 256L * 1024L * 1024L;
    public long count;

    public LimitedInputStream(InputStream source) {
        super(source);
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) counted(1);
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        // End of stream (-1) and zero-byte reads add nothing.
        if (read > 0) counted(read);
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        counted(skipped);
        return skipped;
    }

    /**
     * LIMIT is 268,435,456 bytes, so a read that brings count to 268,435,457 throws. Those bytes
     * are already in the caller's buffer.
     */
    private void counted(long bytes) throws IOException {
        count += bytes;
        if (count > LIMIT) throw new IOException("文件超过256 MiB");
    }
}
