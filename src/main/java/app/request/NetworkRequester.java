/*
 * Sends a JSON body to a URL through CallManager, attaching the current session before the call
 * runs, and returns the response text.
 */
package app.request;

import log.Logger;
import sdk.alive.base.net.CallManager;
import sdk.alive.base.net.Request;
import sdk.alive.base.net.SessionManager;
import net.api.ApiRequest;

public class NetworkRequester {
    /**
     * 用于请求的方法
     */
    public String request(String url, String json) {

        ApiRequest.Builder builder = CallManager.create(url);
        builder.setRequest(new Request(json));
        CallManager.attach(SessionManager.current().getSession());

        // This stays empty if execute throws, so on failure the caller gets an empty string rather
        // than an exception.
        String result = "";

        try {
            result = builder.execute();
            Logger.info("result " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
