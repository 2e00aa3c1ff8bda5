/*
 * Stand-in for an Xtream-style IPTV panel (plain JDK HttpServer on 127.0.0.1, ephemeral port; the user types
 * http://127.0.0.1:PORT as DNS). Everything is computed from stubs/panel/catalog.json:
 * - /player_api.php?username=&password=[&action=...]: no action → user_info (auth, status); get_live_categories,
 *   get_vod_categories, get_series_categories, get_live_streams, get_vod_streams, get_series (optional
 *   category_id), get_vod_info (vod_id), get_series_info (series_id). Credentials that are wrong or not "Active"
 *   get {"user_info":{"auth":0}}: HTTP 200 without an action (a login answer), 401 with one.
 * - /live/U/P/ID.ts (a short MPEG-TS byte stream, chunked, no length), /live/U/P/ID.m3u8 (a live HLS playlist;
 *   the player stand-in reads only its start, so its segments are not served), /movie/U/P/ID.EXT and
 *   /series/U/P/ID.EXT (a tiny MP4: ftyp + moov/mvhd, timescale 1000, duration = the item's duration_secs).
 *   Unknown id → 404, bad credentials → 401.
 * - /images/NAME.png from stubs/panel/images; catalog "icon" NAME becomes BASE/images/NAME.png, BASE taken from
 *   the request's Host header.
 * Failing on purpose: an item's "fail_ext" makes its media path with that extension answer HTTP 500. Live 104
 * "Arena Futebol" has fail_ext "ts": its .ts candidate fails and the .m3u8 one plays (player fallback).
 */
package site.priridor.standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static site.priridor.standins.StandIns.json;
import static site.priridor.standins.StandIns.send;
import static site.priridor.standins.StandIns.str;

/**
 * Routes each request by path to an API answer, a PNG file or a media body, all built from the
 * catalog read once in the constructor; start must run before port, baseUrl or stop, because they
 * read the server it creates. Its login answer carries only auth and status in user_info and no
 * server_info object, unlike a real Xtream panel, which also returns account fields such as
 * username, expiry and connection limits, plus server details.
 */
public final class XtreamPanel {
    private final JsonObject catalog;
    private final Path images;
    private HttpServer server;

    public XtreamPanel(Path dir) throws IOException {
        catalog = JsonParser.parseString(Files.readString(dir.resolve("catalog.json"))).getAsJsonObject();
        images = dir.resolve("images");
    }

