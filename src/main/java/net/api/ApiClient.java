/*
 * Holds one shared client that prepares the call manager once and runs each ApiRequest as an
 * HttpCall, returning the response body as a string.
 */
package net.api;

import sdk.alive.base.net.CallManager;
import net.RequestSupport;

public class ApiClient {

    private static ApiClient instance;

    /**
     * Lazily creates the instance with double-checked locking, so the constructor runs only once
     * per process.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private ApiClient() {
        CallManager.getInstance().prepare();
        new RequestSupport();
    }

    /**
     * A new HttpCall is made per request; errors from connecting or reading the body propagate to
     * the caller.
     */
    public String execute(ApiRequest request) throws Exception {
        HttpCall task = new HttpCall(request);
        return task.execute();
    }
}
