/*
 * Holds one process-wide CookieManager, created when the class loads; current and getSession
 * return the same instances on every call.
 */
package sdk.alive.base.net;

import java.net.CookieManager;

/**
 * Keeps the cookies of the current session.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final CookieManager session = new CookieManager();

    public static SessionManager current() {
        return CURRENT;
    }

    public CookieManager getSession() {
        return session;
    }
}