    /** Binds 127.0.0.1 on an ephemeral port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> StandIns.serve(ex, this::handle));
        server.setExecutor(StandIns.pool("standins-panel"));
        server.start();
        return port();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        if (path.equals("/player_api.php")) {
            api(ex, StandIns.query(ex.getRequestURI()), base);
        } else if (p.length == 3 && p[1].equals("images") && p[2].endsWith(".png") && Files.isRegularFile(images.resolve(p[2]))) {
            send(ex, 200, "image/png", Files.readAllBytes(images.resolve(p[2])));
        } else if (p.length == 5 && (p[1].equals("live") || p[1].equals("movie") || p[1].equals("series"))) {
            media(ex, p);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The catalog user with these credentials, or null. */
    private JsonObject user(String name, String pass) {
        for (JsonElement e : catalog.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "username").equals(name) && str(u, "password").equals(pass)) return u;
        }
        return null;
    }

    private static boolean active(JsonObject u) { return u != null && "Active".equals(str(u, "status")); }

    private void api(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        JsonObject u = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        JsonObject out = new JsonObject();
        if (!active(u)) {
            JsonObject info = new JsonObject();
            info.addProperty("auth", 0);
            if (u != null) info.addProperty("status", str(u, "status"));
            out.add("user_info", info);
            json(ex, action.isEmpty() ? 200 : 401, out);
            return;
        }
        String cat = q.getOrDefault("category_id", "");
        switch (action) {
            case "":
                JsonObject info = new JsonObject();
                info.addProperty("auth", 1);
                info.addProperty("status", str(u, "status"));
                out.add("user_info", info);
                json(ex, 200, out);
                return;
            case "get_live_categories": json(ex, 200, catalog.get("live_categories")); return;
            case "get_vod_categories": json(ex, 200, catalog.get("vod_categories")); return;
            case "get_series_categories": json(ex, 200, catalog.get("series_categories")); return;
            case "get_live_streams": json(ex, 200, list("live", cat, base)); return;
            case "get_vod_streams": json(ex, 200, list("movies", cat, base)); return;
            case "get_series": json(ex, 200, list("series", cat, base)); return;
            // Here get_vod_info answers with the info object only; a real Xtream panel also sends
            // a movie_data object with the stream id and container extension.
            case "get_vod_info": json(ex, 200, vodInfo(find("movies", "stream_id", q.get("vod_id")), base)); return;
            case "get_series_info": json(ex, 200, seriesInfo(find("series", "series_id", q.get("series_id")), base)); return;
            default: json(ex, 200, new JsonArray());
        }
    }

    private JsonObject find(String kind, String key, String id) {
        for (JsonElement e : catalog.getAsJsonArray(kind)) {
            if (str(e.getAsJsonObject(), key).equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject episode(String id) {
        for (JsonElement s : catalog.getAsJsonArray("series")) {
            for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("seasons").entrySet()) {
                for (JsonElement e : season.getValue().getAsJsonArray()) {
                    if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String image(String base, JsonObject item) { return base + "/images/" + str(item, "icon") + ".png"; }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k)) to.add(k, from.get(k));
    }

    private JsonArray list(String kind, String cat, String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray(kind)) {
            JsonObject c = e.getAsJsonObject();
            if (!cat.isEmpty() && !cat.equals(str(c, "category_id"))) continue;
            JsonObject o = new JsonObject();
            copy(c, o, "name", "stream_id", "series_id", "category_id");
            if (kind.equals("series")) {
                o.addProperty("cover", image(base, c));
            } else {
                o.addProperty("stream_icon", image(base, c));
                copy(c, o, "container_extension");
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject vodInfo(JsonObject m, String base) {
        JsonObject out = new JsonObject();
        if (m == null) { out.add("info", new JsonArray()); return out; }
        JsonObject info = new JsonObject();
        copy(m, info, "plot", "genre", "releasedate", "rating");
        info.addProperty("movie_image", image(base, m));
        out.add("info", info);
        return out;
    }

    private JsonObject seriesInfo(JsonObject s, String base) {
        JsonObject out = new JsonObject();
        if (s == null) { out.add("info", new JsonArray()); out.add("episodes", new JsonArray()); return out; }
        JsonObject info = new JsonObject();
        copy(s, info, "plot", "genre", "releaseDate", "rating");
        info.addProperty("cover", image(base, s));
        out.add("info", info);
        JsonObject episodes = new JsonObject();
        for (Map.Entry<String, JsonElement> season : s.getAsJsonObject("seasons").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement e : season.getValue().getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                JsonObject ep = new JsonObject();
                ep.addProperty("id", str(c, "id"));
                copy(c, ep, "episode_num", "title", "container_extension");
                JsonObject epInfo = new JsonObject();
                epInfo.addProperty("movie_image", image(base, s));
                ep.add("info", epInfo);
                list.add(ep);
            }
            episodes.add(season.getKey(), list);
        }
        out.add("episodes", episodes);
        return out;
    }

    /** p = ["", type, user, pass, "ID.EXT"]. */
    private void media(HttpExchange ex, String[] p) throws IOException {
        if (!active(user(p[2], p[3]))) { send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8)); return; }
        int dot = p[4].lastIndexOf('.');
        String id = dot < 0 ? p[4] : p[4].substring(0, dot);
        String ext = dot < 0 ? "" : p[4].substring(dot + 1);
        JsonObject item = p[1].equals("live") ? find("live", "stream_id", id)
                : p[1].equals("movie") ? find("movies", "stream_id", id) : episode(id);
        if (item == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        if (ext.equals(str(item, "fail_ext"))) {
            send(ex, 500, "text/plain", "Stream failed on purpose".getBytes(StandardCharsets.UTF_8));
        } else if (p[1].equals("live") && ext.equals("m3u8")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            // The segment URIs listed here are relative names that this server never serves,
            // unlike a real panel, whose live playlists point at segments that can be fetched.
            for (int i = 0; i < 3; i++) m3u.append("#EXTINF:2.0,\n").append(id).append('/').append(i).append(".ts\n");
            send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if (p[1].equals("live")) {
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] packet = new byte[188];
            // Sends exactly 64 packets, each filled with 0xFF after its four-byte header, and then
            // ends, whereas a real panel's live .ts keeps streaming actual audio and video.
            for (int i = 0; i < 64; i++) {
                java.util.Arrays.fill(packet, (byte) 0xFF);
                packet[0] = 0x47;
                packet[1] = (byte) (i == 0 ? 0x40 : 0x41); // PID 0 (PAT) first, then PID 0x100
                packet[2] = 0;
                packet[3] = (byte) (0x10 | (i & 0x0F));
                out.write(packet);
            }
        } else {
            // The MP4 holds a movie header with a duration but no tracks or samples, so a player
            // can read its length but finds nothing to play, unlike a real panel's files.
            send(ex, 200, "video/mp4", mp4(item.get("duration_secs").getAsLong() * 1000L));
        }
    }

    /** ftyp + moov holding only an mvhd with timescale 1000 and the given duration in ms. */
    private static byte[] mp4(long durationMs) {
        ByteBuffer b = ByteBuffer.allocate(144);
        b.putInt(28).put(ascii("ftypisom")).putInt(0x200).put(ascii("isomiso2mp41"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0);
        b.putInt(1000).putInt((int) durationMs).putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) b.putInt(m);
        b.put(new byte[24]).putInt(2);
        return b.array();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
}
