// Stand-in for Media3's ExoPlayer: a plain player with no decoding or rendering. prepare() opens the
// media item on a background thread (reading only its first bytes), then reports BUFFERING -> READY,
// or IDLE plus onPlayerError with a PlaybackException code. While READY with playWhenReady the
// position advances with SystemClock.uptimeMillis(), and at a known (MP4) duration it reaches ENDED.
// Listener calls run on the main looper; events raised from inside a callback are queued after it.
package androidx.media3.exoplayer;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * ExoPlayer is a final class in this stub, unlike Media3, where it is an interface and its Builder
 * returns an internal implementation.
 */
public final class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory sources;

        public Builder(Context context) { this.context = context; }

        /**
         * The renderers factory is ignored here, so its decoder-fallback switch has no effect.
         * Media3 builds the player's renderers from it.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this(context); }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { sources = factory; return this; }

        /**
         * The load control is dropped in this stub, unlike Media3, whose player uses it to decide
         * how much media to buffer ahead.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }

        public ExoPlayer build() { return new ExoPlayer(context, sources != null ? sources : new DefaultMediaSourceFactory(context)); }
    }

    private final Context context;
    private final DefaultMediaSourceFactory sources;
    /**
     * Callbacks always go to the main looper here. Media3 delivers them on the application looper,
     * which is the looper of the thread the player was built on when that thread has one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analytics = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final Runnable endCheck = this::checkEnd;
    private boolean flushing, released, playWhenReady, advancing;
    private int state = STATE_IDLE, generation;
    private MediaItem item;
    private OkHttpDataSource source;
    private long durationMs = C.TIME_UNSET, basePositionMs, baseUptimeMs;

    private ExoPlayer(Context context, DefaultMediaSourceFactory sources) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sources = sources;
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void addAnalyticsListener(AnalyticsListener listener) { analytics.add(listener); }
    /** No sound is played and no frame is rendered, so neither is kept. */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {}

    public void setMediaItem(MediaItem mediaItem) { setMediaItem(mediaItem, 0L); }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        cancelLoad();
        item = mediaItem;
        durationMs = C.TIME_UNSET;
        rebase();
        basePositionMs = Math.max(0L, startPositionMs);
        if (state != STATE_IDLE) startLoad(); else sync();
    }

    public MediaItem getCurrentMediaItem() { return item; }

    public void clearMediaItems() {
        cancelLoad();
        item = null;
        durationMs = C.TIME_UNSET;
        basePositionMs = 0L;
        if (state != STATE_IDLE) setState(STATE_ENDED);
        sync();
    }

    public void prepare() {
        if (released || state != STATE_IDLE) return;
        if (item == null || item.localConfiguration == null) { setState(STATE_ENDED); sync(); }
        else startLoad();
    }

    public void play() { setPlayWhenReady(true); }
    public void pause() { setPlayWhenReady(false); }

    public void setPlayWhenReady(boolean play) {
        if (released || play == playWhenReady) return;
        rebase();
        playWhenReady = play;
        sync();
    }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void seekTo(long positionMs) {
        if (released || item == null) return;
        rebase();
        basePositionMs = Math.max(0L, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (state == STATE_ENDED && (durationMs == C.TIME_UNSET || basePositionMs < durationMs)) setState(STATE_READY);
        sync();
    }

    public void stop() {
        if (released) return;
        cancelLoad();
        setState(STATE_IDLE);
        sync();
    }

    public void release() {
        if (released) return;
        stop();
        released = true;
        handler.removeCallbacks(endCheck);
        listeners.clear();
        analytics.clear();
        events.clear();
    }

    public int getPlaybackState() { return state; }
    public boolean isPlaying() { return !released && state == STATE_READY && playWhenReady; }
    /**
     * Always NONE in this stub. Media3 reports a reason, such as a transient loss of audio focus,
     * while playback is suppressed.
     */
    public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
    public long getDuration() { return durationMs; }

    public long getCurrentPosition() {
        long position = basePositionMs + (advancing ? SystemClock.uptimeMillis() - baseUptimeMs : 0L);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** Nothing is downloaded ahead of the position. */
    public long getBufferedPosition() { return getCurrentPosition(); }
    public long getTotalBufferedDuration() { return 0L; }

    /** No decoder runs, so there is no video format, decoder counters or selected track. */
    public Format getVideoFormat() { return null; }
    public DecoderCounters getVideoDecoderCounters() { return null; }
    public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    private void startLoad() {
        int loadGeneration = ++generation;
        OkHttpDataSource opening = sources.createHttpDataSource();
        source = opening;
        Uri uri = item.localConfiguration.uri;
        MediaLoadData data = new MediaLoadData(MimeTypes.APPLICATION_M3U8.equals(item.localConfiguration.mimeType)
                || MimeTypes.APPLICATION_MPD.equals(item.localConfiguration.mimeType) ? C.DATA_TYPE_MANIFEST : C.DATA_TYPE_MEDIA);
        long startedAt = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);
        sync();
        Thread loader = new Thread(() -> {
            long[] result = null;
            IOException failure = null;
            try {
                result = sources.open(context, uri, opening);
            } catch (IOException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new IOException(e);
            } finally {
                opening.close();
            }
            long[] probed = result;
            IOException failed = failure;
            handler.post(() -> loaded(loadGeneration, data, startedAt, probed, failed));
        }, "ExoPlayer:Load");
        loader.setDaemon(true);
        loader.start();
    }

    private void loaded(int loadGeneration, MediaLoadData data, long startedAt, long[] probed, IOException failure) {
        if (released || loadGeneration != generation) return;
        source = null;
        LoadEventInfo info = new LoadEventInfo(SystemClock.elapsedRealtime() - startedAt, probed == null ? 0L : probed[1]);
        AnalyticsListener.EventTime time = new AnalyticsListener.EventTime();
        if (failure != null) {
            PlaybackException playbackError = toPlaybackException(failure);
            events.add(() -> { for (AnalyticsListener l : analytics) l.onLoadError(time, info, data, failure, false); });
            rebase();
            state = STATE_IDLE;
            queue(l -> l.onPlayerError(playbackError));
            queue(l -> l.onPlaybackStateChanged(STATE_IDLE));
        } else {
            // Only an MP4 with a movie header yields a duration here. For other media the duration
            // stays unset, so checkEnd never moves the state to ENDED, whereas Media3 ends any
            // finite media once it plays out.
            durationMs = probed[0] > 0L ? probed[0] : C.TIME_UNSET;
            events.add(() -> { for (AnalyticsListener l : analytics) l.onLoadCompleted(time, info, data); });
            setState(durationMs != C.TIME_UNSET && basePositionMs >= durationMs ? STATE_ENDED : STATE_READY);
        }
        sync();
    }

    private static PlaybackException toPlaybackException(IOException failure) {
        int code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) code = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
            else if (t instanceof SocketTimeoutException) code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            else if (t instanceof FileNotFoundException || t instanceof Resources.NotFoundException) code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
            else if (t instanceof DefaultExtractorsFactory.UnrecognizedInputFormatException) code = PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
            else if (t instanceof HttpDataSource.HttpDataSourceException || t.getClass().getName().startsWith("java.net.")) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                continue;
            } else continue;
            break;
        }
        return new PlaybackException("Source error", failure, code);
    }

    private void cancelLoad() {
        generation++;
        if (source != null) source.close();
        source = null;
    }

    /** Freezes the position into basePositionMs, measured from now on. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseUptimeMs = SystemClock.uptimeMillis();
    }

    private void setState(int newState) {
        if (state == newState) return;
        rebase();
        state = newState;
        queue(l -> l.onPlaybackStateChanged(newState));
    }

    /** Starts or stops the position clock to match isPlaying(), schedules ENDED, delivers events. */
    private void sync() {
        boolean playing = isPlaying();
        if (playing != advancing) {
            rebase();
            advancing = playing;
            queue(l -> l.onIsPlayingChanged(playing));
        }
        handler.removeCallbacks(endCheck);
        if (advancing && durationMs != C.TIME_UNSET) handler.postDelayed(endCheck, Math.max(0L, durationMs - getCurrentPosition()));
        flush();
    }

    private void checkEnd() {
        if (advancing && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) setState(STATE_ENDED);
        sync();
    }

    private void queue(Consumer<Player.Listener> event) {
        events.add(() -> { for (Player.Listener l : listeners) event.accept(l); });
    }

    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            for (Runnable event; (event = events.poll()) != null; ) event.run();
        } finally {
            flushing = false;
        }
    }
}
