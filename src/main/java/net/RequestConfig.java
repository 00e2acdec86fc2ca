/*
 * Carries only the destination URL, which RequestSource.open turns into a java.net.URL.
 */
package net;

/**
 * Where a request goes.
 */
public class RequestConfig {

    private final String url;

    public RequestConfig(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
