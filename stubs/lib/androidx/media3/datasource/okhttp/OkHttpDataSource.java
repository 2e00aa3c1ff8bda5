// Stand-in for Media3's OkHttpDataSource: opens a uri with the OkHttp client given to its Factory
// (user agent and default request headers applied) and hands back the response body stream.
// close() cancels the call, so another thread can abort an open or a read.
package androidx.media3.datasource.okhttp;

import android.net.Uri;
import androidx.media3.datasource.HttpDataSource;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource implements Closeable {
    public static final class Factory {
        private final Call.Factory callFactory;
        private final Map<String, String> headers = new HashMap<>();
        private String userAgent;

        public Factory(Call.Factory callFactory) { this.callFactory = callFactory; }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            headers.clear();
            headers.putAll(properties);
            return this;
        }

        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent, new HashMap<>(headers));
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;
    private final Map<String, String> headers;
    private volatile Call call;
    private volatile Response response;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> headers) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.headers = headers;
    }

    /** Blocking: call off the main thread. */
    public InputStream open(Uri uri) throws HttpDataSource.HttpDataSourceException {
        // The request carries only the uri, with no byte range, and the caller gets the body
        // stream back. Media3's open takes a DataSpec, honours its position and length, and
        // returns a byte count, which the caller then reads through read().
        Request.Builder request = new Request.Builder();
        try {
            request.url(uri.toString());
        } catch (IllegalArgumentException e) {
            throw new HttpDataSource.HttpDataSourceException("Malformed URL", new IOException(e), HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) request.header(header.getKey(), header.getValue());
        if (userAgent != null) request.header("User-Agent", userAgent);
        Response opened;
        try {
            call = callFactory.newCall(request.build());
            opened = call.execute();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect", e, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        response = opened;
        if (!opened.isSuccessful()) {
            opened.close();
            throw new HttpDataSource.InvalidResponseCodeException(opened.code());
        }
        return opened.body().byteStream();
    }

    @Override
    public void close() {
        Call current = call;
        if (current != null) current.cancel();
        Response opened = response;
        if (opened != null) opened.close();
    }
}
