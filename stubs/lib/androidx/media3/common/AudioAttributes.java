// Stand-in for Media3's AudioAttributes, built with a Builder. The stand-in player plays no sound,
// so it keeps neither the usage nor the content type.
package androidx.media3.common;

public final class AudioAttributes {
    private AudioAttributes() {}

    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
