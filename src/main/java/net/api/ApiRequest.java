/*
 * Request type that can only be built through its Builder, whose execute() builds it and sends it
 * through the shared ApiClient.
 */
package net.api;

import net.BaseRequest;
import net.RequestConfig;
import net.RequestSource;

public class ApiRequest extends BaseRequest implements ApiMarker {

    private ApiRequest(Builder builder) {
        super(builder);
    }

    public static Builder newBuilder(RequestConfig config, RequestSource source) {
        return new Builder(config, source);
    }

    /**
     * The self-typed BaseRequest.Builder lets the inherited setters return this Builder, so
     * execute() can end a chain.
     */
    public static class Builder extends BaseRequest.Builder<Builder> {

        private Builder(RequestConfig config, RequestSource source) {
            super(config, source);
        }

        /**
         * Blocks until the body string is returned or an exception is thrown.
         */
        public String execute() throws Exception {
            return ApiClient.getInstance().execute(new ApiRequest(this));
        }
    }
}
