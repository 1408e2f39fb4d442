// A small replacement for a Sentry server's event intake: it takes the gzip'd JSON events posted to
// /api/<project>/store/ on 127.0.0.1, keeps each, prints it as one line and answers with its id.
// Start: java stubs/SentryServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([0-9a-f]{32})\"");

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final int port;

    public SentryServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A Sentry server also accepts uncompressed bodies and rejects posts without a valid key
        // in the X-Sentry-Auth header or sentry_key; this stub reads every body as gzip and never
        // checks the key.
        server.createContext("/api/", exchange -> {
            String json;
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
            }
            Matcher id = EVENT_ID.matcher(json);
            if (!exchange.getRequestURI().getPath().matches("/api/[^/]+/store/") || !id.find()) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            events.add(json);
            System.out.println(json);
            byte[] answer = ("{\"id\":\"" + id.group(1) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        new SentryServer(Integer.parseInt(args[0]));
    }
}
