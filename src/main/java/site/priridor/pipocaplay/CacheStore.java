/*
 * Each save turns the three lists of a HomeCache or CategoryCache into JSON arrays of plain
 * objects, builds the file name from a kind and the playlist signature, and writes the text to a
 * sibling .tmp file that is then renamed onto the target. Each load reads the whole file as UTF-8,
 * parses it and builds new objects, filling a missing string field with an empty string and a
 * missing list with an empty one. Exceptions never reach the caller: a save that throws leaves the
 * file on disk as it was, and a load that throws returns null, which is how a first start with no
 * file shows up.
 */
package site.priridor.pipocaplay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last home rows and category lists of each playlist, kept as JSON files under
 * cacheDir/catalog, one pair per playlist signature, so the main screen can show them at once on
 * the next start while it refreshes. Every public method is synchronized on the class.
 */
public final class CacheStore {
    /**
     * Only static members; the class is never instantiated.
     */
    private CacheStore() {}

    /** The three home rows. The lists are never null. savedAt is set when a load completes. */
    public static final class HomeCache {
        /**
         * These lists start empty, and loadHome replaces them with lists from entries(JSONArray),
         * which never returns null, so readers can iterate without a null check.
         */
        public List<MediaEntry> live = new ArrayList<>();
        public List<MediaEntry> movies = new ArrayList<>();
        public List<MediaEntry> series = new ArrayList<>();
        /**
         * Saved as given and read back with optLong, so a file without this key loads as 0.
         */
        public long savedAt;
    }

    /** The category lists of the three content types. */
    public static final class CategoryCache {
        public List<Category> live = new ArrayList<>();
        public List<Category> movies = new ArrayList<>();
        public List<Category> series = new ArrayList<>();
        public long savedAt;
    }

    public static synchronized void saveHome(Context context, ActivePlaylist active, HomeCache home) {
        // A null home writes nothing and keeps any earlier file for this playlist.
        if (home == null) return;
        try {
            JSONObject object = new JSONObject();
            // Every field goes into one JSON object, so a half-built object is never written: any
            // put that throws skips the write.
            object.put("savedAt", home.savedAt);
            object.put("live", entries(home.live));
            object.put("movies", entries(home.movies));
            object.put("series", entries(home.series));
            // file() throws for a missing or invalid playlist, and the catch below turns that into
            // a silent no-op.
            write(file(context, active, "home"), object.toString());
        } catch (Exception ignored) {
        }
    }

    /** Null when nothing was saved for this playlist or the file cannot be read. */
    public static synchronized HomeCache loadHome(Context context, ActivePlaylist active) {
        try {
            // The read throws when no file exists yet, and the catch turns that into null, the
            // "nothing saved" answer.
            JSONObject object = new JSONObject(read(file(context, active, "home")));
            HomeCache home = new HomeCache();
            // optLong gives 0 when the key is absent or not a number.
            home.savedAt = object.optLong("savedAt");
            // optJSONArray gives null for an absent or non-array key, and entries() turns null
            // into an empty list, so each row is at worst empty.
            home.live = entries(object.optJSONArray("live"));
            home.movies = entries(object.optJSONArray("movies"));
            home.series = entries(object.optJSONArray("series"));
            return home;
        } catch (Exception e) {
            // Any read or parse failure, including a truncated or foreign file, gives null rather
            // than partly filled rows.
            return null;
        }
    }

    public static synchronized void saveCategories(Context context, ActivePlaylist active, CategoryCache cache) {
        // Same contract as saveHome: null is ignored and nothing on disk changes.
        if (cache == null) return;
        try {
            JSONObject object = new JSONObject();
            object.put("savedAt", cache.savedAt);
            object.put("live", categories(cache.live));
            object.put("movies", categories(cache.movies));
            object.put("series", categories(cache.series));
            // The kind "categories" keeps this file apart from the "home" file of the same
            // playlist.
            write(file(context, active, "categories"), object.toString());
        } catch (Exception ignored) {
        }
    }

