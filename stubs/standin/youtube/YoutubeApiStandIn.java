// Local stand-in for the two YouTube Data API v3 endpoints YoutubePlaylist calls (playlistItems,
// videos), answering from its own data file by the ids asked, and plain thumbnails. The API key is not checked.
// Run: java standin.youtube.YoutubeApiStandIn [port] [data file]; point string YoutubePlaylist_apiBase at it.
package standin.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class YoutubeApiStandIn {
    private final HttpServer server;
    private final JSONObject data;

    public YoutubeApiStandIn(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/youtube/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        String path = exchange.getRequestURI().getPath();
        // Thumbnails are flat PNG squares tinted from the path, while YouTube's thumbnail host
        // serves a JPEG still of the video.
        if (path.startsWith("/youtube/vi/")) {
            BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(path.hashCode() | 0x404040));
            g.fillRect(0, 0, 120, 90);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
            return;
        }
        int status = 200;
        JSONArray items = new JSONArray();
        try {
            JSONObject videos = data.getJSONObject("videos");
            if (path.endsWith("/playlistItems")) {
                JSONArray ids = data.getJSONObject("playlists").optJSONArray(String.valueOf(query.get("playlistId")));
                if (ids == null)
                    status = 404;
                // The whole playlist comes back in one answer with no nextPageToken, while the
                // real endpoint gives at most maxResults items per page, five by default, plus a
                // token for the next page.
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject video = videos.getJSONObject(ids.getString(i));
                    items.put(new JSONObject().put("snippet", new JSONObject()
                            .put("title", video.getString("title"))
                            .put("publishedAt", video.getString("publishedAt"))
                            .put("resourceId", new JSONObject().put("videoId", ids.getString(i)))
                            .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", video.getString("thumbnail"))))));
                }
            } else if (path.endsWith("/videos") && query.containsKey("id")) {
                for (String id : query.get("id").split(",")) {
                    JSONObject video = videos.optJSONObject(id);
                    if (video != null)
                        items.put(new JSONObject().put("id", id).put("statistics", video.getJSONObject("statistics")));
                }
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body;
        try {
            body = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File file = new File(args.length > 1 ? args[1] : "stubs/standin/youtube/youtube-data.json");
        new YoutubeApiStandIn(port, file).start();
        System.out.println("YouTube API stand-in on http://localhost:" + port + "/youtube/v3/");
    }
}
