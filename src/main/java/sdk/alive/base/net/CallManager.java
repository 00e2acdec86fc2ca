package sdk.alive.base.net;

import net.RequestConfig;
import net.RequestSource;
import net.api.ApiRequest;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates the calls and holds what they share: the attached session, whose cookies every call
 * sends and keeps.
 */
public class CallManager {

    private static final CallManager INSTANCE = new CallManager();

    private static CookieManager session;

    private boolean prepared;

    public static CallManager getInstance() {
        return INSTANCE;
    }

    /**
     * Routes the cookies of every connection through the attached session; running it again
     * changes nothing.
     */
    public synchronized void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                CookieManager current = session;
                return current == null ? Collections.emptyMap() : current.get(uri, headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                CookieManager current = session;
                if (current != null) {
                    current.put(uri, headers);
                }
            }
        });
    }

    /**
     * A POST to url.
     */
    public static ApiRequest.Builder create(String url) {
        return ApiRequest.newBuilder(new RequestConfig(url), new RequestSource());
    }

    public static void attach(CookieManager cookieManager) {
        session = cookieManager;
    }

    /**
     * Drops the session, with its cookies, and the prepared state.
     */
    public static void reset() {
        if (session != null) {
            session.getCookieStore().removeAll();
        }
        session = null;
        synchronized (INSTANCE) {
            INSTANCE.prepared = false;
        }
    }
}
