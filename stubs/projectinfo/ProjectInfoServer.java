/*
 * Stand-in for the project-info service that ProjectInfoApi talks to: a small HTTP server on
 * 127.0.0.1, written from what the client sends and reads.
 *   GET /index.php           {"status":"{\"code\":2000}"}, or the code given at start
 *   GET /v2/app.php?b=TOKEN  checks the token's checksum, then answers
 *                            {"data": base64(JSON {"appinfo": <the project's appinfo, as JSON text>})}
 *   GET /NAME                the file NAME beside the data file (the loading image)
 * The data file is a properties file: project name = appinfo JSON. It is read on each request.
 * Usage: java -cp target/classes projectinfo.ProjectInfoServer PORT DATA_FILE [STATUS_CODE]
 */
package projectinfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

public final class ProjectInfoServer {
    /** The API key that the client appends to the signed text before hashing it. */
    private static final String API_KEY = "API_KEY_PLACEHOLDER";

    public static void main(String[] args) throws IOException {
        int statusCode = args.length > 2 ? Integer.parseInt(args[2]) : 2000;
        start(Integer.parseInt(args[0]), Paths.get(args[1]), statusCode);
        System.out.println("project-info stand-in on http://127.0.0.1:" + args[0] + ", status code " + statusCode);
    }

    public static HttpServer start(int port, Path dataFile, int statusCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/index.php", exchange ->
                reply(exchange, 200, "{\"status\":\"{\\\"code\\\":" + statusCode + "}\"}", "application/json"));
        server.createContext("/v2/app.php", exchange -> appInfo(exchange, dataFile));
        server.createContext("/", exchange -> {
            Path file = dataFile.resolveSibling(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.getParent().equals(dataFile.getParent()) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
            } else {
                reply(exchange, 404, "not found", "text/plain");
            }
        });
        server.start();
        return server;
    }

    private static void appInfo(HttpExchange exchange, Path dataFile) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = query != null && query.startsWith("b=") ? query.substring(2).split("\\.") : new String[0];
        String mechanism, projectName, timestamp;
        try {
            if (parts.length != 4) {
                throw new IllegalArgumentException("a token has four parts");
            }
            mechanism = tokenPart(parts[0]);
            projectName = tokenPart(parts[1]);
            timestamp = tokenPart(parts[2]);
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, e.getMessage(), "text/plain");
            return;
        }
        String signed = "mechanism=" + mechanism + "&projectname=" + projectName + "&timestamp=" + timestamp;
        if (!md5Hex(signed + API_KEY).equals(parts[3])) {
            reply(exchange, 403, "checksum does not match", "text/plain");
            return;
        }
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        String appInfo = data.getProperty(projectName);
        if (appInfo == null) {
            reply(exchange, 404, "unknown project " + projectName, "text/plain");
            return;
        }
        String decoded = "{\"appinfo\":\"" + appInfo.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        String encoded = Base64.getEncoder().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
        reply(exchange, 200, "{\"data\":\"" + encoded + "\"}", "application/json");
    }

    /** A token part is the base64url form of a JSON string; this gives the string. */
    private static String tokenPart(String part) {
        String json = new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
        if (json.length() < 2 || !json.startsWith("\"") || !json.endsWith("\"")) {
            throw new IllegalArgumentException("a token part is a JSON string");
        }
        return json.substring(1, json.length() - 1);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body, String type) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
