// Stand-in for the analytics server at BuildConfig.SERVER_URL_POST_CHANNEL, which can't be had here.
// Run: java stubs/AnalyticsServer.java PORT. It listens on 127.0.0.1; the SDK reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so its URL stays as it is.
// A post with a referrer gets the channel from the referrer's utm_source and utm_campaign,
// any other post is base data and gets "0". It prints one line a post.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsServer {
    public static void main (String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = "0";
            if (form.containsKey("referrer")) {
                Map<String, String> referrer = parse(form.get("referrer"));
                String ch = referrer.get("utm_source");
                String subCh = referrer.getOrDefault("utm_campaign", "");
                answer = ch == null ? "{\"code\":1}"
                        : "{\"code\":0,\"msg\":{\"ch\":" + quote(ch) + ",\"sub_ch\":" + quote(subCh) + "}}";
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("AnalyticsServer listening on 127.0.0.1:" + port);
    }

    private static Map<String, String> parse (String form) {
        Map<String, String> fields = new TreeMap<>();
        for (String piece : form.split("&")) {
            String[] keyValue = piece.split("=", 2);
            if (keyValue.length == 2) {
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote (String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
