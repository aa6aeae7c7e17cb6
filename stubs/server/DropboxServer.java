/*
 * Stand-in for Dropbox's API server, which can't be had here: POST /2/files/list_folder and
 * POST /2/files/upload over HTTPS, served from a local folder for one access token. A wrong token
 * gets 401 and a missing folder 409 path/not_found, as Dropbox answers.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {
    private final HttpsServer server;
    private final File root;
    private final String token;

    /**
     * Serves root on this machine's loopback address with the key and certificate of a PKCS12
     * keystore (the Dropbox SDK names no port, so Dropbox's own, 443, is the one it reaches).
     */
    public DropboxServer(File root, String token, String keystore, String password, int port) throws Exception {
        this.root = root;
        this.token = token;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/2/files/list_folder", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                listFolder(exchange);
            }
        });
        server.createContext("/2/files/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private boolean authorised(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        exchange.getRequestBody().close();
        sendJson(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        return false;
    }

    private void listFolder(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        String path = field(LicenceServer.read(exchange.getRequestBody()), "path");
        File[] children = new File(root, path).listFiles();
        // A path that names a file also lands here and gets path/not_found, whereas Dropbox
        // answers path/not_folder for it.
        if (children == null) {
            sendJson(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            return;
        }
        Arrays.sort(children);
        StringBuilder json = new StringBuilder("{\"entries\":[");
        for (int i = 0; i < children.length; i++) {
            json.append(i > 0 ? "," : "").append(metadata(path + "/" + children[i].getName(), children[i]));
        }
        // The recursive and limit arguments are ignored, and every entry comes back in one reply
        // with has_more false; Dropbox can page its results and list subfolders recursively.
        json.append("],\"cursor\":\"").append(Long.toHexString(System.currentTimeMillis())).append("\",\"has_more\":false}");
        sendJson(exchange, 200, json.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!authorised(exchange)) {
            return;
        }
        String path = field(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path");
        // Paths map straight onto the local disk, so case matters wherever the disk is
        // case-sensitive, whereas Dropbox paths are case-insensitive.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // The mode and autorename arguments are ignored and an existing file is always
        // overwritten, whereas Dropbox's default mode, add, does not overwrite an existing file.
        try (InputStream in = exchange.getRequestBody(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        sendJson(exchange, 200, metadata(path, file));
    }

    private static String metadata(String path, File file) {
        String common = "\"name\":" + quote(file.getName()) + ",\"id\":\"id:" + Integer.toHexString(path.hashCode())
                + "\",\"path_lower\":" + quote(path.toLowerCase()) + ",\"path_display\":" + quote(path);
        if (file.isDirectory()) {
            return "{\".tag\":\"folder\"," + common + "}";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(file.lastModified()));
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time
                + "\",\"rev\":\"" + String.format("%016x", file.lastModified()) + "\",\"size\":" + file.length() + "}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        LicenceServer.send(exchange, status, json);
    }
}
