/*
 * A STAND-IN, not a product of its own: the outside video site whose search API the editor's movie search
 * (ViewJde.getMovie, ~.jd?~=getMovie@Jde&searchKey=...&videoType=...) asks can't be reached here. This small HTTP
 * service on this machine answers that search (method=item.search, kw, pageNo, pageSize, channelId) from a short
 * list of videos of its own, by keyword (in the title or the tags) and channel (0 or empty: any), as JSON.
 * The application reaches it through the JVM's standard HTTP proxy settings, which point the code's fixed address
 * here; loopback addresses stay direct. Start it with `java stubs/video/VideoSearch.java [port]` (port 8089 by
 * default), then the application with MAVEN_OPTS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089" (README).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VideoSearch {
    /** The videos: code, channel, title, tags, seconds. */
    private static final String[][] VIDEOS = {
            { "v1001", "1", "城市晚间新闻", "新闻 城市", "600" },
            { "v1002", "1", "World news tonight", "news world", "900" },
            { "v2001", "2", "钢琴独奏会", "音乐 钢琴", "1800" },
            { "v2002", "2", "Piano and violin", "music piano violin", "1500" },
            { "v3001", "3", "长江纪录片", "电影 纪录片 长江", "3600" },
            { "v3002", "3", "The river film", "film river", "5400" } };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/gw", VideoSearch::search);
        server.start();
        System.out.println("Video search stand-in on 127.0.0.1:" + port);
    }

    private static void search(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
        }
        if (!"item.search".equals(q.get("method"))) {
            send(ex, 400, "{\"error\":\"unknown method\"}");
            return;
        }
        String kw = q.getOrDefault("kw", "").trim().toLowerCase(Locale.ROOT), channel = q.getOrDefault("channelId", "");
        List<String[]> found = new ArrayList<>();
        for (String[] v : VIDEOS)
            if ((channel.isEmpty() || channel.equals("0") || channel.equals(v[1]))
                    && (v[2].toLowerCase(Locale.ROOT).contains(kw) || v[3].contains(kw)))
                found.add(v);
        int pageNo = Math.max(number(q.get("pageNo"), 1), 1), pageSize = Math.max(number(q.get("pageSize"), 20), 1);
        StringBuilder json = new StringBuilder("{\"page\":{\"pageNo\":" + pageNo + ",\"pageSize\":" + pageSize
                + ",\"totalCount\":" + found.size() + "},\"results\":[");
        for (int i = (pageNo - 1) * pageSize, n = 0; i < found.size() && n < pageSize; i++, n++) {
            String[] v = found.get(i);
            json.append(n > 0 ? "," : "").append("{\"itemCode\":\"").append(v[0]).append("\",\"channelId\":").append(v[1])
                    .append(",\"title\":\"").append(v[2]).append("\",\"tags\":\"").append(v[3]).append("\",\"totalTime\":")
                    .append(v[4]).append("}");
        }
        send(ex, 200, json.append("]}").toString());
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
