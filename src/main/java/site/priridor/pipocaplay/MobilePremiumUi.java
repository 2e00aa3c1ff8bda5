/*
 * Builds a rotating hero banner and a pulsing loading placeholder, and inserts both at the top of
 * the home screen's scrollable content when the object is constructed. show() picks up to eight
 * featured entries, restores the previously shown entry and its remaining display time from
 * preferences keyed by the current playlist, and renders it. The advance runnable then steps
 * through the entries every five minutes on the main thread. Rotation starts paused, so nothing
 * advances until setHomeVisible(true) is called, and hiding the home view freezes and saves the
 * remaining time.
 */
package site.priridor.pipocaplay;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/** Home hero banner that rotates featured movies and series, plus a loading skeleton. */
public final class MobilePremiumUi {
    /**
     * Callback used by both buttons; it receives the entry shown at the moment of the click.
     */
    public interface Select {
        void select(MediaEntry entry);
    }

    /**
     * Five minutes, 5 × 60 × 1000 = 300000 ms, is the display time for each entry and the upper
     * bound for any restored remaining time.
     */
    private static final long ROTATION_MS = 5L * 60L * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<MediaEntry> featured = new ArrayList<>();
    private FrameLayout hero;
    private ImageView backdrop;
    private TextView title;
    private TextView subtitle;
    private Button watch;
    private Button details;
    private LinearLayout skeleton;
    private ObjectAnimator pulse;
    private Select playAction;
    private Select detailsAction;
    /**
     * Preference key prefix for the playlist last passed to show(); it stays empty until then,
     * which makes saveCurrent() do nothing.
     */
    private String activeKey = "";
    private int currentIndex = 0;
    private MediaEntry selected;
    /**
     * Starts true so that show() renders but does not schedule rotation until setHomeVisible(true)
     * is called.
     */
    private boolean paused = true;
    private boolean disposed = false;
    /**
     * Time left for the current entry while paused; while running, deadlineMs is the
     * elapsed-realtime moment it ends instead.
     */
    private long remainingMs = ROTATION_MS;
    private long deadlineMs = 0L;

