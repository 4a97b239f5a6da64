// Stand-in for an Xtream-style IPTV panel (player_api.php, xmltv.php, get.php, streams), for tests and runs here.
package com.dratatix.player.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an Xtream-style IPTV panel (XtreamClient, M3uStore, XmltvRepository, Timeshift,
 * GrabEngine): player_api.php, get.php (M3U), xmltv.php and stream bytes under /live, /movie,
 * /series and /timeshift. Every answer is computed from catalog.json and the request; programme
 * times are laid out around the current clock. Listens on 127.0.0.1 with a free port.
 */
public final class PanelStub {

    /** The catalogue (catalog.json on the test class path). */
    public static final JSONObject CATALOG = load();
    /** Credentials the panel accepts. */
    public static final String USER = CATALOG.optJSONObject("account").optString("username");
    public static final String PASS = CATALOG.optJSONObject("account").optString("password");

    private static final int TS_PACKET = 188;
    private static final DateTimeFormatter XMLTV_TIME =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EPG_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TIMESHIFT_START =
            DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private String base = "";

    /** Starts the panel and returns its base URL, "http://127.0.0.1:PORT". */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts the panel on [port] (0: a free one), as a panel that comes back where it was. */
    public String start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        return base;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        switch (path.get(0)) {
            case "player_api.php":
                return api(url);
            case "get.php":
                return m3u(url);
            case "xmltv.php":
                return xmltv(url);
            case "live":
            case "movie":
            case "series":
            case "timeshift":
                return stream(request, path);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static boolean authorized(String user, String pass) {
        return USER.equals(user) && PASS.equals(pass);
    }

    // ---- player_api.php ------------------------------------------------------------------

    private MockResponse api(HttpUrl url) throws JSONException {
        if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) {
            return json(new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
        }
        String action = url.queryParameter("action");
        if (action == null) return json(login());
        String categoryId = url.queryParameter("category_id");
        switch (action) {
            case "get_live_categories":
                return json(CATALOG.getJSONArray("live_categories"));
            case "get_vod_categories":
                return json(CATALOG.getJSONArray("vod_categories"));
            case "get_series_categories":
                return json(CATALOG.getJSONArray("series_categories"));
            case "get_live_streams":
                // Each row carries only the listed catalogue fields plus num, unlike a real Xtream
                // panel, whose stream and series rows also carry fields such as stream_icon and
                // stream_type; client code that reads those gets nothing from this stub.
                return json(rows("live", categoryId, "stream_id", "name", "category_id", "epg_channel_id",
                        "tv_archive", "tv_archive_duration"));
            case "get_vod_streams":
                return json(rows("vod", categoryId, "stream_id", "name", "category_id", "container_extension",
                        "rating", "release_date"));
            case "get_series":
                return json(rows("series", categoryId, "series_id", "name", "category_id", "rating",
                        "release_date", "genre", "plot", "youtube_trailer"));
            case "get_vod_info":
                return json(vodInfo(number(url.queryParameter("vod_id"))));
            case "get_series_info":
                return json(seriesInfo(number(url.queryParameter("series_id"))));
            case "get_short_epg":
                String limit = url.queryParameter("limit");
                return json(shortEpg(number(url.queryParameter("stream_id")),
                        limit == null ? 4 : (int) number(limit)));
            default:
                return json(new JSONArray());
        }
    }

    private JSONObject login() throws JSONException {
        JSONObject account = CATALOG.getJSONObject("account");
        long now = nowSec();
        JSONObject user = new JSONObject()
                .put("username", USER)
                .put("auth", 1)
                .put("status", account.optString("status"))
                .put("exp_date", String.valueOf(now + account.optLong("expires_in_days") * 86400))
                .put("active_cons", String.valueOf(account.optInt("active_cons")))
                .put("created_at", String.valueOf(now - account.optLong("created_days_ago") * 86400))
                .put("max_connections", String.valueOf(account.optInt("max_connections")));
        JSONObject info = new JSONObject()
                .put("url", "127.0.0.1")
                .put("port", String.valueOf(server.getPort()))
                .put("server_protocol", "http")
                .put("timezone", CATALOG.getJSONObject("server").optString("timezone"));
        return new JSONObject().put("user_info", user).put("server_info", info);
    }

    /** A list action's rows: the fields keys of each catalogue row in the category, numbered. */
    private static JSONArray rows(String list, String categoryId, String... keys) throws JSONException {
        JSONArray all = CATALOG.getJSONArray(list);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (inCategory(row, categoryId)) out.put(pick(row, keys).put("num", i + 1));
        }
        return out;
    }

