/*
 * Shows a full-screen intro that plays a bundled video with ExoPlayer, then moves on to
 * MainActivity. Four triggers lead to openMain: the end of playback, a playback error, the skip
 * hint or a confirm or back key, and a 14-second timer. The leaving flag makes sure only the first
 * trigger starts MainActivity. onDestroy cancels the timer and releases the player.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class IntroActivity extends Activity {
    private ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first call to openMain. It stops a later trigger, such as the timer firing after
     * the video ends, from starting MainActivity a second time.
     */
    private boolean leaving = false;
    /**
     * Fallback exit used when none of the other triggers has fired within the timer delay.
     */
    private final Runnable safetyExit = this::openMain;

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context before any resources are read.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_intro);

        TextView skipHint = findViewById(R.id.introSkipHint);
        if (skipHint != null) {
            skipHint.setOnClickListener(v -> openMain());
            skipHint.setClickable(true);
            skipHint.setFocusable(true);
            // Only on mobile is the layout's hint text replaced with a tap label. On TV the text
            // from the layout is kept.
            if (ImpactusDevice.isMobile(this)) {
                skipHint.setText("PULAR INTRO");
                skipHint.setContentDescription("Pular introducao e abrir PririDor Mobile");
            }
        }

        PlayerView playerView = findViewById(R.id.introPlayerView);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays from inside the APK.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_priridor);
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) openMain();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                openMain();
            }
        });
        player.prepare();
        // Backstop timer of 14000 ms. If the video stalls or never reports its end, the intro
        // still leaves.
        handler.postDelayed(safetyExit, 14000);
    }

    private void openMain() {
        if (leaving) return;
        leaving = true;
        // Removing everything queued on this handler cancels the pending safetyExit, so it cannot
        // run again after leaving.
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(IntroActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // Center, enter, numpad enter and back all skip the intro. Returning true consumes the
            // key, so back opens MainActivity instead of only closing this screen.
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BACK) {
                openMain();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so openMain cannot run on a destroyed activity, then releases the
        // player and clears the field.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
