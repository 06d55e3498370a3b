/*
 * Opens HTTP connections for URLs, through the given Proxy or, when it is null as with the
 * no-argument constructor, without one.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class ProxyConnectionFactory implements ConnectionFactory {
    private final Proxy proxy;

    public ProxyConnectionFactory() {
        this(null);
    }

    @Override
    public HttpURLConnection connect(URL url) throws IOException {
        // Non-HTTP URLs fail this cast.
        return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
    }

    public ProxyConnectionFactory(Proxy proxy) {
        this.proxy = proxy;
    }
}
