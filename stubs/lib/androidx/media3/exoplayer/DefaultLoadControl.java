// Stand-in for Media3's DefaultLoadControl: holds the buffer durations the player activity sets.
// The stand-in player only reads a stream's start, so it buffers nothing with them.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs;
    public final boolean prioritizeTimeOverSizeThresholds;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        bufferForPlaybackMs = b.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = b.rebufferMs;
        prioritizeTimeOverSizeThresholds = b.prioritizeTime;
    }

    public static final class Builder {
        private int minBufferMs = 50_000, maxBufferMs = 50_000, bufferForPlaybackMs = 2_500, rebufferMs = 5_000;
        private boolean prioritizeTime;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.rebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { prioritizeTime = prioritize; return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
