/*
 * handle picks each reply by request method and by the path below /mirror-api/. readForm decodes
 * the bodies of error and time-saved posts, and respond sends every reply as UTF-8 JSON and closes
 * the connection. Tests construct it directly with a temporary data folder; main parses option
 * pairs, defaulting to port 3080 and latest version 1.0.0:1.
 */
package com.telnenix.mirror.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the product's web API, which cannot be had here. It serves, on localhost only, the
 * endpoints that the server's MirrorApi calls. As a licence server it always refuses: every
 * licence is unknown and no trial can be started. It answers the latest version it is configured
 * with and its clock, stores each error report (all its form fields) in its data folder, and
 * records each time-saved post there.
 *
 * Arguments: [--port 3080] [--data DIR] [--latest-version NAME:CODE]
 */
public class MirrorApiStandIn {

    private final HttpServer mServer;
    private final File mDataDir;
    private final String mLatestName;
    private final int mLatestCode;

    public MirrorApiStandIn(int port, File dataDir, String latestName, int latestCode) throws IOException {
        mDataDir = dataDir;
        mLatestName = latestName;
        mLatestCode = latestCode;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/mirror-api/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = 3080;
        File data = new File("mirror-api-data");
        String latest = "1.0.0:1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = new File(args[i + 1]); break;
                case "--latest-version": latest = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        String[] version = latest.split(":");
        new MirrorApiStandIn(port, data, version[0], Integer.parseInt(version[1]));
        System.out.println("MirrorApi stand-in on http://localhost:" + port + "/mirror-api/, data in "
                + data.getAbsolutePath());
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mirror-api/".length());
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.matches("licenses/[^/]+/macs") || method.equals("GET") && path.matches("licenses/[^/]+")) {
            respond(exchange, 404, error("License", "DoesntExist", "No licence with this key exists."));
        } else if (method.equals("POST") && path.equals("trials")) {
            respond(exchange, 403, error("Trial", "TrialRefused", "No trial can be started."));
        } else if (method.equals("GET") && path.equals("version")) {
            respond(exchange, 200, "{\"latest\":{\"versionName\":\"" + mLatestName + "\",\"versionCode\":" + mLatestCode + "}}");
        } else if (method.equals("GET") && path.equals("current-millis")) {
            respond(exchange, 200, "{\"currentMillis\":" + System.currentTimeMillis() + "}");
        } else if (method.equals("POST") && path.equals("errors")) {
            StringBuilder report = new StringBuilder();
            for (Map.Entry<String, String> field : readForm(exchange).entrySet()) {
                report.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            }
            File dir = new File(mDataDir, "errors");
            FileUtils.forceMkdir(dir);
            FileUtils.writeStringToFile(new File(dir, "report-" + (dir.list().length + 1) + ".txt"),
                    report.toString(), StandardCharsets.UTF_8);
            respond(exchange, 200, "{}");
        } else if (method.equals("POST") && path.equals("time-saved")) {
            FileUtils.writeStringToFile(new File(mDataDir, "time-saved.txt"),
                    readForm(exchange).get("savedSeconds") + "\n", StandardCharsets.UTF_8, true);
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, error("Api", "NotFound", "No such endpoint: " + method + " " + path));
        }
    }

    private static String error(String category, String name, String description) {
        return "{\"category\":\"" + category + "\",\"error\":{\"name\":\"" + name
                + "\",\"description\":\"" + description + "\"}}";
    }

    /** The form's fields in their order, decoded with the charset the request names. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Charset charset = contentType.contains("charset=")
                ? Charset.forName(contentType.substring(contentType.indexOf("charset=") + 8).trim())
                : StandardCharsets.ISO_8859_1;
        String body = IOUtils.toString(exchange.getRequestBody(), charset);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
            }
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // No connection outlives a request, so a client never reuses one of a stopped stand-in.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
