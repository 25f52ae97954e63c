/*
 * A java.net.CookieManager that stores and reads cookies through android.webkit.CookieManager
 * instead of its own store. As a result, cookies set on HttpURLConnection responses reach the
 * WebViews, and WebView cookies ride on those requests.
 */
package org.tortera;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The process-wide CookieHandler that shares one cookie store between HttpURLConnection (Volley)
 * and the WebViews: cookies that responses set go into android.webkit.CookieManager, and requests
 * carry that manager's cookies for their URL.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookiePolicy cookiePolicy) {
        // A null store makes the superclass build its own in-memory store, which the overridden
        // put and get never use.
        super(null, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) return;
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // HttpURLConnection maps the status line under a null key, hence the null check. Names
            // are matched case-insensitively, and each value of these headers is set as one cookie
            // for the full URI.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookie = uri == null ? null : webkitCookieManager.getCookie(uri.toString());
        // An empty map adds no Cookie header. That covers a null URI and a URI with no stored
        // cookies.
        if (AppStrFn.isNull(cookie)) return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
    }
}
