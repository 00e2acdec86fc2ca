/*
 * Wraps one HttpURLConnection so it can sit in try-with-resources: close calls disconnect on it,
 * and getConnection exposes it for writing the body and reading the reply.
 */
package net.connect;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * One open HTTP connection; closing it disconnects.
 */
public class Connection implements Closeable {

    private final HttpURLConnection connection;

    public Connection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
