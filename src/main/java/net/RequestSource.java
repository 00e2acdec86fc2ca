/*
 * Turns a BaseRequest into an unsent HttpURLConnection, taking the URL from its config and the
 * Content-Type header from its body; the caller then writes the body and reads the reply. The
 * nested Streams helpers close a stream without raising IOException and decode bytes to text.
 */
package net;

import net.connect.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Opens the connections of requests.
 */
public class RequestSource {

    /**
     * A POST connection to the request's URL, carrying its body's content type; nothing is sent
     * yet.
     */
    public Connection open(BaseRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getConfig().getUrl()).openConnection();
        connection.setRequestMethod("POST");
        // Without doOutput set, getOutputStream on this connection throws, and the caller could
        // not write the body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", request.getRequest().getContentType());
        return new Connection(connection);
    }

    public static final class Streams {

        public static void closeQuietly(Closeable closeable) {
            // A null argument is accepted, so callers can pass a stream that was never opened.
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }

        public static String readString(byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public static String readString(byte[] bytes, String charset) {
            // An unknown or malformed charset name makes Charset.forName throw rather than fall
            // back to UTF-8.
            return new String(bytes, Charset.forName(charset));
        }
    }
}
