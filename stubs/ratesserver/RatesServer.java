// Stand-in for the daily exchange-rates server that app.core.CurrencyRates reads
// (https://www.cbr-xml-daily.ru/daily_json.js), which can't be reached here. It serves, over HTTPS on
// 127.0.0.1, the daily rates document in the form CurrencyRates parses: a "Valute" object holding, per
// currency code, its "Value" in roubles for "Nominal" units, built from the rates it holds. Its
// self-signed certificate is made at start with the JDK's keytool. The app never starts it: a test or
// run starts it, trusts it through socketFactory(), and points CurrencyRates at url() with the
// system property "finance.ratesUrl".
package ratesserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class RatesServer {
    private static final char[] PASSWORD = "ratesserver".toCharArray();

    private final Map<String, double[]> rates = new LinkedHashMap<>();
    private final HttpsServer server;
    private final SSLContext clientContext;
    private volatile int status = 200;

    /** Starts on a free port of 127.0.0.1; the document lists the rates set with rate(). */
    public RatesServer() throws Exception {
        File keyFile = File.createTempFile("ratesserver", ".p12");
        keyFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "rates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyFile.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, PASSWORD);
        }
        keyFile.delete();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keys.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("rates", keyStore.getCertificate("rates"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/daily_json.js", exchange -> {
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            byte[] body = document().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Sets a currency's rate: value roubles for nominal units, e.g. rate("USD", 90.5, 1). */
    public synchronized RatesServer rate(String code, double value, int nominal) {
        rates.put(code, new double[]{value, nominal});
        return this;
    }

    private synchronized String document() {
        StringBuilder valute = new StringBuilder();
        for (Map.Entry<String, double[]> rate : rates.entrySet()) {
            if (valute.length() > 0) valute.append(',');
            valute.append(String.format(Locale.ROOT, "\"%1$s\":{\"CharCode\":\"%1$s\",\"Nominal\":%2$d,\"Value\":%3$s}",
                    rate.getKey(), (long) rate.getValue()[1], Double.toString(rate.getValue()[0])));
        }
        return "{\"Date\":\"" + LocalDate.now() + "T11:30:00+03:00\",\"Valute\":{" + valute + "}}";
    }

    /** Makes the server answer with this status and no body; 200 serves the document again. */
    public RatesServer status(int code) {
        status = code;
        return this;
    }

    /** The document's address, for the system property "finance.ratesUrl". */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/daily_json.js";
    }

    /** A socket factory that trusts this server's certificate (for HttpsURLConnection). */
    public SSLSocketFactory socketFactory() {
        return clientContext.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
    }
}
