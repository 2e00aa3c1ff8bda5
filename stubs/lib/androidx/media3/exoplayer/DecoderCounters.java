// Stand-in for Media3's DecoderCounters: the buffer counts the live watchdog reads.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int queuedInputBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;

    /** Counters may be written by the playback thread; this makes them visible to the caller. */
    public synchronized void ensureUpdated() {}
}
