/*
 * Passes every read, skip, mark and reset straight to the inner stream, and also closes the owning
 * connection when the stream is closed.
 */
package net.io;

import net.RequestSource;
import net.connect.Connection;

import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {

    private final Connection resource;
    private final InputStream inputStream;

    public WrappedInputStream(Connection resource, InputStream inputStream) {
        this.resource = resource;
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed to the inner stream's three-argument read, covering the whole array.
        return inputStream.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    /**
     * Closes the stream before its connection, both quietly, so close() never throws.
     */
    @Override
    public void close() {
        RequestSource.Streams.closeQuietly(inputStream);
        RequestSource.Streams.closeQuietly(resource);
    }

    @Override
    public void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }
}
