// Stand-in for Media3's MimeTypes: the adaptive-stream MIME types the player activity sets.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";

    private MimeTypes() {}
}
