/*
 * Compacts already-inflated Android screens for phones by resizing, hiding and rearranging their
 * views in place. Each public entry point (main, settings, series, player) first checks
 * ImpactusDevice.isMobile and returns at once otherwise. It then finds views by id or by child
 * position and adjusts them through small dp-based helpers. main hands off to private per-area
 * methods for login, home, lists, browse and details. Login sizing is deferred to a global-layout
 * listener because it depends on the measured row height. The entry points read the existing
 * hierarchy, so they must run after the content view is set; steps behind null or instanceof
 * checks skip views that are missing or of another type.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/**
 * Holds only static methods; the private constructor stops instantiation.
 */
public final class ImpactusMobileUi {
    private ImpactusMobileUi() {}

    /**
     * Converts dp to pixels by multiplying by the display density and rounding; for example, 36 dp
     * at density 2.75 gives 99 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A negative width or height leaves that side unchanged, which is how heightDp and widthDp
     * pass -1. The view must already have layout params, because they are read and changed in
     * place.
     */
    private static void size(Activity activity, View view, int widthDp, int heightDp) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (widthDp >= 0) params.width = dp(activity, widthDp);
        if (heightDp >= 0) params.height = dp(activity, heightDp);
        view.setLayoutParams(params);
    }

    private static void heightDp(Activity activity, View view, int heightDp) {
        size(activity, view, -1, heightDp);
    }

    private static void widthDp(Activity activity, View view, int widthDp) {
        size(activity, view, widthDp, -1);
    }

    /**
     * setTextSize(float) takes sp units. Views that are null or not TextViews fail the instanceof
     * test and are left alone.
     */
    private static void font(View view, float sp) {
        if (view instanceof TextView) ((TextView) view).setTextSize(sp);
    }

    /**
     * GONE also removes the view's space from layout, unlike INVISIBLE. An id with no matching
     * view is ignored.
     */
    private static void hide(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) view.setVisibility(View.GONE);
    }

    /**
     * Only views whose layout params carry margins are changed; null views and other param types
     * are skipped.
     */
    private static void marginTop(Activity activity, View view, int topDp) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = dp(activity, topDp);
        view.setLayoutParams(params);
    }

    /**
     * Clears both the TextView minimum (setMinHeight) and the View minimum (setMinimumHeight) so
     * the explicit height can go below the theme's minimum. Views that are not Buttons still get
     * the height and text size.
     */
    private static void compactButton(Activity activity, int id, int heightDp, int textSp) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dp(activity, 5f), dp(activity, 1f), dp(activity, 5f), dp(activity, 1f));
            button.setAllCaps(false);
        }
        heightDp(activity, view, heightDp);
        font(view, textSp);
    }

    /**
     * Wraps the child with match-parent width and wrap-content height so it measures at its
     * natural height and scrolls. fillViewport false keeps short content from stretching. The
     * child must have no parent, because addView throws IllegalStateException otherwise; callers
     * call removeAllViews on the old parent first.
     */
    private static ScrollView scroll(Activity activity, View child) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setClipToPadding(false);
        scroll.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    public static void main(Activity activity) {
        if (!ImpactusDevice.isMobile(activity)) return;
        // ADJUST_RESIZE shrinks the window when the keyboard opens. The login row's height
        // therefore changes, and the global-layout listener installed in login reacts to that.
        activity.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        hide(activity, R.id.footerCredit);
        LinearLayout app = activity.findViewById(R.id.appScreen);
        if (app != null) app.setPadding(dp(activity, 3f), dp(activity, 2f), dp(activity, 3f), dp(activity, 1f));

        LinearLayout sidebar = activity.findViewById(R.id.sidebar);
        if (sidebar != null) {
            widthDp(activity, sidebar, 112);
            sidebar.setPadding(dp(activity, 3f), dp(activity, 2f), dp(activity, 3f), dp(activity, 2f));
        }
        View sidebarLogo = activity.findViewById(R.id.sidebarLogo);
        size(activity, sidebarLogo, 36, 36);
        // The logo's parent row is also pinned to 40 dp, so the 36 dp logo leaves no extra
        // vertical space.
        if (sidebarLogo != null && sidebarLogo.getParent() instanceof View) {
            heightDp(activity, (View) sidebarLogo.getParent(), 40);
        }
        hide(activity, R.id.sidebarPlan);
        hide(activity, R.id.sidebarDevice);
        hide(activity, R.id.sidebarSource);
        // Each menu entry gets a 32 dp height, 10 sp text and 2 dp spacing above it.
        int[] menus = {R.id.menuHome, R.id.menuLive, R.id.menuMovies, R.id.menuSeries, R.id.menuSearch, R.id.menuFavorites, R.id.menuLists, R.id.menuSettings};
        for (int id : menus) {
            compactButton(activity, id, 32, 10);
            marginTop(activity, activity.findViewById(id), 2);
        }

        View title = activity.findViewById(R.id.pageTitle);
        // The title's grandparent is treated as the header bar and set to 40 dp, but only when
        // that parent chain exists.
        if (title != null && title.getParent() != null && title.getParent().getParent() instanceof View) {
            heightDp(activity, (View) title.getParent().getParent(), 40);
        }
        font(title, 19f);
        hide(activity, R.id.pageSubtitle);
        // The badges are forced visible after the subtitle is hidden, so they stay in the
        // shortened header.
        View licenseBadges = activity.findViewById(R.id.topLicenseBadges);
        if (licenseBadges != null) licenseBadges.setVisibility(View.VISIBLE);
        View planBadge = activity.findViewById(R.id.topPlanBadge);
        if (planBadge != null) planBadge.setVisibility(View.VISIBLE);
        compactButton(activity, R.id.refreshPlaylistButton, 33, 10);
        widthDp(activity, activity.findViewById(R.id.refreshPlaylistButton), 80);

        // The per-area passes run in sequence. login only restructures the panels and installs a
        // listener, so its sizing runs later, after layout.
        login(activity);
        home(activity);
        lists(activity);
        browse(activity);
        details(activity);
        compactButton(activity, R.id.searchButton, 36, 11);
        heightDp(activity, activity.findViewById(R.id.searchInput), 36);
        compactButton(activity, R.id.refreshCatalogButton, 38, 11);
        widthDp(activity, activity.findViewById(R.id.refreshCatalogButton), 180);
        compactButton(activity, R.id.checkLicenseButton, 38, 11);
        widthDp(activity, activity.findViewById(R.id.checkLicenseButton), 180);
        makeSupportClickable(activity);
    }

    /**
     * Limits value to the range from min to max; for example, clamp(2, 3, 8) is 3 and clamp(50,
     * 28, 44) is 44.
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Every size is round(base × scale), clamped to its own range. scale is available / 305
     * limited to 0.68 to 1.12. For example, available 260 gives scale 0.852, compact true and
     * veryCompact false. The header is round(40 × 0.852) = 34 dp and each field is round(34 ×
     * 0.852) = 29 dp. This runs again whenever the listener in login sees the row grow.
     */
    private static void tuneLoginToHeight(Activity activity, LinearLayout root, LinearLayout row, LinearLayout access, LinearLayout shop, int available) {
        float scale = Math.max(0.68f, Math.min(1.12f, available / 305f));
        boolean compact = available < 305;
        boolean veryCompact = available < 250;

        // With scale 0.852 the padding is round(5.11) = 5 dp. The QR column-width calculation
        // below reuses this value.
        int pad = clamp(Math.round(6f * scale), 3, 8);
        access.setPadding(dp(activity, pad), dp(activity, pad), dp(activity, pad), dp(activity, pad));
        shop.setPadding(dp(activity, pad), dp(activity, pad), dp(activity, pad), dp(activity, pad));

        // Child 0 of the access screen is treated as the header strip.
        heightDp(activity, root.getChildAt(0), clamp(Math.round(40f * scale), 28, 44));
        View logo = activity.findViewById(R.id.accessLogo);
        int logoDp = clamp(Math.round(35f * scale), 24, 41);
        size(activity, logo, logoDp, logoDp);
        compactButton(activity, R.id.accessSettingsButton, clamp(Math.round(29f * scale), 25, 35), clamp(Math.round(10f * scale), 9, 11));
        widthDp(activity, activity.findViewById(R.id.accessSettingsButton), clamp(Math.round(99f * scale), 78, 116));

        // The header must be a LinearLayout whose second child is a LinearLayout holding the title
        // and subtitle. Below 250 dp the subtitle is dropped.
        View header = root.getChildAt(0);
        if (header instanceof LinearLayout && ((LinearLayout) header).getChildCount() > 1 && ((LinearLayout) header).getChildAt(1) instanceof LinearLayout) {
            LinearLayout headerText = (LinearLayout) ((LinearLayout) header).getChildAt(1);
            if (headerText.getChildCount() > 0) font(headerText.getChildAt(0), clamp(Math.round(18f * scale), 13, 21));
            if (headerText.getChildCount() > 1) {
                View sub = headerText.getChildAt(1);
                sub.setVisibility(veryCompact ? View.GONE : View.VISIBLE);
                font(sub, clamp(Math.round(10f * scale), 8, 12));
            }
        }

        // Child 0 of the access panel is its title and child 1 its subtitle; the subtitle is
        // hidden below 305 dp.
        if (access.getChildCount() > 1) {
            font(access.getChildAt(0), clamp(Math.round(17f * scale), 13, 19));
            View subtitle = access.getChildAt(1);
            subtitle.setVisibility(compact ? View.GONE : View.VISIBLE);
            font(subtitle, 10f);
            marginTop(activity, subtitle, 2);
        }

        // Both login-mode toggles share the row height, so they fill the row exactly.
        int toggleHeight = clamp(Math.round(32f * scale), 27, 36);
        View loginModeRow = activity.findViewById(R.id.loginModeRow);
        heightDp(activity, loginModeRow, toggleHeight);
        marginTop(activity, loginModeRow, 2);
        compactButton(activity, R.id.loginModePipoca, toggleHeight, clamp(Math.round(10f * scale), 9, 11));
        compactButton(activity, R.id.loginModeXtream, toggleHeight, clamp(Math.round(10f * scale), 9, 11));

        int fieldHeight = clamp(Math.round(34f * scale), 26, 39);
        int[] fields = {R.id.dnsInput, R.id.userInput, R.id.passInput};
        for (int id : fields) {
            View field = activity.findViewById(id);
            heightDp(activity, field, fieldHeight);
            font(field, clamp(Math.round(12f * scale), 10, 13));
            marginTop(activity, field, clamp(Math.round(4f * scale), 1, 4));
            // Vertical padding is zeroed so text stays visible inside the short field.
            if (field instanceof EditText) field.setPadding(dp(activity, 7f), 0, dp(activity, 7f), 0);
        }
        int buttonHeight = clamp(Math.round(34f * scale), 27, 40);
        compactButton(activity, R.id.loginButton, buttonHeight, clamp(Math.round(12f * scale), 10, 13));
        marginTop(activity, activity.findViewById(R.id.loginButton), 2);
        View status = activity.findViewById(R.id.accessStatusText);
        font(status, clamp(Math.round(10f * scale), 9, 11));
        marginTop(activity, status, 2);
        if (status instanceof TextView) { ((TextView) status).setMaxLines(2); ((TextView) status).setEllipsize(TextUtils.TruncateAt.END); }
        // The demo button is hidden in compact mode but is still sized, so it is ready if a taller
        // layout shows it again.
        View demo = activity.findViewById(R.id.demoPreviewButton);
        demo.setVisibility(compact ? View.GONE : View.VISIBLE);
        compactButton(activity, R.id.demoPreviewButton, clamp(Math.round(27f * scale), 25, 31), 10);
        marginTop(activity, demo, 2);

        // The last two children of the access panel are hidden at every size.
        if (access.getChildCount() >= 2) {
            access.getChildAt(access.getChildCount() - 1).setVisibility(View.GONE);
            access.getChildAt(access.getChildCount() - 2).setVisibility(View.GONE);
        }

        // Child 0 of the shop panel is its title and child 1 its subtitle. Both are limited to one
        // ellipsized line so the column keeps its height.
        if (shop.getChildCount() > 1) {
            font(shop.getChildAt(0), clamp(Math.round(17f * scale), 13, 19));
            if (shop.getChildAt(0) instanceof TextView) { ((TextView) shop.getChildAt(0)).setMaxLines(1); ((TextView) shop.getChildAt(0)).setEllipsize(TextUtils.TruncateAt.END); }
            View shopSub = shop.getChildAt(1);
            shopSub.setVisibility(veryCompact ? View.GONE : View.VISIBLE);
            font(shopSub, clamp(Math.round(10f * scale), 9, 11));
            marginTop(activity, shopSub, 1);
            if (shopSub instanceof TextView) { ((TextView) shopSub).setMaxLines(1); ((TextView) shopSub).setEllipsize(TextUtils.TruncateAt.END); }
        }
        View deviceIdCard = activity.findViewById(R.id.deviceIdCard);
        heightDp(activity, deviceIdCard, clamp(Math.round(24f * scale), 19, 29));
        marginTop(activity, deviceIdCard, 2);
        if (deviceIdCard != null) {
            deviceIdCard.setPadding(dp(activity, 5f), 0, dp(activity, 5f), 0);
            deviceIdCard.setElevation(dp(activity, 1f));
        }
        hide(activity, R.id.deviceIdCardLabel);
        hide(activity, R.id.deviceIdCopyHint);
        View deviceId = activity.findViewById(R.id.activationDeviceId);
        font(deviceId, clamp(Math.round(13f * scale), 11, 15));
        marginTop(activity, deviceId, 0);
        if (deviceId instanceof TextView) { ((TextView) deviceId).setMaxLines(1); ((TextView) deviceId).setEllipsize(TextUtils.TruncateAt.END); ((TextView) deviceId).setGravity(Gravity.CENTER); }

        View link = activity.findViewById(R.id.submitListLink);
        heightDp(activity, link, clamp(Math.round(25f * scale), 21, 30));
        font(link, clamp(Math.round(10f * scale), 9, 11));
        marginTop(activity, link, 2);
        if (link instanceof TextView) { ((TextView) link).setSingleLine(true); ((TextView) link).setEllipsize(TextUtils.TruncateAt.END); }

        View supportText = activity.findViewById(R.id.supportWhatsappText);
        // The support text needs at least 280 dp. That choice also sets how much height is
        // reserved before the QR is sized.
        boolean showSupport = available >= 280;
        supportText.setVisibility(showSupport ? View.VISIBLE : View.GONE);
        font(supportText, clamp(Math.round(10f * scale), 9, 11));
        marginTop(activity, supportText, 1);

        compactButton(activity, R.id.checkActivationButton, buttonHeight, clamp(Math.round(11f * scale), 9, 12));
        marginTop(activity, activity.findViewById(R.id.checkActivationButton), 2);
        compactButton(activity, R.id.restoreSubscriptionButtonAccess, clamp(Math.round(29f * scale), 25, 32), 10);
        marginTop(activity, activity.findViewById(R.id.restoreSubscriptionButtonAccess), 2);

        // The shop panel's last child is hidden before the QR size is worked out.
        if (shop.getChildCount() > 0) shop.getChildAt(shop.getChildCount() - 1).setVisibility(View.GONE);
        View qr = activity.findViewById(R.id.whatsappQr);
        // This is the dp taken by the rest of the shop column; the QR gets what remains. For
        // example, available 260 is not very compact and under 280, so 132 is reserved and
        // heightAllowance is 128.
        int reservedHeight = veryCompact ? 103 : (showSupport ? 151 : 132);
        int heightAllowance = available - reservedHeight;
        // This is half the row width in dp, minus the panel padding on both sides and 10 dp. For
        // example, a 1600 px row at density 2.75 is 581.8 dp; half rounds to 291, and 291 − 10 −
        // 10 = 271. qrSize = clamp(min(128, 271), 50, 145) = 128.
        int columnWidth = Math.round(row.getWidth() / activity.getResources().getDisplayMetrics().density / 2f) - pad * 2 - 10;
        int qrSize = clamp(Math.min(heightAllowance, columnWidth), 50, 145);
        size(activity, qr, qrSize, qrSize);
        marginTop(activity, qr, 2);
        qr.setPadding(0, 0, 0, 0);
        qr.setElevation(0f);
        if (qr instanceof ImageView) ((ImageView) qr).setScaleType(ImageView.ScaleType.FIT_XY);

        // Shrink the QR code if the shop column still overflows its scroll view.
        if (shop.getParent() instanceof ScrollView) {
            ScrollView shopScroll = (ScrollView) shop.getParent();
            // post runs after the next layout pass, so both heights reflect the new sizes and
            // overflow is in pixels. The QR shrinks by the overflow plus 3 dp, with a floor of 50
            // dp. For example, at density 2.75 a 352 px QR with 40 px overflow becomes max(138,
            // 352 − 40 − 8) = 304 px. Each tuning run makes one such correction.
            shop.post(() -> {
                int overflow = shop.getHeight() - shopScroll.getHeight();
                if (overflow > dp(activity, 3f)) {
                    ViewGroup.LayoutParams qrParams = qr.getLayoutParams();
                    if (qrParams.height > dp(activity, 50f)) {
                        int nextQr = Math.max(dp(activity, 50f), qrParams.height - overflow - dp(activity, 3f));
                        qrParams.width = nextQr;
                        qrParams.height = nextQr;
                        qr.setLayoutParams(qrParams);
                    }
                }
            });
        }
    }

    /**
     * Splits the access screen's row into the access panel (child 0) and the shop panel (child 2),
     * each in its own ScrollView at equal weight. A 6 dp spacer separates them and the old middle
     * child is dropped. Any layout that does not match leaves the row untouched.
     */
    private static void login(Activity activity) {
        LinearLayout root = activity.findViewById(R.id.accessScreen);
        if (root == null || root.getChildCount() < 2) return;
        root.setPadding(dp(activity, 5f), dp(activity, 1f), dp(activity, 5f), dp(activity, 1f));
        hide(activity, R.id.accessPlanBadge);
        // When the screen has more than the header and the row, its last child is hidden.
        if (root.getChildCount() > 2) root.getChildAt(root.getChildCount() - 1).setVisibility(View.GONE);

        View rowView = root.getChildAt(1);
        if (!(rowView instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) rowView;
        if (row.getChildCount() < 3 || !(row.getChildAt(0) instanceof LinearLayout) || !(row.getChildAt(2) instanceof LinearLayout)) return;
        LinearLayout access = (LinearLayout) row.getChildAt(0);
        LinearLayout shop = (LinearLayout) row.getChildAt(2);
        // The panels must leave the row before scroll() adds them to new ScrollViews; this also
        // removes the old middle child.
        row.removeAllViews();
        row.setPadding(0, 0, 0, 0);
        ScrollView accessScroll = scroll(activity, access);
        ScrollView shopScroll = scroll(activity, shop);
        accessScroll.setVerticalScrollBarEnabled(false);
        shopScroll.setVerticalScrollBarEnabled(false);
        row.addView(accessScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        row.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 6f), 1));
        row.addView(shopScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // A one-element array lets the listener lambda update the last tuned height across calls.
        int[] lastHeight = {0};
        // Global-layout callbacks fire on every layout pass, including the passes caused by
        // tuneLoginToHeight itself. The guards below keep this from looping.
        row.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!row.isAttachedToWindow()) return;
            int available = Math.round(row.getHeight() / activity.getResources().getDisplayMetrics().density);
            // Heights under 120 dp are skipped, which covers the passes before the row is
            // measured.
            if (available < 120) return;
            // Re-tunes only on the first usable height or when the row grows by more than 4 dp.
            // For example, after 260 a height of 262 or 200 keeps the old sizes, while 300
            // re-tunes.
            if (lastHeight[0] > 0 && available <= lastHeight[0] + 4) return;
            lastHeight[0] = available;
            tuneLoginToHeight(activity, root, row, access, shop, available);
        });
    }

    /**
     * Needs at least four children. It moves every child into a padded vertical layout inside a
     * ScrollView, gives the first child 106 dp and the others 150 dp, and adds a 7 dp bottom
     * margin to each.
     */
    private static void home(Activity activity) {
        LinearLayout home = activity.findViewById(R.id.homeView);
        if (home == null || home.getChildCount() < 4) return;
        int count = home.getChildCount();
        View[] children = new View[count];
        // The children are copied out first, because after removeAllViews they can no longer be
        // reached by index.
        for (int i = 0; i < count; i++) children[i] = home.getChildAt(i);
        home.removeAllViews();
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(activity, 3f), dp(activity, 4f), dp(activity, 3f), dp(activity, 15f));
        for (int i = 0; i < count; i++) {
            int h = i == 0 ? 106 : 150;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, h));
            p.bottomMargin = dp(activity, 7f);
            inner.addView(children[i], p);
        }
        ScrollView scroll = scroll(activity, inner);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll fill whatever height the home view has.
        home.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static void lists(Activity activity) {
        LinearLayout listsView = activity.findViewById(R.id.listsView);
        // Requires child 0 and child 2 to be ScrollViews, each wrapping a LinearLayout. The middle
        // child is discarded when the view is rebuilt.
        if (listsView == null || listsView.getChildCount() < 3 || !(listsView.getChildAt(0) instanceof ScrollView) || !(listsView.getChildAt(2) instanceof ScrollView)) return;

        ScrollView primaryScroll = (ScrollView) listsView.getChildAt(0);
        ScrollView sideScroll = (ScrollView) listsView.getChildAt(2);
        if (!(primaryScroll.getChildAt(0) instanceof LinearLayout) || !(sideScroll.getChildAt(0) instanceof LinearLayout)) return;

        LinearLayout primary = (LinearLayout) primaryScroll.getChildAt(0);
        LinearLayout side = (LinearLayout) sideScroll.getChildAt(0);
        listsView.removeAllViews();
        listsView.setPadding(dp(activity, 3f), dp(activity, 2f), dp(activity, 3f), dp(activity, 2f));

        // Screen width in dp; 600 or more puts the panels side by side. For example, 2400 px at
        // density 2.75 is 873 dp, which is horizontal.
        int availableDp = Math.round(
            activity.getResources().getDisplayMetrics().widthPixels /
            activity.getResources().getDisplayMetrics().density
        );
        boolean horizontal = availableDp >= 600;
        listsView.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        listsView.setGravity(Gravity.NO_GRAVITY);

        primaryScroll.setFillViewport(false);
        sideScroll.setFillViewport(false);
        primaryScroll.setVerticalScrollBarEnabled(false);
        sideScroll.setVerticalScrollBarEnabled(false);
        primaryScroll.setBackgroundResource(R.drawable.bg_panel);
        sideScroll.setBackgroundResource(R.drawable.bg_panel_red);

        primary.setPadding(dp(activity, 9f), dp(activity, 7f), dp(activity, 9f), dp(activity, 8f));
        side.setPadding(dp(activity, 9f), dp(activity, 7f), dp(activity, 9f), dp(activity, 8f));

        if (horizontal) {
            listsView.addView(primaryScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            listsView.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 7f), 1));
            listsView.addView(sideScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        } else {
            // In the stacked layout the weights 1.65 and 0.8 give the primary panel about 67 % of
            // the height (1.65 / 2.45).
            listsView.addView(primaryScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.65f));
            listsView.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, 4f)));
            listsView.addView(sideScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.8f));
        }

        int[] buttons = {
            R.id.listPrimaryButton,
            R.id.listReserve1Button,
            R.id.listReserve2Button,
            R.id.removeCurrentListButton,
            R.id.addOwnListButton,
            R.id.restoreSubscriptionButton,
        };
        for (int id : buttons) {
            View view = activity.findViewById(id);
            if (!(view instanceof Button)) continue;
            Button button = (Button) view;
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setAllCaps(false);
            button.setPadding(dp(activity, 9f), 0, dp(activity, 7f), 0);
            button.setTextSize(horizontal ? 10.5f : 11f);
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // The three list-slot buttons are start-aligned and 37 dp tall; the action buttons are
            // centered and 33 dp tall.
            boolean left = id == R.id.listPrimaryButton
                || id == R.id.listReserve1Button
                || id == R.id.listReserve2Button;
            button.setGravity(left ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            heightDp(activity, button, left ? 37 : 33);
            marginTop(activity, button, 3);
        }

        // These children are found by position. getChildAt returns null for a missing index, and
        // font and marginTop ignore null, so a shorter primary panel skips the hint.
        View primaryTitle = primary.getChildAt(0);
        View lockedHint = primary.getChildAt(3);
        View sideTitle = side.getChildAt(0);
        font(primaryTitle, 15f);
        font(lockedHint, 14f);
        font(sideTitle, 15f);
        marginTop(activity, lockedHint, 6);

        View currentTitle = activity.findViewById(R.id.currentListTitle);
        View currentDetail = activity.findViewById(R.id.currentListDetail);
        View subscriptionStatus = activity.findViewById(R.id.subscriptionStatus);
        font(currentTitle, 12f);
        font(currentDetail, 10f);
        font(subscriptionStatus, 10f);
        marginTop(activity, currentTitle, 4);
        marginTop(activity, currentDetail, 2);
        marginTop(activity, subscriptionStatus, 4);
        if (currentDetail instanceof TextView) ((TextView) currentDetail).setMaxLines(2);
        if (subscriptionStatus instanceof TextView) ((TextView) subscriptionStatus).setMaxLines(3);
        // With more than two children, the side panel's last child is treated as the note.
        if (side.getChildCount() > 2) {
            View note = side.getChildAt(side.getChildCount() - 1);
            font(note, 10f);
            marginTop(activity, note, 6);
        }
    }

    private static void browse(Activity activity) {
        View browseView = activity.findViewById(R.id.browseView);
        if (!(browseView instanceof LinearLayout)) return;
        LinearLayout browse = (LinearLayout) browseView;
        // The first child is the left column, narrowed to the same 112 dp as the sidebar.
        if (browse.getChildCount() <= 0) return;
        View left = browse.getChildAt(0);
        widthDp(activity, left, 112);
        if (left instanceof LinearLayout) {
            left.setPadding(dp(activity, 4f), dp(activity, 4f), dp(activity, 4f), dp(activity, 4f));
            LinearLayout leftBox = (LinearLayout) left;
            if (leftBox.getChildCount() > 0) font(leftBox.getChildAt(0), 12f);
        }
    }

    private static void details(Activity activity) {
        // Keep the details overlay complete on phones.
        View cover = activity.findViewById(R.id.detailCover);
        // The detail card is the cover's parent. Only FrameLayout params are adjusted, because the
        // margins are set through that type.
        if (cover == null || !(cover.getParent() instanceof View)) return;
        View card = (View) cover.getParent();
        if (!(card.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        // Screen height in dp sets the card height to height − 18, with a floor of 175. For
        // example, 1080 px at density 2.75 is 393 dp, giving a 375 dp card.
        int availableHeight = Math.round(
            activity.getResources().getDisplayMetrics().heightPixels /
            activity.getResources().getDisplayMetrics().density
        );
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
        lp.height = dp(activity, Math.max(175, availableHeight - 18));
        lp.leftMargin = dp(activity, 10f);
        lp.rightMargin = dp(activity, 10f);
        card.setLayoutParams(lp);

        widthDp(activity, cover, 111);
        font(activity.findViewById(R.id.detailTitle), 19f);
        compactButton(activity, R.id.detailPlayButton, 37, 11);
        compactButton(activity, R.id.detailCloseButton, 37, 11);
    }

    /**
     * Makes both support QR views open a chat link carrying a preset, URL-encoded message through
     * ACTION_VIEW. If no app handles it, ActivityNotFoundException is caught and the tap does
     * nothing.
     */
    private static void makeSupportClickable(Activity activity) {
        int[] ids = { R.id.whatsappQr, R.id.renewWhatsappQr };
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view == null) continue;
            view.setOnClickListener(v -> {
                Uri uri = Uri.parse("https://wa.me/5500000000000?text=" + Uri.encode("Ola, PririDor Mobile! Preciso de suporte para meu aparelho."));
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }
    }

    /**
     * The content root's first child must be a LinearLayout: the header is child 0 and the body is
     * child 1. The body holds ScrollView panels separated by Space views.
     */
    public static void settings(Activity activity) {
        if (!ImpactusDevice.isMobile(activity)) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        View rootView = content.getChildAt(0);
        if (!(rootView instanceof LinearLayout)) return;

        LinearLayout root = (LinearLayout) rootView;
        root.setPadding(dp(activity, 5f), dp(activity, 2f), dp(activity, 5f), dp(activity, 2f));
        if (root.getChildCount() > 0) {
            View header = root.getChildAt(0);
            heightDp(activity, header, 39);
            if (header instanceof LinearLayout) {
                LinearLayout headerBox = (LinearLayout) header;
                if (headerBox.getChildCount() > 0) size(activity, headerBox.getChildAt(0), 32, 32);
                if (headerBox.getChildCount() > 1 && headerBox.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout headerText = (LinearLayout) headerBox.getChildAt(1);
                    font(headerText.getChildAt(0), 16f);
                }
            }
        }
        compactButton(activity, R.id.settingsCloseButton, 30, 10);
        widthDp(activity, activity.findViewById(R.id.settingsCloseButton), 96);

        if (root.getChildCount() > 1 && root.getChildAt(1) instanceof LinearLayout) {
            LinearLayout body = (LinearLayout) root.getChildAt(1);
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                if (child instanceof ScrollView) {
                    ScrollView scroll = (ScrollView) child;
                    scroll.setFillViewport(false);
                    if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
                        scroll.getChildAt(0).setPadding(dp(activity, 8f), dp(activity, 6f), dp(activity, 8f), dp(activity, 7f));
                    }
                } else if (child instanceof Space) {
                    // Space views between panels are narrowed to a 6 dp gap.
                    widthDp(activity, child, 6);
                }
            }
        }
        // The recursive pass runs last, so for the views it visits it can override text sizes,
        // padding and margins set above.
        compactSettingsElements(activity, root);
    }

    /**
     * Walks the whole tree depth-first. Buttons and EditTexts 40 dp or taller drop to 35 dp, plain
     * text of 15.5 sp or more drops to 14.5 sp, and large margins shrink. Button and EditText are
     * TextView subclasses, so they are tested first to keep them out of the plain-text branch.
     */
    private static void compactSettingsElements(Activity activity, View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            ViewGroup.LayoutParams lp = button.getLayoutParams();
            if (lp != null && lp.height >= dp(activity, 40f)) {
                lp.height = dp(activity, 35f);
                button.setLayoutParams(lp);
            }
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(activity, 6f), 0, dp(activity, 6f), 0);
            button.setAllCaps(false);
            button.setTextSize(10.5f);
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
        } else if (view instanceof EditText) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && lp.height >= dp(activity, 40f)) {
                lp.height = dp(activity, 35f);
                view.setLayoutParams(lp);
            }
            font(view, 11f);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize returns pixels; dividing by scaledDensity gives sp. For example, 44 px
            // at 2.75 is 16 sp, which becomes 14.5.
            float sp = text.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
            if (sp >= 15.5f) text.setTextSize(14.5f);
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            // Margins shrink in steps: a 24 dp top margin becomes 8, 10 dp becomes 4, and 6 dp is
            // unchanged.
            if (margins.topMargin >= dp(activity, 18f)) margins.topMargin = dp(activity, 8f);
            else if (margins.topMargin >= dp(activity, 7f)) margins.topMargin = dp(activity, 4f);
            if (margins.rightMargin >= dp(activity, 7f)) margins.rightMargin = dp(activity, 4f);
            if (margins.leftMargin >= dp(activity, 7f)) margins.leftMargin = dp(activity, 4f);
            view.setLayoutParams(margins);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) compactSettingsElements(activity, group.getChildAt(i));
        }
    }

    public static void series(Activity activity) {
        if (!ImpactusDevice.isMobile(activity)) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content root must be a FrameLayout whose first child is a LinearLayout; that
        // layout's own first child is the left column, narrowed to 112 dp.
        if (content == null || content.getChildCount() == 0 || !(content.getChildAt(0) instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        root.setPadding(dp(activity, 4f), dp(activity, 4f), dp(activity, 4f), dp(activity, 3f));
        hide(activity, R.id.seriesFooterCredit);
        if (root.getChildCount() == 0 || !(root.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout inner = (LinearLayout) root.getChildAt(0);
        inner.setPadding(dp(activity, 7f), dp(activity, 7f), dp(activity, 7f), dp(activity, 7f));
        if (inner.getChildCount() > 0 && inner.getChildAt(0) instanceof LinearLayout) {
            widthDp(activity, inner.getChildAt(0), 112);
        }
        View cover = activity.findViewById(R.id.seriesCover);
        // FIT_CENTER keeps the cover's aspect ratio inside the narrower column.
        if (cover instanceof ImageView) ((ImageView) cover).setScaleType(ImageView.ScaleType.FIT_CENTER);
        compactButton(activity, R.id.seriesBackButton, 36, 11);
        font(activity.findViewById(R.id.seriesTitle), 18f);
        heightDp(activity, activity.findViewById(R.id.seriesSynopsis), 55);
        font(activity.findViewById(R.id.seriesSynopsis), 10f);
        heightDp(activity, activity.findViewById(R.id.seasonList), 38);
    }

    public static void player(Activity activity) {
        if (!ImpactusDevice.isMobile(activity)) return;
        // Every size below comes from the screen size in dp. For example, height 393 gives
        // controlHeight round(117.9) = 118 and buttonHeight round(51.1) = 51, capped to 49.
        float width = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        float height = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density;
        int controlHeight = Math.max(92, Math.min(127, Math.round(height * 0.30f)));
        int buttonHeight = Math.max(40, Math.min(49, Math.round(height * 0.13f)));

        View top = activity.findViewById(R.id.playerTop);
        heightDp(activity, top, 52);
        // The wide side padding keeps the title clear of the overlays in the top corners. These
        // are the brand badge on the left and, on the right, the 84 dp back view added below with
        // its 9 dp margin.
        if (top != null) top.setPadding(dp(activity, 155f), dp(activity, 8f), dp(activity, 100f), 0);
        font(activity.findViewById(R.id.playerTitle), 16f);
        font(activity.findViewById(R.id.playerState), 10f);

        View controls = activity.findViewById(R.id.playerControls);
        heightDp(activity, controls, controlHeight);
        if (controls != null) controls.setPadding(dp(activity, 7f), dp(activity, 3f), dp(activity, 7f), dp(activity, 4f));
        heightDp(activity, activity.findViewById(R.id.playerActionRow), buttonHeight);
        heightDp(activity, activity.findViewById(R.id.playerSeek), 24);

        View brand = activity.findViewById(R.id.playerBrand);
        heightDp(activity, brand, 35);
        if (brand != null) {
            brand.setPadding(dp(activity, 6f), 0, dp(activity, 8f), 0);
            if (brand.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) brand.getLayoutParams();
                lp.leftMargin = dp(activity, 8f);
                lp.topMargin = dp(activity, 8f);
                brand.setLayoutParams(lp);
            }
        }
        size(activity, activity.findViewById(R.id.playerBrandEmblem), 23, 23);
        font(activity.findViewById(R.id.playerBrandTitle), 9f);
        font(activity.findViewById(R.id.playerBrandSubtitle), 6f);
        widthDp(activity, activity.findViewById(R.id.playerCurrent), 43);
        widthDp(activity, activity.findViewById(R.id.playerDuration), 43);
        font(activity.findViewById(R.id.playerCurrent), 10f);
        font(activity.findViewById(R.id.playerDuration), 10f);
        View hint = activity.findViewById(R.id.playerHint);
        if (hint != null) hint.setVisibility(View.GONE);

        // For example, width 873 dp gives prev round(109.1) → 90, seek round(74.2) → 65, play
        // round(89.9) → 79 and nextSeason round(91.7) → 79.
        int prev = Math.max(59, Math.min(90, Math.round(width * 0.125f)));
        int seek = Math.max(49, Math.min(65, Math.round(width * 0.085f)));
        int play = Math.max(64, Math.min(79, Math.round(width * 0.103f)));
        int nextSeason = Math.max(56, Math.min(79, Math.round(width * 0.105f)));
        int[] ids = {R.id.playerPrevEpisode, R.id.playerRewind, R.id.playerPlayPause, R.id.playerForward, R.id.playerNextEpisode, R.id.playerNextSeason};
        // Widths pair with ids by index. Rewind and forward share seek, and previous and next
        // episode share prev.
        int[] widths = {prev, seek, play, seek, prev, nextSeason};
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            // Each control is 5 dp shorter than the action row that holds it.
            size(activity, view, widths[i], buttonHeight - 5);
            if (view instanceof Button) {
                Button button = (Button) view;
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setAllCaps(false);
                button.setPadding(dp(activity, 2f), 0, dp(activity, 2f), 0);
                button.setSingleLine(true);
                // Play/pause gets a larger 21 sp glyph; the other controls use 10 sp.
                button.setTextSize(ids[i] == R.id.playerPlayPause ? 21f : 10f);
            }
            if (view != null && view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.leftMargin = dp(activity, 3f);
                lp.rightMargin = dp(activity, 3f);
                view.setLayoutParams(lp);
            }
        }
        Button prevButton = activity.findViewById(R.id.playerPrevEpisode);
        Button nextButton = activity.findViewById(R.id.playerNextEpisode);
        if (prevButton != null) { prevButton.setText("‹ EP"); prevButton.setContentDescription("Episodio anterior"); }
        if (nextButton != null) { nextButton.setText("EP ▶"); nextButton.setContentDescription("Próximo episódio"); }
        Button nextSeasonButton = activity.findViewById(R.id.playerNextSeason);
        if (nextSeasonButton != null) { nextSeasonButton.setText("TEMP. ▶"); nextSeasonButton.setContentDescription("Ir para a próxima temporada"); }
        View nextCard = activity.findViewById(R.id.nextEpisodeCard);
        if (nextCard != null) {
            // The card width is 62 % of screen width, clamped to 230 to 310 dp. Its bottom margin
            // of controlHeight + 12 dp places it above the controls bar.
            widthDp(activity, nextCard, Math.max(230, Math.min(310, Math.round(width * 0.62f))));
            if (nextCard.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) nextCard.getLayoutParams();
                lp.rightMargin = dp(activity, 9f);
                lp.bottomMargin = dp(activity, controlHeight + 12);
                nextCard.setLayoutParams(lp);
            }
        }
        compactButton(activity, R.id.nextEpisodeCardButton, 37, 12);
        compactButton(activity, R.id.nextEpisodeCardCancel, 32, 11);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Adds a back label to the top-right of the content root that finishes the activity when
        // tapped. It is created GONE.
        if (content != null && content.getChildCount() != 0 && content.getChildAt(0) instanceof FrameLayout) {
            FrameLayout root = (FrameLayout) content.getChildAt(0);
            TextView back = new TextView(activity);
            back.setId(R.id.playerMobileBack);
            back.setText("‹  VOLTAR");
            back.setTextSize(10f);
            back.setTextColor(0xffffffff);
            back.setGravity(Gravity.CENTER);
            back.setBackgroundResource(R.drawable.bg_player_button);
            back.setOnClickListener(v -> activity.finish());
            back.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 84f), dp(activity, 35f), Gravity.RIGHT | Gravity.TOP);
            lp.rightMargin = dp(activity, 9f);
            lp.topMargin = dp(activity, 9f);
            root.addView(back, lp);
        }
    }

}
