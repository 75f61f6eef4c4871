/*
 * Stand-in for the game's online score server, which can't be had here. It runs on the JDK alone:
 *
 *     java stubs/backend/ScoreServer.java PORT
 *
 * and keeps the scores in memory, apart for each game, series and country:
 * - GET /backend/globalhighscore.asp?game=..&series=..&country=..&top=N answers the N highest
 *   scores stored for them, highest first, as name~~score~~name~~score (empty when none);
 * - GET /backend/submitscore.asp?game=..&series=..&country=..&name=..&score=.. stores one score;
 *   a missing name or a score that is not a number gets 400.
 * The game keeps its own URLs; its JVM reaches this server as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private record Score(String name, int score) {
    }

    // The scores of each "game/series/country"; the server's one thread alone touches them.
    private static final Map<String, List<Score>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/globalhighscore.asp", ScoreServer::topScores);
        server.createContext("/backend/submitscore.asp", ScoreServer::submitScore);
        server.start();
        System.out.println("Score server listening on port " + port);
    }

    private static void topScores(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Integer top = number(query.get("top"));
        if (top == null) {
            answer(exchange, 400, "top must be a number");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Score score : table(query).stream().limit(top).toList()) {
            body.append(body.length() == 0 ? "" : "~~").append(score.name()).append("~~").append(score.score());
        }
        answer(exchange, 200, body.toString());
    }

    private static void submitScore(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String name = query.get("name");
        Integer score = number(query.get("score"));
        if (name == null || name.isEmpty() || score == null) {
            answer(exchange, 400, "name and a numeric score are needed");
            return;
        }
        List<Score> table = table(query);
        table.add(new Score(name, score));
        // Highest first; a tie keeps the earlier score ahead.
        table.sort((a, b) -> Integer.compare(b.score(), a.score()));
        answer(exchange, 200, "OK");
    }

    private static List<Score> table(Map<String, String> query) {
        String key = query.get("game") + "/" + query.get("series") + "/" + query.get("country");
        return scores.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
