/*
 * Keeps a favorites list for each playlist as a JSON array string, keyed by the active playlist's
 * signature. list parses the stored array into MediaEntry objects, skipping malformed items and
 * any item without an id or a type. toggle reads that list, removes every entry with the same type
 * and id or else puts the new one first, caps the size, and writes the whole array back. contains
 * scans the result of list, so each call parses the stored text again. The public methods are
 * synchronized on the class, so one toggle's read-modify-write cannot overlap another.
 */
package site.priridor.pipocaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FavoritesStore {
    /**
     * Maximum number of favorites kept. list stops accepting entries at this count, and toggle
     * cuts the list back to it after adding to the front, so the oldest entries fall off the end.
     */
    private static final int LIMIT = 120;

    private FavoritesStore() {}

    /**
     * Adding the playlist signature to a fixed prefix gives each playlist its own stored
     * favorites.
     */
    private static String key(ActivePlaylist active) {
        return "mobile_favorites_v1_" + (active == null ? "none" : active.signature());
    }

    public static synchronized List<MediaEntry> list(Context context, ActivePlaylist active) {
        ArrayList<MediaEntry> result = new ArrayList<>();
        // A missing or invalid playlist gives an empty list rather than null, so callers can
        // iterate without checks.
        if (active == null || !active.valid()) return result;

        String raw = Prefs.s(context, key(active));
        if (raw.isEmpty()) return result;
        // Unparseable stored text is swallowed by the catch below, and the method returns an empty
        // list instead of failing.
        try {
            JSONArray array = new JSONArray(raw);
            // The cap counts only accepted entries, so skipped non-object items do not use up any
            // of the 120 slots.
            for (int i = 0; i < array.length() && result.size() < LIMIT; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                MediaEntry entry = new MediaEntry();
                entry.id = object.optString("id", "");
                entry.name = object.optString("name", "");
                entry.type = object.optString("type", "");
                entry.image = object.optString("image", "");
                entry.categoryId = object.optString("category", "");
                entry.container = object.optString("container", "");
                entry.seriesId = object.optString("seriesId", "");
                // Both id and type are required because same() matches on exactly these two
                // fields. Missing keys default to "" and are dropped here.
                if (!entry.id.isEmpty() && !entry.type.isEmpty()) result.add(entry);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static synchronized boolean contains(Context context, ActivePlaylist active, MediaEntry entry) {
        if (entry == null) return false;
        for (MediaEntry item : list(context, active)) {
            if (same(item, entry)) return true;
        }
        return false;
    }

    public static synchronized boolean toggle(Context context, ActivePlaylist active, MediaEntry source) {
        // Rejected input returns false, the same result as a removal. Only true reliably means
        // "now a favorite".
        if (active == null || !active.valid() || source == null || source.id == null || source.id.isEmpty() || source.type == null || source.type.isEmpty()) {
            return false;
        }
        List<MediaEntry> list = list(context, active);
        boolean removed = false;
        // Walking backwards keeps the indices still to be visited valid after remove(i). It also
        // removes every duplicate, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (same(list.get(i), source)) {
                list.remove(i);
                removed = true;
            }
        }
        // New favorites go to the front, so the list is newest first. With 120 stored, adding one
        // gives 121, and the next line drops the last and oldest entry.
        if (!removed) list.add(0, source);
        // The result is copied because subList is only a view of the larger list.
        if (list.size() > LIMIT) list = new ArrayList<>(list.subList(0, LIMIT));

        JSONArray array = new JSONArray();
        for (MediaEntry item : list) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", safe(item.id));
                object.put("name", safe(item.name));
                object.put("type", safe(item.type));
                object.put("image", safe(item.image));
                object.put("category", safe(item.categoryId));
                object.put("container", safe(item.container));
                object.put("seriesId", safe(item.seriesId));
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        // The whole list is rewritten on every toggle. An item whose put threw is left out of the
        // saved array.
        Prefs.put(context, key(active), array.toString());
        return !removed;
    }

    /**
     * Identity is type plus id, with null treated as "". A change to name or image still matches
     * the same favorite.
     */
    private static boolean same(MediaEntry left, MediaEntry right) {
        return safe(left.type).equals(safe(right.type)) && safe(left.id).equals(safe(right.id));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
