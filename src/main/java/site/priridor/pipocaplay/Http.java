/*
 * Wraps OkHttp with one shared client and asynchronous helpers that return the response body as a
 * string through Callback's ok or error. Each helper builds its request from common() and enqueues
 * it. onResponse reads the body inside try-with-resources, so the response is closed on every
 * path. A non-2xx code becomes an "HTTP <code>" error with a short, single-line excerpt of the
 * body. get and getFresh differ only in bypassing caches. getIptv takes its client from
 * NetworkOptimizer for the URL, and postJson sends a JSON body. Callbacks run on OkHttp's worker
 * threads, not on the main thread.
 */
package site.priridor.pipocaplay;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Http {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Shared client for get, getFresh and postJson. The 45-second call timeout covers the whole
     * call, including redirects and retries. A response that needs several slow reads can
     * therefore end at 45 seconds even though each read may take up to 35.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

    private Http() {}

    /**
     * Returns a builder so callers can add the method and cache settings. header() replaces any
     * earlier value rather than adding a second one.
     */
    public static Request.Builder common(String url) {
        return new Request.Builder()
                .url(url)
                .header("Accept", "application/json, text/plain, */*")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 PririDor/1.0");
    }

    public static void get(String url, Callback<String> callback) {
        get(url, false, callback);
    }

    public static void getFresh(String url, Callback<String> callback) {
        get(url, true, callback);
    }

    /**
     * When fresh is true, noCache makes the client check with the server instead of using a cached
     * copy. noStore keeps this response out of any cache.
     */
    private static void get(String url, boolean fresh, Callback<String> callback) {
        Request.Builder builder = common(url).get();
        if (fresh) {
            builder.cacheControl(new CacheControl.Builder().noCache().noStore().build());
        }
        CLIENT.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A fixed message stands in when the exception has none, so error always receives
                // a non-null string.
                callback.error(e.getMessage() == null ? "Falha de conexão." : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    // string() reads the entire body into memory. A null body is treated as empty
                    // text.
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        // A 404 with a multi-line body, for example, becomes "HTTP 404 • "
                        // followed by at most 180 characters of the body, with line breaks turned
                        // into spaces.
                        callback.error("HTTP " + r.code() + (body.isEmpty() ? "" : " • " + trim(body, 180)));
                        return;
                    }
                    // ok is called even when the successful body is empty.
                    callback.ok(body);
                }
            }
        });
    }

    public static void getIptv(String url, Callback<String> callback) {
        // Uses the client returned by NetworkOptimizer.apiClient for this URL instead of CLIENT
        // and sets no cache control. Response handling matches get.
        NetworkOptimizer.apiClient(url).newCall(common(url).get().build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.error(e.getMessage() == null ? "Falha de conexão." : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        callback.error("HTTP " + r.code() + (body.isEmpty() ? "" : " • " + trim(body, 180)));
                        return;
                    }
                    callback.ok(body);
                }
            }
        });
    }

    public static void postJson(String url, String json, Callback<String> callback) {
        // A null payload is sent as the empty JSON object "{}".
        RequestBody body = RequestBody.create(json == null ? "{}" : json, JSON);
        CLIENT.newCall(common(url).post(body).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.error(e.getMessage() == null ? "Falha de conexão." : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String text = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        callback.error("HTTP " + r.code() + (text.isEmpty() ? "" : " • " + trim(text, 180)));
                        return;
                    }
                    callback.ok(text);
                }
            }
        });
    }

    /**
     * Line breaks become spaces before trimming, then the text is cut at max characters. A
     * 500-character body with max 180 keeps its first 180 characters.
     */
    private static String trim(String value, int max) {
        if (value == null) return "";
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
    }
}
