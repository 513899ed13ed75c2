/*
 * Stand-in for the app's two servers, the fare server (http://gwp.app.example/) and the trip
 * tracker (https://gw.taxitracker.example/): an HTTP and an HTTPS server on 127.0.0.1 that the
 * JVM's proxy settings put behind the app's own URLs (the HTTPS one through a CONNECT tunnel, with
 * a certificate for the tracker's name made by keytool and trusted by this JVM). /query works the
 * fares out from the request with a simple tariff per city; /packloadv2_3.php keeps the GPS points
 * that the app uploads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Servers {
    /** Per city: driving speed in km/h, then base, per km and per minute for Uber and for the cab. */
    private static final Map<String, double[]> TARIFFS = Map.of(
            "London", new double[] {20, 2.5, 1.25, 0.15, 3.2, 2.0, 0.3},
            "New York", new double[] {18, 2.55, 1.09, 0.35, 3.0, 1.55, 0.5});
    private static final Map<String, String> CABS = Map.of("London", "Black cab", "New York", "Yellow cab");
    private static final Pattern POINT = Pattern.compile(
            "\\((-?\\d+), (\\S+), (\\S+), (-?\\d+), (-?\\d+), '([^']*)', (\\S+), (\\S+), '(.*)'\\)");

    /** Each point received: time, latitude, longitude, accuracy, trip id, user id, speed, course, description. */
    public final List<String[]> points = Collections.synchronizedList(new ArrayList<>());
    private static SSLContext tls;
    private final HttpServer server;
    private final HttpsServer tracker;
    private final ServerSocket tunnel;
    private int lastTripId;

    /** Starts on free ports and points the JVM's HTTP and HTTPS proxies at them. */
    public Servers() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", this::query);
        server.start();
        tracker = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracker.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tracker.createContext("/packloadv2_3.php", this::packLoad);
        tracker.start();
        tunnel = new ServerSocket(0, 50, server.getAddress().getAddress());
        new Thread(this::tunnel).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
    }

    public void stop() {
        server.stop(0);
        tracker.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
        }
    }

    /** Once per JVM: a key and certificate for the tracker's name, served by it and trusted by HTTPS clients. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("tracker", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", "stand-in", "-alias", "tracker", "-keyalg", "EC",
                    "-dname", "CN=gw.taxitracker.example", "-ext", "SAN=dns:gw.taxitracker.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "stand-in".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "stand-in".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return tls;
    }

    /** The HTTPS proxy: answers each CONNECT and relays its bytes to the tracker. */
    private void tunnel() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        // A real HTTPS proxy connects to the host and port named in the CONNECT line. Here the
        // request line is never parsed, and every tunnel goes to the local tracker, whatever host
        // the client asked for.
        try (client; Socket target = new Socket("127.0.0.1", tracker.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a; last = last << 8 | c) // the request's headers end with a blank line
                if ((c = in.read()) < 0)
                    return;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    target.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException e) {
                }
            });
            back.start();
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException e) {
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        double[] tariff = TARIFFS.get(q.get("city"));
        double[] ends = new double[4];
        try {
            String[] names = {"stLat", "stLon", "eLat", "eLon"};
            for (int i = 0; i < 4; i++)
                ends[i] = Math.toRadians(Double.parseDouble(q.get(names[i])));
        } catch (RuntimeException e) {
            tariff = null;
        }
        if (tariff == null) {
            answer(exchange, 400, "Bad request");
            return;
        }
        double km = 2 * 6371 * Math.asin(Math.sqrt(Math.pow(Math.sin((ends[2] - ends[0]) / 2), 2)
                + Math.cos(ends[0]) * Math.cos(ends[2]) * Math.pow(Math.sin((ends[3] - ends[1]) / 2), 2)));
        long seconds = Math.round(km / tariff[0] * 3600);
        double uber = tariff[1] + tariff[2] * km + tariff[3] * seconds / 60;
        double cab = tariff[4] + tariff[5] * km + tariff[6] * seconds / 60;
        String cabName = CABS.get(q.get("city"));
        String cheaper = uber <= cab ? "Uber" : cabName;
        String share = URLEncoder.encode(cheaper + " is the cheaper ride for my trip", StandardCharsets.UTF_8);
        int tripId;
        synchronized (this) {
            tripId = ++lastTripId;
        }
        answer(exchange, 200, String.format(Locale.US, "<information_start><html><body>"
                + "<p>Uber: %.2f</p><p>%s: %.2f</p><p><b>%s is cheaper</b> for %.1f km.</p>"
                + "<div style=\"display:none\"><tripid>%d</tripid><duration>%d</duration></div>"
                + "<a href=\"http://app.example/twshare/%s\">Tweet</a> <a href=\"http://app.example/sfeedback\">Feedback</a>"
                + " <a href=\"http://app.example/backbtn\">Back</a></body></html><information_end>",
                uber, cabName, cab, cheaper, km, tripId, seconds, share));
    }

    private void packLoad(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<String[]> pack = new ArrayList<>();
        try {
            // PHP with this limit drops the fields past the 1000th and continues with a warning.
            // Here the whole pack is refused instead, and none of its points are kept.
            if (f.size() > 1000) // PHP's default max_input_vars
                throw new IllegalArgumentException("too many entries");
            int number = Integer.parseInt(f.get("number"));
            for (int i = 0; i < number; i++) {
                Matcher m = POINT.matcher(f.get("entry" + i));
                if (!m.matches())
                    throw new IllegalArgumentException("entry" + i);
                String[] point = new String[9];
                for (int g = 0; g < 9; g++)
                    point[g] = m.group(g + 1);
                for (int g : new int[] {1, 2, 6, 7})
                    Float.parseFloat(point[g]);
                pack.add(point);
            }
        } catch (RuntimeException e) {
            answer(exchange, 200, "Rejected: " + e.getMessage());
            return;
        }
        points.addAll(pack);
        answer(exchange, 200, "Got it: " + pack.size());
    }
}
