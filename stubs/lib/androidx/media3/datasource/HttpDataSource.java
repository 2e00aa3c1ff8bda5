// Stand-in for Media3's HttpDataSource: the exceptions an HTTP source throws (a failed open, and
// a non-2xx response code).
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {
    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;

        public final int type;

        public HttpDataSourceException(String message, IOException cause, int type) {
            super(message, cause);
            this.type = type;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode, null, TYPE_OPEN);
            this.responseCode = responseCode;
        }
    }
}
