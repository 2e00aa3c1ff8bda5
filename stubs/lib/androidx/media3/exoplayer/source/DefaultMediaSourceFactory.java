// Stand-in for Media3's DefaultMediaSourceFactory: opens a media uri and probes its start.
// http(s) goes through the OkHttpDataSource.Factory it was given (or a shared default OkHttpClient),
// android.resource://pkg/ID through the context's resources; any other uri is not found.
package androidx.media3.exoplayer.source;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import okhttp3.OkHttpClient;

public final class DefaultMediaSourceFactory {
    private static OkHttpDataSource.Factory defaultHttp;
    private final OkHttpDataSource.Factory http;
    private final DefaultExtractorsFactory extractors;

    public DefaultMediaSourceFactory(Context context) { this(null, new DefaultExtractorsFactory()); }

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory http) { this(http, new DefaultExtractorsFactory()); }

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory http, DefaultExtractorsFactory extractors) {
        this.http = http;
        this.extractors = extractors;
    }

    public OkHttpDataSource createHttpDataSource() {
        synchronized (DefaultMediaSourceFactory.class) {
            if (http == null && defaultHttp == null) defaultHttp = new OkHttpDataSource.Factory(new OkHttpClient());
        }
        return (http != null ? http : defaultHttp).createDataSource();
    }

    /**
     * Blocking (call off the main thread): opens the uri, reads just enough to recognise it and
     * returns {durationMs or C.TIME_UNSET, bytes read}. Closing {@code source} aborts an http open.
     */
    public long[] open(Context context, Uri uri, OkHttpDataSource source) throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        InputStream in;
        if (scheme.equals("http") || scheme.equals("https")) in = source.open(uri);
        else if (scheme.equals("android.resource")) in = openResource(context, uri);
        else throw new java.io.FileNotFoundException("No media source for " + uri);
        try (InputStream stream = in) {
            return extractors.probe(stream);
        }
    }

    private static InputStream openResource(Context context, Uri uri) throws IOException {
        Resources resources = context.getResources();
        List<String> segments = uri.getPathSegments();
        try {
            int id = segments.size() == 1 ? Integer.parseInt(segments.get(0)) : 0;
            return resources.openRawResource(id);
        } catch (NumberFormatException | Resources.NotFoundException e) {
            throw new java.io.FileNotFoundException("No raw resource for " + uri);
        }
    }
}
