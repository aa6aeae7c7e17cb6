/*
 * Stand-in for the licence server, which can't be had here: it logs each activation with its key
 * and device id, and refuses it. No key is valid here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenceServer {
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /**
     * Listens on this machine's loopback address; port 0 takes a free one.
     */
    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String line = "activation refused:";
                for (String pair : read(exchange.getRequestBody()).split("&")) {
                    line += " " + URLDecoder.decode(pair, "UTF-8");
                }
                System.out.println("LicenceServer " + line);
                log.add(line);
                send(exchange, 403, "Licence key not recognised");
            }
        });
        server.start();
    }

    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
