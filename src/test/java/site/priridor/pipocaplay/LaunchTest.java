/*
 * Runs the launch chain under Robolectric on a landscape phone configuration. Each test builds an
 * activity, advances the main looper's clock and reads the next started intent from the shadow.
 * assertOpened pairs the expected target class with the source activity finishing. The timing test
 * subtracts the clock time that setup already used, so its two checks fall at 2.9 s and 3.1 s, on
 * either side of the 3 s timer.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: launcher → splash (3 s, back skips) → intro (end, skip tap, enter/back keys) → main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class LaunchTest {
    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so a later call returns
     * null unless another activity was started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpened(Class<?> expected, Activity from) {
        Intent intent = next(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test public void launcherAndSplashForwardByTheirTimer() {
        Activity launcher = Robolectric.buildActivity(ImpactusLauncherActivity.class).setup().get();
        Intent splashIntent = next(launcher);
        assertEquals(MobileRotateActivity.class.getName(), splashIntent.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The splash's animations move the looper's clock during setup, so the 3 s count from its creation.
        long created = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(MobileRotateActivity.class, splashIntent).setup().get();
        // For example, if setup moved the clock by 400 ms, this idles 2500 ms and stops at 2.9 s
        // after creation, just before the timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900 - (SystemClock.uptimeMillis() - created)));
        assertNull(next(splash));
        // 200 ms more reaches 3.1 s, past the 3 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertOpened(IntroActivity.class, splash);
    }

    @Test public void backSkipsTheSplash() {
        Activity splash = Robolectric.buildActivity(MobileRotateActivity.class).setup().get();
        splash.onBackPressed();
        assertOpened(IntroActivity.class, splash);
        // Idling past 3 s after back shows the skipped splash's timer starts no second intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNull(next(splash));
    }

    @Test public void introOpensTheMainScreenWhenTheVideoEnds() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The bundled video lasts 3 s: the player reads it, plays it to the end, and the main screen opens
        // well before the 14 s fallback.
        TestSupport.waitFor(() -> {
            // Each poll moves the looper 100 ms so that the player's callbacks and the
            // end-of-video handling run; waitFor repeats until the intro is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return intro.isFinishing();
        });
        assertOpened(MainActivity.class, intro);
    }

    @Test public void skipTapAndKeysOpenTheMainScreenOnce() {
        IntroActivity tapped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        tapped.findViewById(R.id.introSkipHint).performClick();
        // The second click must start nothing more, which the null next() below proves.
        tapped.findViewById(R.id.introSkipHint).performClick();
        assertOpened(MainActivity.class, tapped);
        assertNull(next(tapped));
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK}) {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            // dispatchKeyEvent must return true, meaning the intro consumed the key; ENTER and
            // BACK each lead to MainActivity.
            assertTrue(intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertOpened(MainActivity.class, intro);
        }
    }
}
