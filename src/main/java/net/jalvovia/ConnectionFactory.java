package net.jalvovia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an HTTP connection for a URL.
 */
public interface ConnectionFactory {

    HttpURLConnection connect(URL url) throws IOException;
}
