// Stand-in for the card-payment and tracking server: a small HTTP server on this machine. It takes
// orders and answers FAIL to them, unless a test has set paid: then an order gets a number, its
// confirmation answers OK and its result SUCCESS. Tracking calls (/track) are answered OK.
// Run alone: java -cp target/classes cardpay.CardPayServer [port]   (the app's billing_server setting)
package cardpay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CardPayServer implements Runnable {
    /** Set only by a test. */
    public volatile boolean paid;
    private final ServerSocket socket;
    private int orders;

    public CardPayServer(int port) throws IOException {
        socket = new ServerSocket(port);
        Thread t = new Thread(this, "CardPayServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return socket.getLocalPort(); }

    public void close() throws IOException { socket.close(); }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {}
                byte[] body = answer(request.length > 1 ? request[1] : "/").getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a broken connection or the closed socket
            }
        }
    }

    private synchronized String answer(String target) {
        String path = target.split("\\?")[0];
        if (path.endsWith("/track")) return "OK";
        if (!paid) return "FAIL";
        if (path.endsWith("/order")) return "OK " + ++orders;
        if (path.endsWith("/confirm")) return "OK " + param(target, "order");
        return path.endsWith("/result") ? "SUCCESS" : "FAIL";
    }

    private static String param(String target, String name) {
        for (String p : target.substring(target.indexOf('?') + 1).split("&"))
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    public static void main(String[] args) throws Exception {
        new CardPayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        Thread.currentThread().join();
    }
}
