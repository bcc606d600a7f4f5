/*
 * Stand-in for the game's portal (the real one is not rebuilt here).
 * Run: java stubs/PortalStandIn.java <port> <body>   (port 0 picks a free one; the first line
 * printed names the port). It answers GET /api/town/stats with the body it was given.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PortalStandIn {
    public static void main(String[] args) throws IOException {
        byte[] body = args[1].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/api/town/stats", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("portal listening on port " + server.getAddress().getPort());
    }
}
