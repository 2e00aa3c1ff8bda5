// Stand-in for Media3's MediaItem: a uri with an optional MIME type (localConfiguration).
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) { this.localConfiguration = localConfiguration; }

    public static MediaItem fromUri(Uri uri) { return new Builder().setUri(uri).build(); }

    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public MediaItem build() { return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType)); }
    }
}
