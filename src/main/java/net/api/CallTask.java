/*
 * Runs a request through doRequest, copies the body into memory and returns it as a string,
 * closing the live response before parsing. Subclasses supply only the transport.
 */
package net.api;

import net.Headers;
import net.RequestSource;
import net.Response;
import net.ResponseBody;

import net.exception.ParseException;

import java.io.IOException;
import java.util.concurrent.Callable;

public abstract class CallTask<R extends ApiMarker> implements Callable {

    private final R request;

    public CallTask(R request) {
        this.request = request;
    }

    public final String execute() throws Exception {
        Response response = null;
        try {
            response = doRequest(request);
            int statusCode = response.code();
            // A 304 body is read straight from the live response, which the finally block then
            // closes.
            if (statusCode == 304) {
                return readBody(response);
            }
            Headers headers = response.headers();
            byte[] data = new byte[0];
            // For 204 the body is never touched, and an empty array stands in.
            if (statusCode != 204) {
                ResponseBody body = response.body();
                data = body.byteArray();
            }
            // The live response is closed here, once its bytes are copied, and replaced with an
            // in-memory one carrying the same headers.
            RequestSource.Streams.closeQuietly(response);
            response = buildResponse(statusCode, headers, data);
            return readBody(response);
        } finally {
            // Closes whichever response is current; for the in-memory copy this only drops its
            // bytes, after readBody has finished.
            RequestSource.Streams.closeQuietly(response);
        }
    }

    public abstract Response doRequest(R request) throws IOException;

    @Override
    public Object call() throws Exception {
        return execute();
    }

    private Response buildResponse(int statusCode, Headers headers, byte[] data) {
        return Response.newBuilder().code(statusCode)
                .headers(headers)
                .body(new ByteBody(headers.getContentType(), data))
                .build();
    }

    /**
     * IOExceptions pass through unchanged, and any other failure while decoding is wrapped as a
     * ParseException.
     */
    private String readBody(Response response) throws IOException {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException("An exception occurred while parsing the data.", e);
        }
        return body;
    }
}
