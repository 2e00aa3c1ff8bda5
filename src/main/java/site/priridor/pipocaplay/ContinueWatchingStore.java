package site.priridor.pipocaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Continue watching for one playlist, stored as a JSON array in Prefs, newest first, at most LIMIT
 * records and one record per (kind, contentId): a series keeps only the episode last watched.
 * PlayerActivity writes it, the home row reads it. Every public method is synchronized on the
 * class.
 */
public final class ContinueWatchingStore {
    private static final int LIMIT = 30;
    /** Same floor as PlayerActivity: a position under 15 s is not worth resuming. */
    private static final long MIN_POSITION_MS = 15_000L;

    private ContinueWatchingStore() {}

    /**
     * One movie or series to resume. For a series, url, episodeId, season and episode name the
     * episode to resume (SeriesActivity's resume_* extras). Strings are never null.
     */
    public static final class Record {
        public String playlistSignature = "";
        /** "movie" or "series". */
        public String kind = "";
        /** The movie's stream id or the series id. */
        public String contentId = "";
        public String title = "";
        public String image = "";
        public String url = "";
        public String episodeId = "";
        public int season = 0;
        public int episode = 0;
        public long positionMs = 0L;
        public long durationMs = 0L;
    }

    /** Saves a position of 15 s or more; the caller removes a finished movie or series itself. */
    public static synchronized void saveProgress(Context context, Record record) {
        if (record == null || record.positionMs < MIN_POSITION_MS) return;
        put(context, record);
    }

    /** Points a series at the episode that comes next, from its start (position and duration 0). */
    public static synchronized void saveNextEpisode(Context context, Record record) {
        if (record == null) return;
        record.positionMs = 0L;
        record.durationMs = 0L;
        put(context, record);
    }

    public static synchronized void remove(Context context, String signature, String kind, String contentId) {
        if (empty(signature)) return;
        List<Record> list = list(context, signature);
        if (drop(list, kind, contentId)) write(context, signature, list);
    }

    /** Newest first; empty for an unknown or empty signature. */
    public static synchronized List<Record> list(Context context, String signature) {
        List<Record> result = new ArrayList<>();
        if (empty(signature)) return result;
        String raw = Prefs.s(context, key(signature));
        if (raw.isEmpty()) return result;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length() && result.size() < LIMIT; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                Record r = new Record();
                r.playlistSignature = signature;
                r.kind = o.optString("kind", "");
                r.contentId = o.optString("contentId", "");
                r.title = o.optString("title", "");
                r.image = o.optString("image", "");
                r.url = o.optString("url", "");
                r.episodeId = o.optString("episodeId", "");
                r.season = o.optInt("season", 0);
                r.episode = o.optInt("episode", 0);
                r.positionMs = o.optLong("positionMs", 0L);
                r.durationMs = o.optLong("durationMs", 0L);
                if (!r.kind.isEmpty() && !r.contentId.isEmpty()) result.add(r);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static synchronized void clear(Context context, String signature) {
        if (!empty(signature)) Prefs.remove(context, key(signature));
    }

    /** Replaces the record with the same kind and content id and moves it to the front. */
    private static void put(Context context, Record record) {
        if (empty(record.playlistSignature) || empty(record.kind) || empty(record.contentId)) return;
        List<Record> list = list(context, record.playlistSignature);
        drop(list, record.kind, record.contentId);
        list.add(0, record);
        if (list.size() > LIMIT) list = new ArrayList<>(list.subList(0, LIMIT));
        write(context, record.playlistSignature, list);
    }

    private static boolean drop(List<Record> list, String kind, String contentId) {
        boolean removed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            Record r = list.get(i);
            if (r.kind.equals(kind) && r.contentId.equals(contentId)) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static void write(Context context, String signature, List<Record> list) {
        JSONArray array = new JSONArray();
        for (Record r : list) {
            try {
                JSONObject o = new JSONObject();
                o.put("kind", safe(r.kind));
                o.put("contentId", safe(r.contentId));
                o.put("title", safe(r.title));
                o.put("image", safe(r.image));
                o.put("url", safe(r.url));
                o.put("episodeId", safe(r.episodeId));
                o.put("season", r.season);
                o.put("episode", r.episode);
                o.put("positionMs", r.positionMs);
                o.put("durationMs", r.durationMs);
                array.put(o);
            } catch (Exception ignored) {
            }
        }
        Prefs.put(context, key(signature), array.toString());
    }

    private static String key(String signature) {
        return "continue_watching_v1_" + signature;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
