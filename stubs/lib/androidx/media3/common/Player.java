// Stand-in for Media3's Player: the playback states, the suppression constant and the listener
// callbacks the project's code overrides. ExoPlayer (the stand-in player) implements it.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onRenderedFirstFrame() {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
    }
}
