// Stand-in for Media3's Format: the fields the project's diagnostics read.
package androidx.media3.common;

public final class Format {
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float frameRate;

    public Format(String sampleMimeType, int width, int height, float frameRate) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
