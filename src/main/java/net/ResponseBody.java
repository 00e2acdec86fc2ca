package net;

import java.io.Closeable;
import java.io.IOException;

/**
 * The body of a reply.
 */
public interface ResponseBody extends Closeable {

    String string() throws IOException;

    byte[] byteArray() throws IOException;

    @Override
    void close();
}
