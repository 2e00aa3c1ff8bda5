// Stand-in for Media3's DefaultLoadControl: takes the buffer settings the player activity sets. The
// stand-in player only reads a stream's start, so it buffers nothing and keeps none of them.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
