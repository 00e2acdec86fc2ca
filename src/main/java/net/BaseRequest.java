/*
 * Holds the three parts of an outgoing request, fixed once built: a RequestConfig with its URL, a
 * RequestSource that opens its connection, and the JSON Request body. Subclasses pass their
 * builder up to the protected constructor, which copies its fields, so a body never set through
 * setRequest stays null.
 */
package net;

import sdk.alive.base.net.Request;

/**
 * A request as its builder left it: where it goes, what opens its connection, and its body.
 */
public class BaseRequest {

    private final RequestConfig config;
    private final RequestSource source;
    private final Request request;

    protected BaseRequest(Builder<?> builder) {
        this.config = builder.config;
        this.source = builder.source;
        this.request = builder.request;
    }

    public RequestConfig getConfig() {
        return config;
    }

    public RequestSource getSource() {
        return source;
    }

    public Request getRequest() {
        return request;
    }

    /**
     * The self-typed parameter T lets setRequest return the subclass's own builder, so chained
     * calls keep that builder's methods.
     */
    public static class Builder<T extends Builder<T>> {

        private final RequestConfig config;
        private final RequestSource source;
        private Request request;

        protected Builder(RequestConfig config, RequestSource source) {
            this.config = config;
            this.source = source;
        }

        @SuppressWarnings("unchecked")
        public T setRequest(Request request) {
            this.request = request;
            return (T) this;
        }
    }
}
