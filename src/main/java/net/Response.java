/*
 * Immutable reply assembled through its Builder, whose setters each return the builder so that
 * code, headers and body can be chained before build. Fields never set keep their defaults: a code
 * of 0 and null headers or body.
 */
package net;

import java.io.Closeable;

/**
 * A reply: its status code, headers and body. Closing it closes the body.
 */
public class Response implements Closeable {

    private final int code;
    private final Headers headers;
    private final ResponseBody body;

    private Response(Builder builder) {
        this.code = builder.code;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int code() {
        return code;
    }

    public Headers headers() {
        return headers;
    }

    public ResponseBody body() {
        return body;
    }

    @Override
    public void close() {
        // A response built without a body has nothing to release, so close then does nothing.
        if (body != null) {
            body.close();
        }
    }

    public static class Builder {

        private int code;
        private Headers headers;
        private ResponseBody body;

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(ResponseBody body) {
            this.body = body;
            return this;
        }

        public Response build() {
            return new Response(this);
        }
    }
}
