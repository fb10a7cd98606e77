// Stand-in for the game's redeem (federation) server: a small local HTTP server. It knows the codes it
// is given and answers GET /redeem?code=CODE with 200 and what the code grants (here an amount of
// cash), 404 for an unknown code and 400 when no code is sent.
// Run: java -cp target/classes redeem.RedeemServer PORT CODE=GRANT ...
package redeem;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class RedeemServer {
    private final HttpServer server;

    /** Listens on this machine's loopback address; port 0 picks a free port. */
    public RedeemServer(int port, Map<String, String> codes) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/redeem", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String code = query != null && query.startsWith("code=")
                    ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
            String grant = codes.get(code);
            int status = code.isEmpty() ? 400 : grant == null ? 404 : 200;
            byte[] body = (status == 200 ? grant : status == 404 ? "unknown code" : "no code")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Map<String, String> codes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            codes.put(kv[0], kv[1]);
        }
        System.out.println("redeem server on port " + new RedeemServer(Integer.parseInt(args[0]), codes).port());
    }
}
