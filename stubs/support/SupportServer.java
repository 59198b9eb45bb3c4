/*
 * Stand-in for the support server that takes the app's problem reports (the maker's service,
 * which cannot be had here). POST /report takes a report as JSON; the server keeps it and answers
 * 200 when it has a description, 400 when not. The app finds it through its report_server_url
 * setting. Run alone: java support.SupportServer [PORT] (8099).
 */
package support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SupportServer {
    public static final int PORT = 8099;
    /** The reports taken, as the JSON they came in. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new SupportServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    public SupportServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/report", this::report);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void report(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String answer = "{\"result\":\"rejected\"}";
        try {
            JsonObject report = JsonParser.parseString(body).getAsJsonObject();
            if ("POST".equals(exchange.getRequestMethod()) && report.has("des") && !report.get("des").getAsString().isEmpty()) {
                reports.add(body);
                status = 200;
                answer = "{\"result\":\"received\",\"id\":" + reports.size() + "}";
            }
        } catch (RuntimeException e) {
            // not a JSON report
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }
}
