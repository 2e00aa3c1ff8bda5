// Stand-in for Media3's LoadEventInfo: what one load (open + probe of the media) took.
package androidx.media3.exoplayer.source;

public final class LoadEventInfo {
    public final long loadDurationMs;
    public final long bytesLoaded;

    public LoadEventInfo(long loadDurationMs, long bytesLoaded) {
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
    }
}
