/*
 * Performs one request in two phases: it opens a connection through the request's own
 * RequestSource and writes the body, then reads the status, the headers and the whole body into a
 * ByteBody inside a Response. A failure in the first phase surfaces as RequestException, and one
 * in the second as ResponseException; each wraps its cause and closes the connection before it is
 * thrown.
 */
package net.connect.call;

import net.Headers;
import net.Response;
import net.api.ApiRequest;
import net.api.ByteBody;
import net.connect.Connection;
import net.exception.RequestException;
import net.exception.ResponseException;
import net.io.WrappedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends one request over its own connection and reads the whole reply, an error status's body
 * too. The connection is released once the reply is read, or on failure.
 */
public class ConnectionCall {

    private final ApiRequest request;

    public ConnectionCall(ApiRequest request) {
        this.request = request;
    }

    public Response execute() throws IOException {
        Connection connection = null;
        try {
            connection = request.getSource().open(request);
            // The output stream is closed before the response code is requested, which ends the
            // body being sent.
            try (OutputStream out = connection.getConnection().getOutputStream()) {
                out.write(request.getRequest().getBody());
            }
        } catch (IOException e) {
            if (connection != null) {
                connection.close();
            }
            throw new RequestException("Sending the request failed.", e);
        }
        HttpURLConnection http = connection.getConnection();
        try {
            int code = http.getResponseCode();
            // For statuses of 400 and above, HttpURLConnection.getInputStream throws, so the reply
            // body comes from the error stream; a 500 reply, for example, still yields its body.
            InputStream raw = code >= 400 ? http.getErrorStream() : http.getInputStream();
            Headers headers = new Headers(http.getHeaderFields());
            byte[] data;
            // getErrorStream can return null when the server sent no body; an empty stream is read
            // in that case, so the body comes out as zero bytes.
            try (InputStream in = new WrappedInputStream(connection, raw == null ? InputStream.nullInputStream() : raw)) {
                data = in.readAllBytes();
            }
            return Response.newBuilder().code(code).headers(headers)
                    .body(new ByteBody(headers.getContentType(), data)).build();
        } catch (IOException e) {
            connection.close();
            throw new ResponseException("Reading the response failed.", e);
        }
    }
}