    /** Null when nothing was saved for this playlist or the file cannot be read. */
    public static synchronized CategoryCache loadCategories(Context context, ActivePlaylist active) {
        try {
            // Reads the file that saveCategories wrote under the same signature; a missing file
            // gives null through the catch.
            JSONObject object = new JSONObject(read(file(context, active, "categories")));
            CategoryCache cache = new CategoryCache();
            cache.savedAt = object.optLong("savedAt");
            cache.live = categories(object.optJSONArray("live"));
            cache.movies = categories(object.optJSONArray("movies"));
            cache.series = categories(object.optJSONArray("series"));
            return cache;
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the files of every playlist. */
    public static synchronized void clearAll(Context context) {
        // listFiles returns null when the catalog directory does not exist yet, for example before
        // any save.
        File[] files = dir(context).listFiles();
        // Delete results are ignored; this also removes any leftover .tmp files in the directory.
        if (files != null) for (File f : files) f.delete();
    }

    private static File dir(Context context) {
        // Both kinds of file for every playlist share this one directory, which clearAll empties.
        return new File(context.getCacheDir(), "catalog");
    }

    /** Throws for a missing or invalid playlist, so save does nothing and load gives null. */
    private static File file(Context context, ActivePlaylist active, String kind) {
        // The exception is the only way an invalid playlist is reported; each public caller
        // catches it.
        if (active == null || !active.valid()) throw new IllegalArgumentException("no playlist");
        // The name is the kind, an underscore, the playlist signature and ".json", so each
        // playlist signature has its own pair of files and a different list never reads another
        // list's cache.
        return new File(dir(context), kind + "_" + active.signature() + ".json");
    }

    /** Written to a temporary file first, so a reader never sees half a file. */
    private static void write(File target, String text) throws Exception {
        File parent = target.getParentFile();
        // Creates cacheDir/catalog on the first save; failure here shows up later when the stream
        // cannot be opened.
        if (parent != null) parent.mkdirs();
        // The .tmp sits next to the target so the rename stays in the same directory.
        File tmp = new File(parent, target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // The try-with-resources closes the stream before the rename, so the whole text is
            // flushed when the file gets its final name.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename throws, so the caller's catch skips the save and the old target stays in
        // place.
        if (!tmp.renameTo(target)) throw new IllegalStateException("rename failed");
    }

    private static String read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read in 8 KB chunks into memory; the whole text must fit there before
            // parsing.
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decoded as UTF-8, the same charset write uses.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONArray entries(List<MediaEntry> list) throws Exception {
        JSONArray array = new JSONArray();
        // A null list becomes an empty array, which loads back as an empty list.
        if (list == null) return array;
        for (MediaEntry e : list) {
            JSONObject o = new JSONObject();
            o.put("id", e.id);
            o.put("name", e.name);
            o.put("image", e.image);
            o.put("type", e.type);
            o.put("categoryId", e.categoryId);
            o.put("container", e.container);
            o.put("primaryUrl", e.primaryUrl);
            o.put("seriesId", e.seriesId);
            // The candidate URLs are stored as a JSON array of strings and read back in the same
            // order.
            o.put("playbackCandidates", new JSONArray(e.playbackCandidates));
            array.put(o);
        }
        return array;
    }

    private static List<MediaEntry> entries(JSONArray array) {
        List<MediaEntry> list = new ArrayList<>();
        // The array null check sits in the loop condition, so a null array simply yields an empty
        // list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Elements that are not JSON objects are skipped instead of failing the whole load.
            if (o == null) continue;
            MediaEntry e = new MediaEntry();
            e.id = o.optString("id", "");
            e.name = o.optString("name", "");
            e.image = o.optString("image", "");
            e.type = o.optString("type", "");
            e.categoryId = o.optString("categoryId", "");
            e.container = o.optString("container", "");
            e.primaryUrl = o.optString("primaryUrl", "");
            e.seriesId = o.optString("seriesId", "");
            JSONArray urls = o.optJSONArray("playbackCandidates");
            // Non-string or null candidates come back as "", keeping the list length.
            for (int j = 0; urls != null && j < urls.length(); j++) e.playbackCandidates.add(urls.optString(j, ""));
            list.add(e);
        }
        return list;
    }

    private static JSONArray categories(List<Category> list) throws Exception {
        JSONArray array = new JSONArray();
        if (list == null) return array;
        for (Category c : list) {
            // JSONObject.put returns the same object, so the three puts chain into one element.
            array.put(new JSONObject().put("id", c.id).put("name", c.name).put("type", c.type));
        }
        return array;
    }

    private static List<Category> categories(JSONArray array) {
        List<Category> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Category's constructor turns nulls into "", and optString already gives "" for a
            // missing key.
            if (o != null) list.add(new Category(o.optString("id", ""), o.optString("name", ""), o.optString("type", "")));
        }
        return list;
    }
}
