package site.priridor.pipocaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a series' episode list from SeriesActivity to PlayerActivity by id, so the intent carries
 * a number instead of five long lists. The last KEEP queues stay in memory; the newest one is also
 * written to Prefs, so a player recreated after the process died still finds its queue.
 */
public final class EpisodeQueue {
    private static final int KEEP = 8;
    private static final String LAST = "episode_queue_last";

    private static final Map<Long, Snapshot> QUEUES = new LinkedHashMap<Long, Snapshot>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Snapshot> eldest) {
            return size() > KEEP;
        }
    };
    /** Starts at the clock, so ids from an earlier process are not handed out again. */
    private static long nextId = System.currentTimeMillis();

    private EpisodeQueue() {}

    /** Parallel lists: index i of each describes the same episode. */
    public static final class Snapshot {
        public final ArrayList<String> urls;
        public final ArrayList<String> titles;
        public final ArrayList<String> ids;
        public final ArrayList<Integer> seasons;
        public final ArrayList<Integer> numbers;

        Snapshot(List<String> urls, List<String> titles, List<String> ids, List<Integer> seasons, List<Integer> numbers) {
            this.urls = copy(urls);
            this.titles = copy(titles);
            this.ids = copy(ids);
            this.seasons = copy(seasons);
            this.numbers = copy(numbers);
        }
    }

    /** Stores copies of the lists and returns the id to pass as episode_queue_id (never -1). */
    public static synchronized long put(Context context, ArrayList<String> urls, ArrayList<String> titles,
                                        ArrayList<String> ids, ArrayList<Integer> seasons, ArrayList<Integer> episodes) {
        long id = ++nextId;
        Snapshot snapshot = new Snapshot(urls, titles, ids, seasons, episodes);
        QUEUES.put(id, snapshot);
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("urls", new JSONArray(snapshot.urls));
            o.put("titles", new JSONArray(snapshot.titles));
            o.put("ids", new JSONArray(snapshot.ids));
            o.put("seasons", new JSONArray(snapshot.seasons));
            o.put("numbers", new JSONArray(snapshot.numbers));
            Prefs.put(context, LAST, o.toString());
        } catch (Exception ignored) {
        }
        return id;
    }

    /** Null for an unknown id. */
    public static synchronized Snapshot get(Context context, long id) {
        Snapshot snapshot = QUEUES.get(id);
        if (snapshot != null || id < 0) return snapshot;
        try {
            JSONObject o = new JSONObject(Prefs.s(context, LAST));
            if (o.optLong("id", -1L) != id) return null;
            snapshot = new Snapshot(strings(o.optJSONArray("urls")), strings(o.optJSONArray("titles")),
                    strings(o.optJSONArray("ids")), ints(o.optJSONArray("seasons")), ints(o.optJSONArray("numbers")));
            QUEUES.put(id, snapshot);
            return snapshot;
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> ArrayList<T> copy(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i, ""));
        return list;
    }

    private static List<Integer> ints(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optInt(i, 0));
        return list;
    }
}