    /**
     * Moves to the next entry, wrapping around (with eight entries, index 7 becomes 0), gives it a
     * full five minutes, persists it and reschedules itself. The guard drops a post that fires
     * after pausing or disposal.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (disposed || paused || featured.isEmpty()) return;
            currentIndex = (currentIndex + 1) % featured.size();
            remainingMs = ROTATION_MS;
            deadlineMs = SystemClock.elapsedRealtime() + ROTATION_MS;
            render();
            saveCurrent();
            schedule();
        }
    };

    public MobilePremiumUi(Activity activity) {
        this.activity = activity;
        attach();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, 134 dp becomes
     * 369 px (368.5 rounded).
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable panel(int first, int second, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{first, second});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), 0x77E50914);
        return drawable;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        return view;
    }

    private Button button(String label, int color) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(11);
        button.setTextColor(0xFFFFFFFF);
        button.setBackground(panel(color, 0xFF370A13, 10));
        return button;
    }

    /**
     * Expects homeView to be a LinearLayout whose first child is a ScrollView wrapping a
     * LinearLayout. If any part of that shape is absent it returns early, leaving hero and
     * skeleton null, so show(), render() and loading() do nothing.
     */
    private void attach() {
        android.view.View root = activity.findViewById(R.id.homeView);
        if (!(root instanceof LinearLayout) || ((LinearLayout) root).getChildCount() < 1) return;
        LinearLayout home = (LinearLayout) root;
        if (!(home.getChildAt(0) instanceof android.widget.ScrollView)) return;
        android.widget.ScrollView scroll = (android.widget.ScrollView) home.getChildAt(0);
        if (!(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);

        hero = new FrameLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(134));
        params.bottomMargin = dp(8);
        hero.setLayoutParams(params);
        hero.setBackground(panel(0xFF240910, 0xFF101318, 16));
        hero.setClipToOutline(true);

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        android.view.View scrim = new android.view.View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF20C0C12, 0xC50C0C12, 0x3A0A0A0F}));
        hero.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setPadding(dp(17), dp(9), dp(12), dp(9));
        hero.addView(copy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView kicker = text("🍿  DESTAQUE PIPOCA TV", 9, 0xFFFF6672);
        kicker.setLetterSpacing(0.10f);
        copy.addView(kicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(19)));

        title = text("Seu cinema começa aqui", 21, 0xFFFFFFFF);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        copy.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(31)));

        subtitle = text("Filmes, séries e canais da sua lista", 10, 0xFFE1D6D8);
        subtitle.setSingleLine(true);
        copy.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(23)));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        watch = button("▶  ASSISTIR", 0xFFE50914);
        actions.addView(watch, new LinearLayout.LayoutParams(dp(130), dp(34)));
        details = button("ⓘ  DETALHES", 0xFF242830);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(dp(135), dp(34));
        detailsParams.leftMargin = dp(7);
        actions.addView(details, detailsParams);
        copy.addView(actions);

        // The hero goes in at position 0 and the skeleton at 1, above the existing content; the
        // buttons stay disabled until render() sees the actions.
        content.addView(hero, 0);
        watch.setEnabled(false);
        details.setEnabled(false);

        skeleton = new LinearLayout(activity);
        skeleton.setOrientation(LinearLayout.VERTICAL);
        skeleton.setPadding(dp(8), dp(10), dp(8), dp(8));
        skeleton.setBackground(panel(0xFF181B20, 0xFF0B0E14, 14));
        LinearLayout.LayoutParams skeletonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(102));
        skeletonParams.bottomMargin = dp(8);
        TextView skeletonLabel = text("PREPARANDO SEU CATÁLOGO...", 11, 0xFFE7B4BA);
        skeleton.addView(skeletonLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        LinearLayout row = new LinearLayout(activity);
        // Five equal-weight placeholder cards share the row width.
        for (int i = 0; i < 5; i++) {
            android.view.View card = new android.view.View(activity);
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF5A3038, 0xFF2B242B});
            drawable.setCornerRadius(dp(8));
            card.setBackground(drawable);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dp(56), 1);
            cardParams.rightMargin = dp(6);
            row.addView(card, cardParams);
        }
        skeleton.addView(row);
        content.addView(skeleton, 1);

        pulse = ObjectAnimator.ofFloat(skeleton, View.ALPHA, 0.45f, 1f);
        pulse.setDuration(950L);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.start();
    }

    /**
     * Showing restarts the pulse only if it is not already running. Hiding cancels it and resets
     * alpha to 1, because cancelling leaves the view at whatever alpha the animation had reached.
     */
    public void loading(boolean on) {
        if (skeleton == null) return;
        skeleton.setVisibility(on ? android.view.View.VISIBLE : android.view.View.GONE);
        if (on && pulse != null && !pulse.isRunning()) pulse.start();
        if (!on && pulse != null) {
            pulse.cancel();
            skeleton.setAlpha(1f);
        }
    }

    /**
     * Keeps saved state separate for each playlist: the playlist signature, or "none" when there
     * is no valid playlist, is hashed into a hex suffix.
     */
    private String keyForPlaylist() {
        ActivePlaylist playlist = PlaylistManager.current(activity);
        String source = playlist == null || !playlist.valid() ? "none" : playlist.signature();
        return "mobile_highlight_v2_" + Integer.toHexString(source.hashCode());
    }

    /**
     * Identifies an entry as "series:" or "movie:" plus an id, preferring seriesId for series and
     * falling back to id, so a movie and a series with the same id never match.
     */
    private String token(MediaEntry entry) {
        if (entry == null) return "";
        String id = entry.isSeries() ? entry.seriesId : entry.id;
        if (id == null || id.isEmpty()) id = entry.id;
        return (entry.isSeries() ? "series:" : "movie:") + (id == null ? "" : id);
    }

    private String currentToken() {
        return selected == null ? "" : token(selected);
    }

    /**
     * Returns the index of the first featured entry with the given token, or -1 for a null, empty
     * or absent token.
     */
    private int findToken(String wanted) {
        if (wanted == null || wanted.isEmpty()) return -1;
        for (int i = 0; i < featured.size(); i++) {
            if (wanted.equals(token(featured.get(i)))) return i;
        }
        return -1;
    }

    /**
     * Never returns less than one second, so a passed deadline or a tiny saved value still gives a
     * one-second delay rather than an immediate or negative one; for example, 300 ms left gives
     * 1000.
     */
    private long remaining() {
        if (paused) return Math.max(1000L, remainingMs);
        return Math.max(1000L, deadlineMs - SystemClock.elapsedRealtime());
    }

    /**
     * Stores the shown entry and its time left, clamped to between 1000 and 300000 ms, under the
     * playlist's key.
     */
    private void saveCurrent() {
        if (activeKey.isEmpty() || selected == null) return;
        Prefs.get(activity).edit()
                .putString(activeKey + "_item", currentToken())
                .putLong(activeKey + "_left", Math.max(1000L, Math.min(ROTATION_MS, remaining())))
                .apply();
    }

    /**
     * Removes any pending advance first, so at most one is queued.
     */
    private void schedule() {
        handler.removeCallbacks(advance);
        if (!disposed && !paused && !featured.isEmpty()) handler.postDelayed(advance, remaining());
    }

    /**
     * Hiding while running turns the deadline back into a remaining time and saves it. Showing
     * while paused builds a new deadline from that remaining time, so time spent hidden does not
     * count.
     */
    public void setHomeVisible(boolean visible) {
        if (disposed) return;
        if (!visible) {
            if (!paused) {
                remainingMs = remaining();
                paused = true;
                handler.removeCallbacks(advance);
                saveCurrent();
            }
            return;
        }
        if (paused) {
            paused = false;
            deadlineMs = SystemClock.elapsedRealtime() + Math.max(1000L, remainingMs);
        }
        schedule();
    }

    /**
     * Clamps an out-of-range index to 0, updates the text and backdrop, and rebinds both click
     * listeners so they read selected at click time.
     */
    private void render() {
        if (hero == null || featured.isEmpty()) return;
        if (currentIndex < 0 || currentIndex >= featured.size()) currentIndex = 0;
        selected = featured.get(currentIndex);
        title.setText(selected.name);
        subtitle.setText(selected.isSeries() ? "SÉRIE EM DESTAQUE  •  PIPOCA TV" : "FILME EM DESTAQUE  •  PIPOCA TV");
        // A blank image URL clears the backdrop so the previous entry's picture is not left
        // behind.
        if (selected.image == null || selected.image.trim().isEmpty()) {
            backdrop.setImageDrawable(null);
        } else {
            Glide.with(backdrop).load(selected.image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate().centerCrop().into(backdrop);
        }
        watch.setEnabled(playAction != null);
        details.setEnabled(detailsAction != null);
        watch.setOnClickListener(v -> { if (playAction != null && selected != null) playAction.select(selected); });
        details.setOnClickListener(v -> { if (detailsAction != null && selected != null) detailsAction.select(selected); });
        loading(false);
    }

    /**
     * When the same playlist is shown again, the current entry and its live remaining time are
     * kept. Otherwise both come from preferences, and a non-positive or over-limit saved time
     * falls back to the full five minutes.
     */
    public void show(List<MediaEntry> movies, List<MediaEntry> series, Select play, Select openDetails) {
        if (hero == null || disposed) return;
        String key = keyForPlaylist();
        boolean sameList = key.equals(activeKey);
        String savedToken = sameList ? currentToken() : Prefs.s(activity, key + "_item");
        long savedLeft = sameList ? remaining() : Prefs.l(activity, key + "_left");
        if (savedLeft <= 0L || savedLeft > ROTATION_MS) savedLeft = ROTATION_MS;

        activeKey = key;
        featured.clear();
        // Takes up to five non-live movies, then adds series until there are eight entries in
        // total. With ten of each that gives five movies and three series; with no movies it gives
        // up to eight series.
        if (movies != null) {
            for (MediaEntry entry : movies) {
                if (entry == null || entry.isLive()) continue;
                featured.add(entry);
                if (featured.size() >= 5) break;
            }
        }
        if (series != null) {
            for (MediaEntry entry : series) {
                if (entry == null) continue;
                featured.add(entry);
                if (featured.size() >= 8) break;
            }
        }
        playAction = play;
        detailsAction = openDetails;
        selected = null;
        currentIndex = 0;
        // Restores the saved entry's position if it is still in the new list; otherwise rotation
        // starts at the first entry.
        int preserved = findToken(savedToken);
        if (preserved >= 0) currentIndex = preserved;

        handler.removeCallbacks(advance);
        remainingMs = savedLeft;
        deadlineMs = SystemClock.elapsedRealtime() + remainingMs;
        // With no entries it shows the placeholder text, disables both buttons and hides the
        // skeleton, and no rotation is scheduled.
        if (featured.isEmpty()) {
            title.setText("Seu cinema começa aqui");
            subtitle.setText("Atualize a lista para carregar novidades");
            backdrop.setImageDrawable(null);
            watch.setEnabled(false);
            details.setEnabled(false);
            loading(false);
            return;
        }
        render();
        saveCurrent();
        // While paused, setHomeVisible(true) does the scheduling later.
        if (!paused) schedule();
    }

    /**
     * setHomeVisible(false) must run before disposed is set, because it returns early once
     * disposed; that call saves the current entry and its time.
     */
    public void dispose() {
        setHomeVisible(false);
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
    }
}
