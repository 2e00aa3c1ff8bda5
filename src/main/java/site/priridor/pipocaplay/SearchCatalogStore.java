package site.priridor.pipocaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search over the whole catalog of a playlist. The first search for a playlist streams the movie,
 * series and live catalogs (XtreamApi.streamFullCatalogForSearch) into memory, keyed by the
 * playlist signature; later searches only scan that copy. Names match as a case-insensitive
 * substring, in the order movies, series, live, with at most AppConfig.SEARCH_MAX_RESULTS results.
 * Callbacks may arrive on a background thread: the caller switches to the UI thread.
 */
public final class SearchCatalogStore {
    private static final String[] TYPES = {"movie", "series", "live"};

    /** Loaded catalogs by signature. */
    private static final Map<String, List<MediaEntry>> CATALOGS = new HashMap<>();
    /** Searches waiting for a catalog that is still loading, by signature. */
    private static final Map<String, List<Pending>> LOADING = new HashMap<>();
    /** Bumped by clearAll, so a load that was running then is not kept. */
    private static int generation = 0;

    private SearchCatalogStore() {}

    private static final class Pending {
        final String query;
        final Callback<List<MediaEntry>> callback;

        Pending(String query, Callback<List<MediaEntry>> callback) {
            this.query = query;
            this.callback = callback;
        }
    }

    public static void search(Context context, ActivePlaylist active, XtreamApi api, String query,
                              Callback<List<MediaEntry>> callback) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (active == null || !active.valid() || api == null) {
            callback.error("Nenhuma lista ativa para buscar.");
            return;
        }
        String signature = active.signature();
        List<MediaEntry> catalog;
        boolean start = false;
        int startedGeneration;
        synchronized (SearchCatalogStore.class) {
            catalog = CATALOGS.get(signature);
            startedGeneration = generation;
            if (catalog == null) {
                List<Pending> waiting = LOADING.get(signature);
                if (waiting == null) {
                    LOADING.put(signature, waiting = new ArrayList<>());
                    start = true;
                }
                waiting.add(new Pending(q, callback));
            }
        }
        if (catalog != null) callback.ok(match(catalog, q));
        else if (start) load(signature, api, startedGeneration);
    }

    /** Forgets every loaded catalog; the next search loads again. */
    public static synchronized void clearAll(Context context) {
        CATALOGS.clear();
        generation++;
    }

    /**
     * Streams the three types at once. When all have ended, the waiting searches are answered. A
     * catalog is kept only when every type loaded; with some types failed the searches still get
     * the matches of the rest, and with all failed they get the first error.
     */
    private static void load(String signature, XtreamApi api, int startedGeneration) {
        List<List<MediaEntry>> parts = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        int[] pending = {TYPES.length};
        for (String type : TYPES) {
            List<MediaEntry> part = new ArrayList<>();
            parts.add(part);
            XtreamApi.CatalogBatchCallback cb = new XtreamApi.CatalogBatchCallback() {
                @Override public boolean batch(List<MediaEntry> items) {
                    synchronized (part) { part.addAll(items); }
                    return true;
                }

                @Override public void done() { finished(null); }

                @Override public void error(String message) { finished(message == null ? "" : message); }

                private void finished(String error) {
                    List<MediaEntry> catalog = new ArrayList<>();
                    List<Pending> waiting;
                    boolean allFailed;
                    synchronized (SearchCatalogStore.class) {
                        if (error != null) errors.add(error);
                        if (--pending[0] > 0) return;
                        for (List<MediaEntry> p : parts) synchronized (p) { catalog.addAll(p); }
                        if (errors.isEmpty() && startedGeneration == generation) CATALOGS.put(signature, catalog);
                        allFailed = errors.size() == TYPES.length;
                        waiting = LOADING.remove(signature);
                    }
                    if (waiting == null) return;
                    for (Pending p : waiting) {
                        if (allFailed) p.callback.error(errors.get(0));
                        else p.callback.ok(match(catalog, p.query));
                    }
                }
            };
            try {
                api.streamFullCatalogForSearch(type, cb);
            } catch (RuntimeException e) {
                // An address OkHttp cannot parse throws here instead of calling back.
                cb.error("Não foi possível abrir este DNS. Confira o endereço e a porta.");
            }
        }
    }

    /** Queries shorter than two characters match nothing. */
    private static List<MediaEntry> match(List<MediaEntry> catalog, String q) {
        List<MediaEntry> result = new ArrayList<>();
        if (q.length() < 2) return result;
        for (MediaEntry e : catalog) {
            if (e.name != null && e.name.toLowerCase(Locale.ROOT).contains(q)) {
                result.add(e);
                if (result.size() >= AppConfig.SEARCH_MAX_RESULTS) break;
            }
        }
        return result;
    }
}