    private JSONObject vodInfo(long vodId) throws JSONException {
        JSONObject m = find("vod", "stream_id", vodId);
        // Panels answer an unknown id with an empty info.
        if (m == null) return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        int minutes = m.optInt("minutes");
        JSONObject info = pick(m, "name", "rating", "genre", "plot", "cast", "director", "youtube_trailer")
                .put("releaseDate", m.optString("release_date"))
                .put("duration_secs", minutes * 60)
                .put("duration", clock(minutes));
        return new JSONObject()
                .put("info", info)
                .put("movie_data", pick(m, "stream_id", "name", "category_id", "container_extension"));
    }

    private JSONObject seriesInfo(long seriesId) throws JSONException {
        JSONObject s = find("series", "series_id", seriesId);
        if (s == null) return new JSONObject().put("info", new JSONArray()).put("episodes", new JSONArray());
        JSONObject episodes = new JSONObject();
        JSONArray seasons = s.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            int number = season.optInt("season");
            JSONArray eps = season.getJSONArray("episodes");
            JSONArray rows = new JSONArray();
            for (int j = 0; j < eps.length(); j++) {
                JSONObject e = eps.getJSONObject(j);
                int minutes = e.optInt("minutes");
                rows.put(new JSONObject()
                        .put("id", e.optString("id"))
                        .put("episode_num", j + 1)
                        .put("title", e.optString("title"))
                        .put("container_extension", e.optString("container_extension"))
                        .put("season", number)
                        .put("info", new JSONObject()
                                .put("duration_secs", minutes * 60)
                                .put("duration", clock(minutes))));
            }
            episodes.put(String.valueOf(number), rows);
        }
        return new JSONObject()
                .put("info", pick(s, "name", "rating", "genre", "plot", "cast", "director", "youtube_trailer",
                        "category_id").put("releaseDate", s.optString("release_date")))
                .put("episodes", episodes);
    }

    /** Current and coming programmes of a channel, titles and descriptions in base64. */
    private JSONObject shortEpg(long streamId, int limit) throws JSONException {
        JSONArray listings = new JSONArray();
        JSONObject channel = find("live", "stream_id", streamId);
        if (channel != null) {
            long now = nowSec();
            for (Programme p : programmes(channel, now)) {
                if (listings.length() >= limit) break;
                if (p.stop <= now) continue;
                listings.put(new JSONObject()
                        .put("title", base64(p.title))
                        .put("start", EPG_TIME.format(Instant.ofEpochSecond(p.start)))
                        .put("end", EPG_TIME.format(Instant.ofEpochSecond(p.stop)))
                        .put("description", base64(p.desc))
                        .put("start_timestamp", String.valueOf(p.start))
                        .put("stop_timestamp", String.valueOf(p.stop))
                        .put("now_playing", p.start <= now ? 1 : 0));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    // ---- get.php and xmltv.php -----------------------------------------------------------

    /** The live channels as M3U; type=m3u_plus adds tvg attributes, output=m3u8 (or hls) gives HLS URLs. */
    private MockResponse m3u(HttpUrl url) throws JSONException {
        if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) {
            return new MockResponse().setResponseCode(403);
        }
        boolean plus = "m3u_plus".equals(url.queryParameter("type"));
        String output = url.queryParameter("output");
        String ext = "m3u8".equals(output) || "hls".equals(output) ? "m3u8" : "ts";
        StringBuilder out = new StringBuilder("#EXTM3U");
        if (plus) out.append(" url-tvg=\"").append(base).append("/xmltv.php?username=").append(query(USER))
                .append("&password=").append(query(PASS)).append('"');
        out.append('\n');
        JSONArray live = CATALOG.getJSONArray("live");
        for (int i = 0; i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            String name = c.optString("name");
            out.append("#EXTINF:-1");
            if (plus) {
                // tvg-logo is always written empty here, unlike a real panel's m3u_plus list,
                // which fills it with the channel's icon URL when one is set.
                out.append(" tvg-id=\"").append(c.optString("epg_channel_id"))
                        .append("\" tvg-name=\"").append(name)
                        .append("\" tvg-logo=\"\" group-title=\"")
                        .append(categoryName("live_categories", c.optString("category_id"))).append('"');
            }
            out.append(',').append(name).append('\n');
            out.append(base).append("/live/").append(segment(USER)).append('/').append(segment(PASS))
                    .append('/').append(c.optLong("stream_id")).append('.').append(ext).append('\n');
        }
        return new MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody(out.toString());
    }

    /** XMLTV of every channel: channels first, then programmes from two days back to one day ahead. */
    private MockResponse xmltv(HttpUrl url) throws JSONException {
        if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) {
            return new MockResponse().setResponseCode(403);
        }
        JSONArray live = CATALOG.getJSONArray("live");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (int i = 0; i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            out.append("  <channel id=\"").append(xml(c.optString("epg_channel_id"))).append("\"><display-name>")
                    .append(xml(c.optString("name"))).append("</display-name></channel>\n");
        }
        long now = nowSec();
        for (int i = 0; i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            for (Programme p : programmes(c, now)) {
                out.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.start)))
                        .append(" +0000\" stop=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(p.stop)))
                        .append(" +0000\" channel=\"").append(xml(c.optString("epg_channel_id"))).append("\"><title>")
                        .append(xml(p.title)).append("</title><desc>").append(xml(p.desc)).append("</desc></programme>\n");
            }
        }
        out.append("</tv>\n");
        return new MockResponse().setHeader("Content-Type", "application/xml; charset=utf-8").setBody(out.toString());
    }

    // ---- stream bytes --------------------------------------------------------------------

    /**
     * /live|movie|series/U/P/ID.ext and /timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID.ext. A .m3u8
     * is a media playlist whose segments are .../ID/SEQ.ts; /live .ts is a throttled stream,
     * the others a fixed file that honours Range.
     */
    private MockResponse stream(RecordedRequest request, List<String> path) throws JSONException {
        String kind = path.get(0);
        int tailAt = "timeshift".equals(kind) ? 5 : 3;
        if (path.size() <= tailAt || !authorized(path.get(1), path.get(2))) {
            return new MockResponse().setResponseCode(403);
        }
        List<String> tail = path.subList(tailAt, path.size());
        if (tail.size() > 2 || (tail.size() == 2 && !tail.get(1).endsWith(".ts"))) {
            return new MockResponse().setResponseCode(404);
        }
        String idPart = tail.get(0);
        String ext = "";
        int dot = idPart.lastIndexOf('.');
        if (tail.size() == 1 && dot > 0) {
            ext = idPart.substring(dot + 1);
            idPart = idPart.substring(0, dot);
        }
        if (!exists(kind, idPart, path)) return new MockResponse().setResponseCode(404);

        JSONObject s = CATALOG.getJSONObject("stream");
        int bytesPerSecond = s.optInt("bytes_per_second");
        int segmentSeconds = s.optInt("segment_seconds");
        long seed = number(idPart);
        if (tail.size() == 2) {
            long sequence = number(tail.get(1).replace(".ts", ""));
            if (sequence < 0) return new MockResponse().setResponseCode(404);
            return tsResponse(ts(seed * 100_000 + sequence, bytesPerSecond * segmentSeconds));
        }
        if ("m3u8".equals(ext)) {
            String path0 = request.getRequestUrl().encodedPath();
            String segmentBase = base + path0.substring(0, path0.length() - ".m3u8".length());
            boolean live = "live".equals(kind);
            long first = live ? nowSec() / segmentSeconds : 0;
            int count = live ? s.optInt("live_window_segments") : s.optInt("vod_segments");
            StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(segmentSeconds).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long seq = first; seq < first + count; seq++) {
                out.append("#EXTINF:").append(segmentSeconds).append(".0,\n")
                        .append(segmentBase).append('/').append(seq).append(".ts\n");
            }
            if (!live) out.append("#EXT-X-ENDLIST\n");
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                    .setBody(out.toString());
        }
        if ("live".equals(kind)) {
            // About live_seconds of TS, sent at bytes_per_second.
            int bytes = bytesPerSecond * s.optInt("live_seconds");
            return tsResponse(ts(seed, bytes)).throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS);
        }
        return file(request, ts(seed, s.optInt("file_bytes")));
    }

    /** Whether the stream exists; a timeshift window must lie in the channel's archive and have begun. */
    private boolean exists(String kind, String id, List<String> path) throws JSONException {
        long n = number(id);
        switch (kind) {
            case "live":
                return find("live", "stream_id", n) != null;
            case "movie":
                return find("vod", "stream_id", n) != null;
            case "series":
                return episode(id);
            default:
                JSONObject c = find("live", "stream_id", n);
                if (c == null || c.optInt("tv_archive") != 1 || number(path.get(3)) <= 0) return false;
                long start;
                try {
                    start = Instant.from(TIMESHIFT_START.parse(path.get(4))).getEpochSecond();
                } catch (RuntimeException e) {
                    return false;
                }
                long now = nowSec();
                // Clients floor the archive start to the hour, so allow one hour more.
                return start <= now && start >= now - c.optInt("tv_archive_duration") * 86400L - 3600;
        }
    }

    private boolean episode(String id) throws JSONException {
        JSONArray series = CATALOG.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int j = 0; j < seasons.length(); j++) {
                JSONArray eps = seasons.getJSONObject(j).getJSONArray("episodes");
                for (int k = 0; k < eps.length(); k++) {
                    if (eps.getJSONObject(k).optString("id").equals(id)) return true;
                }
            }
        }
        return false;
    }

    /** A whole file, or the part a "Range: bytes=N-[M]" asks for (206), or 416 past its end. */
    private static MockResponse file(RecordedRequest request, byte[] content) {
        String range = request.getHeader("Range");
        if (range == null || !range.startsWith("bytes=")) return tsResponse(content);
        // Only the "bytes=N-" and "bytes=N-M" forms are read, unlike HTTP range handling. A suffix
        // range such as "bytes=-500" means the last 500 bytes under HTTP, but here the empty first
        // bound becomes -1 and the answer is 416. A list of ranges is not split either.
        String[] bounds = range.substring(6).split("-", 2);
        long from = number(bounds[0]);
        long to = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(number(bounds[1]), content.length - 1) : content.length - 1;
        if (from < 0 || from >= content.length) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + content.length);
        }
        Buffer part = new Buffer().write(content, (int) from, (int) (to - from + 1));
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Type", "video/mp2t")
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + content.length)
                .setBody(part);
    }

    private static MockResponse tsResponse(byte[] content) {
        return new MockResponse().setHeader("Content-Type", "video/mp2t").setHeader("Accept-Ranges", "bytes")
                .setBody(new Buffer().write(content));
    }

    /** MPEG-TS-like bytes: 188-byte packets with sync byte, PID 0x100 and continuity counter. */
    private static byte[] ts(long seed, int bytes) {
        int packets = Math.max(1, bytes / TS_PACKET);
        byte[] out = new byte[packets * TS_PACKET];
        for (int p = 0; p < packets; p++) {
            int at = p * TS_PACKET;
            out[at] = 0x47;
            out[at + 1] = (byte) (p == 0 ? 0x41 : 0x01);
            out[at + 2] = 0x00;
            out[at + 3] = (byte) (0x10 | (p & 0x0f));
            // The payload is a counting pattern derived from the seed, not encoded audio or video
            // as a real panel's streams carry. Only the headers look like TS: sync byte 0x47, PID
            // 0x100 and a continuity counter that wraps every 16 packets. A player can read the
            // packet structure but has nothing to decode.
            for (int i = 4; i < TS_PACKET; i++) out[at + i] = (byte) (seed + p + i);
        }
        return out;
    }

    // ---- programmes ----------------------------------------------------------------------

    private static final class Programme {
        final long start;
        final long stop;
        final String title;
        final String desc;

        Programme(long start, long stop, String title, String desc) {
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.desc = desc;
        }
    }

    /**
     * A channel's programmes from two days before now to one day after: its catalogue list
     * repeated back to back from epoch 0, so every request sees the same schedule.
     */
    private static List<Programme> programmes(JSONObject channel, long now) throws JSONException {
        JSONArray list = channel.getJSONArray("programmes");
        long cycle = 0;
        for (int i = 0; i < list.length(); i++) cycle += list.getJSONObject(i).optInt("minutes") * 60L;
        List<Programme> out = new ArrayList<>();
        long from = now - 2 * 86400L;
        long to = now + 86400L;
        long t = from - Math.floorMod(from, cycle);
        while (t < to) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                long stop = t + p.optInt("minutes") * 60L;
                if (stop > from && t < to) out.add(new Programme(t, stop, p.optString("title"), p.optString("desc")));
                t = stop;
            }
        }
        return out;
    }

    // ---- helpers -------------------------------------------------------------------------

    private static JSONObject load() {
        try (InputStream in = PanelStub.class.getResourceAsStream("/catalog.json")) {
            if (in == null) throw new IllegalStateException("catalog.json not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(String list, String idKey, long id) throws JSONException {
        JSONArray rows = CATALOG.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optLong(idKey) == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private static String categoryName(String list, String id) throws JSONException {
        JSONArray rows = CATALOG.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("category_id").equals(id)) {
                return rows.getJSONObject(i).optString("category_name");
            }
        }
        return "";
    }

    /** A new object with the fields keys of src. */
    private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) out.put(key, src.opt(key));
        return out;
    }

    /** A blank category_id means every row. */
    private static boolean inCategory(JSONObject row, String categoryId) {
        return categoryId == null || categoryId.isEmpty() || categoryId.equals(row.optString("category_id"));
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /** The number in text, or -1 when there is none. */
    private static long number(String text) {
        try {
            return text == null ? -1 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String clock(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String segment(String value) {
        return query(value).replace("+", "%20");
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }
}
