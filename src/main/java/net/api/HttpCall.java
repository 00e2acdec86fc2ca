/*
 * Supplies the transport for CallTask by running the request over a ConnectionCall.
 */
package net.api;

import net.Response;
import net.connect.call.ConnectionCall;

import java.io.IOException;

public final class HttpCall extends CallTask<ApiRequest> {

    private ConnectionCall client;

    public HttpCall(ApiRequest request) {
        super(request);
    }

    @Override
    public Response doRequest(ApiRequest request) throws IOException {
        // A new ConnectionCall is created on each call and kept in the field.
        client = new ConnectionCall(request);
        return client.execute();
    }

}
