/*
 * Counts a pending prefix that skip() uses up before the wrapped stream is touched, while read()
 * and close() pass straight through to the wrapped stream. skipRemaining is the only state, and
 * within this class only skip() changes it, always downward.
 */
package ai.alrara.subcast.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Wraps a stream whose leading bytes were already dropped: skip() first uses up
 * the remaining prefix count, then skips on the wrapped stream.
 */
final class SkippedPrefixInputStream extends InputStream {
    public long skipRemaining;
    public final InputStream wrapped;

    public SkippedPrefixInputStream(long skipRemaining, InputStream wrapped) {
        this.wrapped = wrapped;
        this.skipRemaining = skipRemaining;
    }

    @Override // java.io.InputStream
    public final int available() throws IOException {
        // The unskipped prefix counts as available: 10 bytes left plus 5 from the wrapped stream
        // gives 15, and a sum past Integer.MAX_VALUE yields 0.
        long available = this.skipRemaining + this.wrapped.available();
        return available > Integer.MAX_VALUE ? 0 : (int) available;
    }

    @Override // java.io.InputStream
    public final void close() throws IOException {
        this.wrapped.close();
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        return this.wrapped.read();
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        Objects.requireNonNull(buffer);
        return this.wrapped.read(buffer, offset, length);
    }

    @Override // java.io.InputStream
    public final long skip(long count) throws IOException {
        if (count <= 0) {
            return 0;
        }
        long remaining = this.skipRemaining;
        if (remaining == 0) {
            return this.wrapped.skip(count);
        }
        // Each call draws from one source only. With 100 left, skip(30) returns 30 and leaves 70,
        // skip(200) then returns 70, and only the next skip reaches the wrapped stream.
        long min = Math.min(count, Math.min(remaining, Integer.MAX_VALUE));
        this.skipRemaining -= min;
        return min;
    }
}
