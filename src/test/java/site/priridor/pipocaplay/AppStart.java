package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import site.priridor.standins.StandIns;

/**
 * The README's start (not part of the suite: its name fits no surefire pattern). Starts the stand-ins, launches
 * ImpactusLauncherActivity on a phone held sideways and follows each started intent through MobileRotateActivity and
 * IntroActivity (their own timer and the intro video's end) to MainActivity, waits for the licence answer, prints the
 * visible texts and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land")
public class AppStart {
    @Test public void start() throws Exception {
        StandIns.start();
        Activity activity = Robolectric.buildActivity(ImpactusLauncherActivity.class).setup().get();
        for (Class<? extends Activity> next : List.of(MobileRotateActivity.class, IntroActivity.class, MainActivity.class)) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(next.getName(), intent.getComponent().getClassName());
            System.out.println("→ " + next.getSimpleName());
            Activity current = activity = Robolectric.buildActivity(next, intent).setup().get();
            if (next != MainActivity.class) TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return current.isFinishing();
            });
        }
        View root = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> root.findViewById(R.id.renewOverlay).isShown());
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Screen (" + activity.getClass().getSimpleName() + "):");
        texts.forEach(t -> System.out.println("  " + t.replace('\n', ' ')));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Shown texts in drawing order, skipping what a later child filling its parent with a background covers. */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        int first = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.isShown() && c.getBackground() != null && c.getWidth() == group.getWidth() && c.getHeight() == group.getHeight()) first = i;
        }
        for (int i = first; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
}
