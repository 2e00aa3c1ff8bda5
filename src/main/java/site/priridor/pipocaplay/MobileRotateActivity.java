/*
 * Shows a short animation asking the user to rotate the phone, then opens IntroActivity and
 * finishes. After 650 ms the phone image turns from -13° to 90° over 1200 ms while growing and
 * lifting, and the hint fades in when that turn ends. At 3000 ms, or earlier on a back press,
 * openIntro() forwards.
 */
package site.priridor.pipocaplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

public final class MobileRotateActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once forwarding starts, so the timer and a back press cannot both start IntroActivity.
     */
    private boolean forwarded = false;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mobile_rotate);
        View phone = findViewById(R.id.rotatingPhone);
        View hint = findViewById(R.id.rotationHint);
        phone.setRotation(-13f);
        phone.setScaleX(0.94f);
        phone.setScaleY(0.94f);
        View halo = findViewById(R.id.rotateHalo);
        halo.animate().alpha(1f).scaleX(1.04f).scaleY(1.04f).setDuration(1200).start();
        handler.postDelayed(() -> {
            ObjectAnimator rotate = ObjectAnimator.ofFloat(phone, View.ROTATION, -13f, 90f);
            rotate.setDuration(1200);
            rotate.setInterpolator(new DecelerateInterpolator());
            rotate.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    hint.animate().alpha(1f).setDuration(280).start();
                }
            });
            // Multiplying by screen density makes the lift 10 dp expressed in pixels.
            phone.animate()
                    .scaleX(1.04f)
                    .scaleY(1.04f)
                    .translationY(-10f * getResources().getDisplayMetrics().density)
                    .setDuration(1000)
                    .start();
            rotate.start();
        }, 650);
        handler.postDelayed(this::openIntro, 3000);
    }

    private void openIntro() {
        if (forwarded || isFinishing()) return;
        forwarded = true;
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }

    /**
     * Skips the rest of the animation and forwards at once instead of leaving.
     */
    @Override public void onBackPressed() {
        openIntro();
    }

    /**
     * Drops both pending posts so neither the animation nor openIntro runs after the activity is
     * destroyed.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
