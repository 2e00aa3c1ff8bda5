/*
 * Wraps an Xtream-style IPTV panel: it builds player_api.php request URLs from a normalized base
 * address and the account credentials, then turns the JSON replies into Category and MediaEntry
 * objects handed to callbacks. Catalog lists are parsed as streams with JsonReader, and one
 * per-item reader is shared by plain listing, home loading, search and full-catalog streaming.
 * Composite loads (home, category sets, search) start three requests, one per content type, and
 * use an AtomicInteger countdown so that whichever reply arrives last delivers the combined
 * result. Playback URLs for live, movie and episode items are built from the same base, user and
 * password.
 */
package site.priridor.pipocaplay;

import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable once built; every method reads only the final fields, so one instance can serve
 * concurrent network callbacks.
 */
public final class XtreamApi {
    /**
     * Always carries a scheme and never ends with a slash, so paths like "/player_api.php" and
     * "/live/" can be appended directly.
     */
    private final String base;
    private final String user;
    private final String pass;
    /**
     * When true, api() appends a "_refresh" parameter with a different value on each call, so no
     * two built URLs are identical.
     */
    private final boolean fresh;

    public XtreamApi(String host, String user, String pass) {
        this(host, user, pass, false);
    }

    public XtreamApi(String host, String user, String pass, boolean fresh) {
        this.fresh = fresh;
        String value = host == null ? "" : host.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://" + value;
        }
        // A loop rather than a single strip, so any number of trailing slashes is removed.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        this.base = value;
        this.user = user == null ? "" : user.trim();
        this.pass = pass == null ? "" : pass.trim();
    }

    public String base() {
        return base;
    }

    public String user() {
        return user;
    }

    /**
     * The candidate is trimmed and null-mapped the same way the stored password was, so " pw "
     * matches a stored "pw" and null matches an empty password.
     */
    public boolean passwordMatches(String password) {
        return pass.equals(password == null ? "" : password.trim());
    }

    /**
     * Null becomes the empty string before encoding, so credential segments never contain the text
     * "null".
     */
    private String enc(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    /**
     * Query order is username, password, optional action, optional extra, optional refresh; extra
     * is appended raw, so callers must encode its values themselves. Example:
     * api("get_vod_streams", "category_id=5") gives base +
     * "/player_api.php?username=U&password=P&action=get_vod_streams&category_id=5".
     */
    private String api(String action, String extra) {
        StringBuilder sb = new StringBuilder();
        sb.append(base).append("/player_api.php?username=").append(enc(user)).append("&password=").append(enc(pass));
        if (action != null && !action.isEmpty()) {
            sb.append("&action=").append(enc(action));
        }
        if (extra != null && !extra.isEmpty()) {
            sb.append("&").append(extra);
        }
        if (fresh) {
            sb.append("&_refresh=").append(System.nanoTime());
        }
        return sb.toString();
    }

    /**
     * Calls the API with no action, which returns the account block; the callback receives either
     * ok(true) or an error message, never ok(false).
     */
    public void authenticate(final Callback<Boolean> cb) {
        String url = api("", "");
        // The URL is checked with OkHttp's parser first so a malformed host is reported before any
        // request is attempted.
        if (HttpUrl.parse(url) == null) {
            cb.error("DNS inválido. Confira o endereço e a porta.");
            return;
        }
        // The catch turns a RuntimeException thrown while starting the request into an error
        // callback instead of letting it reach the caller.
        try {
            Http.getIptv(url, new Callback<String>() {
                @Override
                public void ok(String body) {
                    try {
                        JSONObject user = new JSONObject(body).optJSONObject("user_info");
                        if (user == null) {
                            cb.error("Servidor Xtream não retornou informações da conta.");
                            return;
                        }
                        String status = user.optString("status", "");
                        // String.valueOf turns a number 1 or a string "1" into "1" and a missing
                        // key into "null", so both value types are accepted.
                        String auth = String.valueOf(user.opt("auth"));
                        // Either an "Active" status in any letter case or auth equal to "1" counts
                        // as a successful login.
                        if ("Active".equalsIgnoreCase(status) || "1".equals(auth)) {
                            cb.ok(true);
                        } else {
                            cb.error("Login, senha ou DNS recusado pelo servidor.");
                        }
                    } catch (Exception ex) {
                        cb.error("A resposta do servidor não parece ser Xtream válida.");
                    }
                }

                @Override
                public void error(String message) {
                    cb.error(message);
                }
            });
        } catch (RuntimeException ex) {
            cb.error("Não foi possível abrir este DNS. Confira o endereço e a porta.");
        }
    }

    /**
     * Any type other than "series" or "live", including "movie", maps to the VOD category action;
     * a null type throws from the switch.
     */
    public void loadCategories(final String type, final Callback<List<Category>> cb) {
        String action;
        switch (type) {
            case "series":
                action = "get_series_categories";
                break;
            case "live":
                action = "get_live_categories";
                break;
            default:
                action = "get_vod_categories";
        }
        Http.getIptv(api(action, ""), new Callback<String>() {
            @Override
            public void ok(String body) {
                try {
                    JSONArray array = new JSONArray(body);
                    List<Category> result = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        // Falls back to the generic "id"/"name" keys when the Xtream-specific ones
                        // are missing or blank; the id may still end up empty.
                        String id = firstNonEmpty(item.optString("category_id", ""), item.optString("id", ""));
                        String name = firstNonEmpty(item.optString("category_name", ""), item.optString("name", ""));
                        // Entries without any usable name are dropped, while entries with an empty
                        // id are kept.
                        if (!name.isEmpty()) {
                            result.add(new Category(id, name, type));
                        }
                    }
                    cb.ok(result);
                } catch (Exception ex) {
                    cb.error("Não foi possível ler as categorias.");
                }
            }

            @Override
            public void error(String message) {
                cb.error(message);
            }
        });
    }

    /**
     * Lists items of one type, optionally limited to a category; maxItems of zero or less means no
     * limit. Callbacks run on OkHttp's background thread, not the caller's thread.
     */
    public void loadItems(final String type, final String categoryId, final int maxItems, final Callback<List<MediaEntry>> cb) {
        String action;
        switch (type) {
            case "series":
                action = "get_series";
                break;
            case "live":
                action = "get_live_streams";
                break;
            default:
                action = "get_vod_streams";
        }
        // A null or empty categoryId sends no category filter, so the server returns the whole
        // catalog of that type.
        String extra = categoryId == null || categoryId.isEmpty() ? "" : "category_id=" + enc(categoryId);
        String url = api(action, extra);
        Request request = Http.common(url).get().build();
        NetworkOptimizer.apiClient(url).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.error(e.getMessage() == null ? "Falha ao carregar catálogo." : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // returns and the break out of the read loop.
                try (Response closeable = response) {
                    if (!closeable.isSuccessful() || closeable.body() == null) {
                        cb.error("Servidor retornou HTTP " + closeable.code() + ".");
                        return;
                    }
                    List<MediaEntry> result = new ArrayList<>();
                    // The array is read item by item from the body stream, so a large catalog is
                    // never held as one string and reading can stop at maxItems.
                    try (JsonReader reader = new JsonReader(closeable.body().charStream())) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            MediaEntry entry = readStreamItem(reader, type);
                            if (entry != null) {
                                result.add(entry);
                            }
                            // Checked after every element, so with maxItems 50 the loop stops as
                            // soon as the 50th accepted entry is added and the rest of the body is
                            // left unread.
                            if (maxItems > 0 && result.size() >= maxItems) {
                                break;
                            }
                        }
                    } catch (Exception parseError) {
                        // Any parse failure discards entries collected so far and reports one
                        // error instead of a partial list.
                        cb.error("O catálogo retornou dados inválidos.");
                        return;
                    }
                    // Empty category result: fetch the whole catalog and filter by category locally.
                    if (result.isEmpty() && categoryId != null && !categoryId.isEmpty()) {
                        // The inner call passes an empty categoryId, so it cannot fall back again;
                        // it fetches up to CATEGORY_MAX_ITEMS items of the type, which are then
                        // filtered here.
                        loadItems(type, "", AppConfig.CATEGORY_MAX_ITEMS, new Callback<List<MediaEntry>>() {
                            @Override
                            public void ok(List<MediaEntry> value) {
                                List<MediaEntry> scoped = new ArrayList<>();
                                // Records whether any fetched item carries a category at all, to
                                // tell "nothing in this category" apart from "server sends no
                                // category field".
                                boolean categoryFieldFound = false;
                                for (MediaEntry item : value) {
                                    if (item.categoryId != null && !item.categoryId.isEmpty()) {
                                        categoryFieldFound = true;
                                    }
                                    // Exact string match, so "5" and "05" are treated as different
                                    // categories.
                                    if (categoryId.equals(item.categoryId)) {
                                        scoped.add(item);
                                        if (maxItems > 0 && scoped.size() >= maxItems) {
                                            break;
                                        }
                                    }
                                }
                                // Only when no item has a category field is an unfiltered prefix
                                // returned. Example: 300 items with no category_id and maxItems
                                // 100 yield items 0..99; if any item had a category, the result
                                // stays empty.
                                if (scoped.isEmpty() && !categoryFieldFound && !value.isEmpty()) {
                                    int limit = maxItems > 0 ? Math.min(maxItems, value.size()) : value.size();
                                    scoped.addAll(value.subList(0, limit));
                                }
                                cb.ok(scoped);
                            }

                            @Override
                            public void error(String message) {
                                cb.error(message);
                            }
                        });
                        return;
                    }
                    cb.ok(result);
                }
            }
        });
    }

    /**
     * Reads one object from a catalog array and returns null when no name can be produced; unknown
     * keys are skipped so the reader stays aligned for the next element.
     */
    private MediaEntry readStreamItem(JsonReader reader, String type) throws IOException {
        MediaEntry item = new MediaEntry();
        item.type = type;
        // All fields start empty rather than null, so the isEmpty checks below are safe even when
        // a key is absent.
        String name = "", streamId = "", seriesId = "", image = "", category = "", extension = "";
        String itemId = "", title = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            switch (field) {
                case "name":
                    name = readScalar(reader);
                    break;
                case "title":
                    title = readScalar(reader);
                    break;
                // The three image keys share one variable, so whichever appears last in the object
                // wins.
                case "cover":
                case "movie_image":
                case "stream_icon":
                    image = readScalar(reader);
                    break;
                case "stream_id":
                    streamId = readScalar(reader);
                    break;
                case "id":
                    itemId = readScalar(reader);
                    break;
                case "series_id":
                    seriesId = readScalar(reader);
                    break;
                case "category_id":
                    category = readScalar(reader);
                    break;
                case "container_extension":
                    extension = readScalar(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // "title" replaces "name" only when the name is blank; a blank title leaves it blank.
        if ((name == null || name.trim().isEmpty()) && title != null) {
            name = title;
        }
        // Items that carry "id" but no "stream_id" use that id as their stream id.
        if (streamId.isEmpty()) {
            streamId = itemId;
        }
        // series_id takes precedence over the plain id
        if (!seriesId.isEmpty()) {
            itemId = seriesId;
        }
        // A nameless item is kept with a placeholder only if it has an identifier; for series the
        // identifier is series_id or id, otherwise stream_id or id.
        if ((name == null || name.trim().isEmpty()) && !("series".equals(type) ? itemId : streamId).isEmpty()) {
            name = "Sem título";
        }
        // Items with neither a name nor an identifier are dropped, and callers skip the null.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        item.name = name.trim();
        item.image = image == null ? "" : image;
        item.categoryId = category == null ? "" : category;
        item.container = extension == null ? "" : extension;
        // Series get no playback URL here; episodes are resolved later through loadSeriesEpisodes.
        if ("series".equals(type)) {
            item.seriesId = itemId;
            item.id = itemId;
        } else {
            item.id = streamId;
            if ("live".equals(type)) {
                // Live items get the ".ts" URL as primary and the ".m3u8" URL as a second
                // candidate. Example: stream_id "10" gives base/live/U/P/10.ts, then
                // base/live/U/P/10.m3u8.
                item.primaryUrl = liveUrl(streamId, false);
                item.playbackCandidates.add(item.primaryUrl);
                String hls = liveUrl(streamId, true);
                if (!hls.equals(item.primaryUrl)) {
                    item.playbackCandidates.add(hls);
                }
            } else {
                // A movie without container_extension is assumed to be mp4 for its URL, while
                // item.container itself stays empty.
                String ext = item.container.isEmpty() ? "mp4" : item.container;
                item.primaryUrl = movieUrl(streamId, ext);
                item.playbackCandidates.add(item.primaryUrl);
            }
        }
        return item;
    }

    /**
     * Always consumes exactly one value and returns a string, so callers can read ids and names
     * whatever JSON type the server uses.
     */
    private static String readScalar(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case STRING:
                return reader.nextString();
            // Numbers are returned as their text, so 12 becomes "12" and large ids do not lose
            // precision through a numeric conversion.
            case NUMBER:
                return reader.nextString();
            case BOOLEAN:
                return String.valueOf(reader.nextBoolean());
            case NULL:
                reader.nextNull();
                return "";
            // Arrays and objects are skipped and yield "", so a nested value under a known key
            // never breaks parsing.
            default:
                reader.skipValue();
                return "";
        }
    }

    /**
     * Lenient mode: a failing type is tolerated as long as at least one type returns items.
     */
    public void loadHome(Callback<CacheStore.HomeCache> callback) {
        loadHome(false, callback);
    }

    /**
     * Strict mode: any failing type turns the whole load into that error.
     */
    public void loadHomeStrict(Callback<CacheStore.HomeCache> callback) {
        loadHome(true, callback);
    }

    /**
     * Starts the movie, series and live loads in parallel; each callback stores its list in the
     * shared HomeCache, and the one that brings the counter to zero calls finishHome exactly once.
     */
    private void loadHome(final boolean strict, final Callback<CacheStore.HomeCache> cb) {
        final CacheStore.HomeCache home = new CacheStore.HomeCache();
        // Set to the number of requests started below; it must change if a type is added or
        // removed, or finishHome never runs or runs early.
        final AtomicInteger pending = new AtomicInteger(3);
        // Synchronized because the three callbacks can add errors from different OkHttp threads.
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        loadHomeType("movie", AppConfig.HOME_MOVIES, new Callback<List<MediaEntry>>() {
            @Override
            public void ok(List<MediaEntry> value) {
                home.movies = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    finish();
                }
            }

            private void finish() {
                finishHome(home, errors, strict, cb);
            }
        });
        loadHomeType("series", AppConfig.HOME_SERIES, new Callback<List<MediaEntry>>() {
            @Override
            public void ok(List<MediaEntry> value) {
                home.series = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    finish();
                }
            }

            private void finish() {
                finishHome(home, errors, strict, cb);
            }
        });
        loadHomeType("live", AppConfig.HOME_LIVE, new Callback<List<MediaEntry>>() {
            @Override
            public void ok(List<MediaEntry> value) {
                home.live = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    finish();
                }
            }

            private void finish() {
                finishHome(home, errors, strict, cb);
            }
        });
    }

    /**
     * Runs once all three loads have reported; errors.get(0) is whichever failure was recorded
     * first, not a fixed type.
     */
    private void finishHome(CacheStore.HomeCache home, List<String> errors, boolean strict, Callback<CacheStore.HomeCache> cb) {
        if (strict && !errors.isEmpty()) {
            cb.error(errors.get(0));
            return;
        }
        // Even in lenient mode, three empty lists are an error; the first recorded failure is
        // preferred over the generic empty-catalog message.
        if (home.movies.isEmpty() && home.series.isEmpty() && home.live.isEmpty()) {
            cb.error(errors.isEmpty() ? "A lista não retornou filmes, séries ou canais." : errors.get(0));
            return;
        }
        // The timestamp is set only on success, so a failed load never yields a cache with a fresh
        // savedAt.
        home.savedAt = System.currentTimeMillis();
        cb.ok(home);
    }

    /**
     * An empty categoryId means the whole catalog of the type, capped at the given limit.
     */
    private void loadHomeType(String type, int limit, Callback<List<MediaEntry>> callback) {
        loadItems(type, "", limit, callback);
    }

    /**
     * batch returns false to stop reading; done is called only after the whole array was read and
     * every batch was accepted, and error ends the stream instead of done.
     */
    public interface CatalogBatchCallback {
        boolean batch(List<MediaEntry> items);
        void done();
        void error(String message);
    }

    /**
     * Streams the entire unfiltered catalog of one type to the callback in chunks instead of
     * building one list.
     */
    public void streamFullCatalogForSearch(final String type, final CatalogBatchCallback cb) {
        String action;
        switch (type) {
            case "series":
                action = "get_series";
                break;
            case "live":
                action = "get_live_streams";
                break;
            default:
                action = "get_vod_streams";
        }
        String url = api(action, "");
        Request request = Http.common(url).get().build();
        NetworkOptimizer.apiClient(url).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.error(e.getMessage() == null ? "Falha ao preparar busca." : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response closeable = response) {
                    if (!closeable.isSuccessful() || closeable.body() == null) {
                        cb.error("Servidor retornou HTTP " + closeable.code() + ".");
                        return;
                    }
                    // Chunks are 250 items. Example: 600 readable items arrive as batches of 250,
                    // 250 and 100, followed by done().
                    List<MediaEntry> batch = new ArrayList<>(250);
                    try (JsonReader reader = new JsonReader(closeable.body().charStream())) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            MediaEntry entry = readStreamItem(reader, type);
                            if (entry != null) {
                                batch.add(entry);
                            }
                            // A copy is passed because the same list is cleared and refilled right
                            // after the callback returns.
                            if (batch.size() >= 250) {
                                // A false return from batch() stops the stream.
                                if (!cb.batch(new ArrayList<>(batch))) {
                                    return;
                                }
                                batch.clear();
                            }
                        }
                        reader.endArray();
                        // The final partial batch is handed over without copying since the list is
                        // not reused; an empty remainder is not sent.
                        if (!batch.isEmpty() && !cb.batch(batch)) {
                            return;
                        }
                    } catch (Exception parseError) {
                        cb.error("O catálogo retornou dados inválidos.");
                        return;
                    }
                    // Not reached when batch() returned false, so a stopped stream gets neither
                    // done nor error.
                    cb.done();
                }
            }
        });
    }

    /**
     * Lenient: failed types are left out and the cache is still delivered.
     */
    public void loadAllCategorySets(Callback<CacheStore.CategoryCache> callback) {
        loadAllCategorySets(false, callback);
    }

    /**
     * Strict: any failed type turns the result into that error.
     */
    public void loadAllCategorySetsStrict(Callback<CacheStore.CategoryCache> callback) {
        loadAllCategorySets(true, callback);
    }

    /**
     * Same countdown pattern as loadHome: three category requests share one cache, and the last
     * reply delivers it. Unlike home loading, all three failing still produces ok in lenient mode.
     */
    private void loadAllCategorySets(final boolean strict, final Callback<CacheStore.CategoryCache> cb) {
        final CacheStore.CategoryCache cache = new CacheStore.CategoryCache();
        final AtomicInteger pending = new AtomicInteger(3);
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        loadCategories("movie", new Callback<List<Category>>() {
            @Override
            public void ok(List<Category> value) {
                cache.movies = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    if (strict && !errors.isEmpty()) {
                        cb.error(errors.get(0));
                        return;
                    }
                    // savedAt is stamped just before delivery, after all three requests have
                    // reported.
                    cache.savedAt = System.currentTimeMillis();
                    cb.ok(cache);
                }
            }
        });
        loadCategories("series", new Callback<List<Category>>() {
            @Override
            public void ok(List<Category> value) {
                cache.series = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    if (strict && !errors.isEmpty()) {
                        cb.error(errors.get(0));
                        return;
                    }
                    cache.savedAt = System.currentTimeMillis();
                    cb.ok(cache);
                }
            }
        });
        loadCategories("live", new Callback<List<Category>>() {
            @Override
            public void ok(List<Category> value) {
                cache.live = value;
                done();
            }

            @Override
            public void error(String message) {
                errors.add(message);
                done();
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    if (strict && !errors.isEmpty()) {
                        cb.error(errors.get(0));
                        return;
                    }
                    cache.savedAt = System.currentTimeMillis();
                    cb.ok(cache);
                }
            }
        });
    }

    /**
     * Searches movies, series and live channels in parallel by name; the callback always gets ok,
     * never error, because the per-type failures are absorbed.
     */
    public void search(String query, final Callback<List<MediaEntry>> callback) {
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Queries shorter than two characters after trimming return an empty list at once without
        // any request. Example: " a " becomes "a" and returns [].
        if (q.length() < 2) {
            callback.ok(new ArrayList<MediaEntry>());
            return;
        }
        // Shared by the three concurrent searches, which is why it is synchronized and why the
        // result cap applies to all types together.
        final List<MediaEntry> results = Collections.synchronizedList(new ArrayList<MediaEntry>());
        final AtomicInteger pending = new AtomicInteger(3);
        // Each Runnable counts down; only the last one delivers a snapshot copy of the shared
        // results.
        searchType("movie", q, results, new Runnable() {
            @Override
            public void run() {
                if (pending.decrementAndGet() == 0) {
                    callback.ok(new ArrayList<>(results));
                }
            }
        });
        searchType("series", q, results, new Runnable() {
            @Override
            public void run() {
                if (pending.decrementAndGet() == 0) {
                    callback.ok(new ArrayList<>(results));
                }
            }
        });
        searchType("live", q, results, new Runnable() {
            @Override
            public void run() {
                if (pending.decrementAndGet() == 0) {
                    callback.ok(new ArrayList<>(results));
                }
            }
        });
    }

    /**
     * Downloads the full catalog of one type and adds name matches to the shared list; done runs
     * once whatever happens, so search always completes.
     */
    private void searchType(final String type, final String q, final List<MediaEntry> results, final Runnable done) {
        String action;
        switch (type) {
            case "series":
                action = "get_series";
                break;
            case "live":
                action = "get_live_streams";
                break;
            default:
                action = "get_vod_streams";
        }
        String url = api(action, "");
        Request request = Http.common(url).get().build();
        NetworkOptimizer.apiClient(url).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure contributes no results but still counts down.
                done.run();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response closeable = response) {
                    if (closeable.body() == null) {
                        done.run();
                        return;
                    }
                    try (JsonReader reader = new JsonReader(closeable.body().charStream())) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            MediaEntry entry = readStreamItem(reader, type);
                            // Case-insensitive substring match on the display name only; q is
                            // already lowercase.
                            if (entry != null && entry.name.toLowerCase(Locale.ROOT).contains(q)) {
                                // Size check and add happen under one lock so concurrent searches
                                // cannot push the list past SEARCH_MAX_RESULTS.
                                synchronized (results) {
                                    if (results.size() < AppConfig.SEARCH_MAX_RESULTS) {
                                        results.add(entry);
                                    }
                                }
                            }
                            // Once the shared cap is reached by any type, every search stops
                            // reading its catalog at its next element.
                            synchronized (results) {
                                if (results.size() >= AppConfig.SEARCH_MAX_RESULTS) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Unreadable catalog: keep whatever matched so far.
                    }
                }
                // Reached after success, parse failure or early stop; the null-body path runs done
                // itself and returns, so done runs exactly once per type.
                done.run();
            }
        });
    }

    /**
     * Fetches synopsis, genre, year, rating and image for a movie or series and returns an
     * enriched copy; live items and items without an id come back unchanged.
     */
    public void loadMediaDetails(final MediaEntry source, final Callback<MediaEntry> cb) {
        if (source == null) {
            cb.error("Conteúdo inválido.");
            return;
        }
        if (source.isLive()) {
            cb.ok(source);
            return;
        }
        final boolean series = source.isSeries();
        String id = series ? source.seriesId : source.id;
        // Without an id there is nothing to ask for, so the source is returned as is instead of an
        // error.
        if (id == null || id.trim().isEmpty()) {
            cb.ok(source);
            return;
        }
        String action = series ? "get_series_info" : "get_vod_info";
        // The id is encoded because extra is appended to the URL without further encoding.
        String extra = (series ? "series_id=" : "vod_id=") + enc(id);
        Http.getIptv(api(action, extra), new Callback<String>() {
            @Override
            public void ok(String body) {
                try {
                    JSONObject root = new JSONObject(body);
                    // A missing "info" block becomes an empty object, so every lookup below falls
                    // through to the root-level keys.
                    JSONObject info = root.optJSONObject("info");
                    if (info == null) {
                        info = new JSONObject();
                    }
                    // Works on a copy so the caller's entry is left untouched if parsing fails
                    // midway.
                    MediaEntry details = copyEntry(source);
                    details.raw = body;
                    details.synopsis = firstNonEmpty(info.optString("plot", ""), info.optString("description", ""),
                            root.optString("plot", ""), root.optString("description", ""));
                    details.genre = firstNonEmpty(info.optString("genre", ""), root.optString("genre", ""));
                    details.year = firstNonEmpty(info.optString("releaseDate", ""), info.optString("releasedate", ""),
                            info.optString("year", ""), root.optString("year", ""));
                    // Longer date strings are cut to their first four-digit run. Example:
                    // "2019-05-01" becomes "2019"; a plain "2019" has length 4 and is left as is.
                    if (details.year.length() > 4 && details.year.matches(".*\\d{4}.*")) {
                        Matcher matcher = Pattern.compile("(\\d{4})").matcher(details.year);
                        if (matcher.find()) {
                            details.year = matcher.group(1);
                        }
                    }
                    // Whichever rating appears first is kept as text, so the scale may differ
                    // between servers.
                    details.rating = firstNonEmpty(info.optString("rating", ""), info.optString("rating_5based", ""),
                            root.optString("rating", ""));
                    String img = firstNonEmpty(info.optString("movie_image", ""), info.optString("cover", ""),
                            root.optString("cover", ""));
                    // The image is replaced only when the server sends one, so a known catalog
                    // image is not erased.
                    if (!img.isEmpty()) details.image = img;
                    cb.ok(details);
                } catch (Exception ex) {
                    cb.error("Não foi possível carregar a sinopse.");
                }
            }

            @Override
            public void error(String message) {
                // A blank error message from the transport is replaced with the details-specific
                // one.
                cb.error(message == null || message.trim().isEmpty() ? "Não foi possível carregar a sinopse." : message);
            }
        });
    }

    /**
     * Field-by-field copy; the candidate list is duplicated so adding candidates to the copy does
     * not change the source.
     */
    private static MediaEntry copyEntry(MediaEntry source) {
        MediaEntry copy = new MediaEntry();
        copy.id = source.id;
        copy.name = source.name;
        copy.image = source.image;
        copy.type = source.type;
        copy.categoryId = source.categoryId;
        copy.container = source.container;
        copy.primaryUrl = source.primaryUrl;
        copy.seriesId = source.seriesId;
        copy.raw = source.raw;
        copy.synopsis = source.synopsis;
        copy.genre = source.genre;
        copy.year = source.year;
        copy.rating = source.rating;
        copy.season = source.season;
        copy.episode = source.episode;
        if (source.playbackCandidates != null) {
            copy.playbackCandidates = new ArrayList<>(source.playbackCandidates);
        }
        return copy;
    }

    /**
     * Returns the first value that is non-null, non-blank and not the text "null" in any case,
     * trimmed; with nothing usable it returns "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Loads all episodes of a series and returns them sorted by season and then episode; each
     * entry already carries its playback URL.
     */
    public void loadSeriesEpisodes(final String seriesId, final Callback<List<MediaEntry>> cb) {
        String url = api("get_series_info", "series_id=" + enc(seriesId));
        // Validates the built URL up front, as authenticate does, so a bad host is reported
        // without a request.
        if (HttpUrl.parse(url) == null) {
            cb.error("DNS inválido para carregar a série.");
            return;
        }
        try {
            Request request = Http.common(url).get().build();
            NetworkOptimizer.apiClient(url).newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cb.error(e.getMessage() == null ? "Falha ao carregar episódios." : e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response closeable = response) {
                        if (!closeable.isSuccessful() || closeable.body() == null) {
                            cb.error("Servidor retornou HTTP " + closeable.code() + ".");
                            return;
                        }
                        List<MediaEntry> result = new ArrayList<>();
                        try (JsonReader reader = new JsonReader(closeable.body().charStream())) {
                            // Expects a root object whose "episodes" member maps season keys to
                            // arrays of episode objects; every other member, including "info", is
                            // skipped.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if ("episodes".equals(name) && reader.peek() == JsonToken.BEGIN_OBJECT) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        // Season keys are parsed as integers; a key that is not a
                                        // number, such as "S1", becomes season 0.
                                        int season = parseInt(reader.nextName(), 0);
                                        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        reader.beginArray();
                                        // Counts array positions from 1 for each season and is
                                        // used when an episode lacks episode_num; skipped
                                        // non-object elements still advance it.
                                        int episodeNumber = 0;
                                        while (reader.hasNext()) {
                                            episodeNumber++;
                                            MediaEntry episode = readEpisode(reader, season, episodeNumber);
                                            if (episode != null) {
                                                result.add(episode);
                                            }
                                        }
                                        reader.endArray();
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        // Stable ordering by season, then episode. Example: (2,1), (1,3), (1,1)
                        // become (1,1), (1,3), (2,1).
                        Collections.sort(result, (a, b) -> {
                            int season = Integer.compare(a.season, b.season);
                            return season == 0 ? Integer.compare(a.episode, b.episode) : season;
                        });
                        cb.ok(result);
                    } catch (Exception ex) {
                        cb.error("Não foi possível carregar os episódios.");
                    }
                }
            });
        } catch (RuntimeException ex) {
            cb.error("Não foi possível carregar esta série.");
        }
    }

    /**
     * Reads one episode object; anything that is not an object is skipped and returns null so the
     * caller can continue with the next element.
     */
    private MediaEntry readEpisode(JsonReader reader, int season, int episodeNumber) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        MediaEntry episode = new MediaEntry();
        episode.type = "episode";
        episode.season = season;
        episode.episode = episodeNumber;
        // Defaults to mp4, replaced only if the object provides container_extension.
        episode.container = "mp4";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    episode.id = readScalar(reader);
                    break;
                case "title":
                    episode.name = readScalar(reader);
                    break;
                case "container_extension":
                    episode.container = readScalar(reader);
                    break;
                case "episode_num":
                    // A non-numeric episode_num falls back to the array position. Example: "abc"
                    // in the third slot gives episode 3.
                    episode.episode = parseInt(readScalar(reader), episodeNumber);
                    break;
                // Only movie_image is taken from the nested info object; its other keys are
                // skipped to keep the reader aligned.
                case "info":
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("movie_image".equals(reader.nextName())) {
                                episode.image = readScalar(reader);
                            } else reader.skipValue();
                        }
                        reader.endObject();
                    } else reader.skipValue();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // An episode without an id cannot be played, so it is dropped.
        if (episode.id == null || episode.id.isEmpty()) return null;
        if (episode.name == null || episode.name.isEmpty()) {
            // The placeholder uses the array position, which may differ from an episode_num read
            // above.
            episode.name = "Episódio " + episodeNumber;
        }
        // A container_extension read as JSON null becomes "", and episodeUrl then falls back to
        // mp4.
        episode.primaryUrl = episodeUrl(episode.id, episode.container);
        episode.playbackCandidates.add(episode.primaryUrl);
        return episode;
    }

    /**
     * User and password are URL-encoded while the id is inserted as given; only the extension
     * differs between the two formats.
     */
    public String liveUrl(String id, boolean hls) {
        return base + "/live/" + enc(user) + "/" + enc(pass) + "/" + id + "." + (hls ? "m3u8" : "ts");
    }

    /**
     * A null or empty container produces a ".mp4" URL.
     */
    public String movieUrl(String id, String container) {
        String ext = container == null || container.isEmpty() ? "mp4" : container;
        return base + "/movie/" + enc(user) + "/" + enc(pass) + "/" + id + "." + ext;
    }

    /**
     * Same shape as movieUrl but under the "/series/" path, keyed by the episode id rather than
     * the series id.
     */
    public String episodeUrl(String id, String container) {
        String ext = container == null || container.isEmpty() ? "mp4" : container;
        return base + "/series/" + enc(user) + "/" + enc(pass) + "/" + id + "." + ext;
    }

    /**
     * Any parse failure, including a null value, returns the fallback instead of throwing, so one
     * bad field never aborts a whole parse.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return fallback;
        }
    }
}
