/*
 * Wraps a JSON string as the request body: getBody encodes it as UTF-8 on every call, which
 * matches the charset that getContentType names.
 */
package sdk.alive.base.net;

import java.nio.charset.StandardCharsets;

/**
 * The JSON body of a request.
 */
public class Request {

    private final String json;

    public Request(String json) {
        this.json = json;
    }

    public byte[] getBody() {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public String getContentType() {
        return "application/json; charset=utf-8";
    }
}
