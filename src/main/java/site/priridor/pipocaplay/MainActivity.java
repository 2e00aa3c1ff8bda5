/*
 * Runs the main screen. Startup registers the device with the licence server and shows the access
 * screen; applyLicense then routes to the renew overlay, the app screen or the access screen. A
 * main-looper Handler re-checks the licence on a timer only while the activity is resumed, more
 * often on the gate screens. The app screen switches five content views by index and loads catalog
 * data through XtreamApi, showing CacheStore copies first. Network callbacks arrive off the UI
 * thread, so each hops with runOnUiThread and drops its result when the activity is destroyed or
 * when catalogGeneration, browseType or the grid adapter has changed since the request.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the licence gate (access screen and renew overlay) and the app screen with home,
 * browse, search, favourites, lists, the settings panel and the details overlay.
 */
public class MainActivity extends Activity {
    /**
     * All delayed work, the licence poll included, is posted here, so onDestroy can cancel
     * everything with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can find it; a timed check passes false, so
     * it never shows the "verification pending" toast.
     */
    private final Runnable licensePoll = () -> checkLicense(false);

    private View accessScreen;
    private View appScreen;
    private View renewOverlay;
    private View detailOverlay;
    private TextView accessStatus;
    private EditText dnsInput;
    private EditText userInput;
    private EditText passInput;
    private TextView pageTitle;
    private TextView pageSubtitle;
    private TextView searchStatus;
    private EditText searchInput;
    /**
     * Order is fixed in bindApp and used as an index everywhere: 0 home, 1 browse (also
     * favourites), 2 search, 3 lists, 4 settings.
     */
    private View[] contentViews;
    /**
     * Told whether home is visible on each view switch, fed the movie and series rows by
     * renderHome, and disposed in onDestroy.
     */
    private MobilePremiumUi premium;

    private MediaAdapter homeLive;
    private MediaAdapter homeMovies;
    private MediaAdapter homeSeries;
    private MediaAdapter searchAdapter;
    private MediaAdapter gridAdapter;
    private RecyclerView contentGrid;
    private RecyclerView categoryList;

    /** Last state the licence server gave in this session; null until it answers. */
    private LicenseState license;
    /** Account mode (Master login) or own Xtream list mode on the access screen. */
    private boolean accountMode = false;
    /**
     * schedulePoll posts nothing while false, so no licence checks run in the background.
     */
    private boolean resumed = false;
    /**
     * Checked inside every runOnUiThread block, because answers can arrive after the activity is
     * gone.
     */
    private boolean destroyed = false;
    /** Type shown in the browse view ("live", "movie", "series"), or "favorites". */
    private String browseType = "";
    /**
     * The entry in the details overlay; the detail callbacks compare against it by identity to
     * drop answers for an entry the user has left.
     */
    private MediaEntry detailEntry;
    /** Bumped on every catalog load so that late answers for an older list are dropped. */
    private int catalogGeneration = 0;

    /**
     * Resources of this activity are read through the context that LocaleHelper.wrap returns.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any network call in this method.
        NetworkOptimizer.init(this);
        setContentView(R.layout.activity_main);
        ImpactusMobileUi.main(this);
        premium = new MobilePremiumUi(this);
        // bindAccess must come first: it assigns appScreen and renewOverlay, which bindApp's
        // listeners and showAccess's schedulePoll read.
        bindAccess();
        bindApp();
        // The first screen until the licence answers; schedulePoll inside it posts nothing yet
        // because onResume has not run.
        showAccess();
        accessStatus.setText(R.string.checking_access);
        // Its answer decides the next screen through applyLicense, or licenseUnavailable when the
        // server is silent.
        PipocaPlayLicenseApi.register(this, licenseCallback(false));
        AppUpdateManager.autoCheck(this);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Coming back from the player may have changed the continue-watching records, so the row
        // is reread only when the app screen is showing.
        if (appScreen.getVisibility() == View.VISIBLE) {
            renderContinueWatching();
            // Index 0 is the home view; the premium UI is shown only while home is on screen.
            premium.setHomeVisible(contentViews[0].getVisibility() == View.VISIBLE);
        }
        // Restarts the timer that onPause stopped, with the interval for whichever screen is
        // showing.
        schedulePoll();
        AppUpdateManager.continuePendingInstall(this);
    }

    @Override protected void onPause() {
        resumed = false;
        // No checks while paused; onResume schedules the next one.
        handler.removeCallbacks(licensePoll);
        premium.setHomeVisible(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // A null token removes every pending runnable and message, including licensePoll.
        handler.removeCallbacksAndMessages(null);
        premium.dispose();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back closes the details overlay first, then returns from any other content view to home,
        // and only from home leaves the activity.
        if (detailOverlay.getVisibility() == View.VISIBLE) {
            detailOverlay.setVisibility(View.GONE);
            return;
        }
        // contentViews[0] is home; any other visible view counts as "not home".
        if (appScreen.getVisibility() == View.VISIBLE && contentViews[0].getVisibility() != View.VISIBLE) {
            showHome();
            return;
        }
        super.onBackPressed();
    }

    // ---- Licence gate ----

    /** Polls run only while resumed: every LICENSE_POLL_ACCESS_MS on the access or renew screen, else every LICENSE_POLL_FOREGROUND_MS. */
    private void schedulePoll() {
        // Removing first keeps at most one poll pending, even when several answers reschedule
        // close together.
        handler.removeCallbacks(licensePoll);
        if (!resumed || destroyed) return;
        // The gate interval applies while the access screen is up (app screen hidden) or the renew
        // overlay covers the app.
        boolean gate = appScreen.getVisibility() != View.VISIBLE || renewOverlay.getVisibility() == View.VISIBLE;
        // Each answer calls schedulePoll again from applyLicense or licenseUnavailable, so polls
        // form a chain of single posts rather than a fixed repeat.
        handler.postDelayed(licensePoll, gate ? AppConfig.LICENSE_POLL_ACCESS_MS : AppConfig.LICENSE_POLL_FOREGROUND_MS);
    }

    private void checkLicense(boolean userAsked) {
        // userAsked travels to applyLicense, which uses it only to decide whether to show a toast.
        PipocaPlayLicenseApi.statusFresh(this, licenseCallback(userAsked));
    }

    private Callback<LicenseState> licenseCallback(boolean userAsked) {
        return new Callback<LicenseState>() {
            @Override public void ok(LicenseState state) {
                // The Callback may answer on a background thread, so all view work moves to the UI
                // thread and is skipped once destroyed.
                runOnUiThread(() -> { if (!destroyed) applyLicense(state, userAsked); });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> { if (!destroyed) licenseUnavailable(); });
            }
        };
    }

    private void applyLicense(LicenseState state, boolean userAsked) {
        // Kept for the session; knownLicense and licenseLabel prefer it over the Prefs copy.
        license = state;
        // Read before PlaylistManager.applyLicense so the check below knows whether a list was in
        // use before the new state was applied.
        boolean hadList = PlaylistManager.current(this).valid();
        // The list in use can differ after this call, which is why current() is asked again below.
        PlaylistManager.applyLicense(this, state);
        renderBadges();
        // A refused licence shows the renew overlay above whichever screen is showing, without
        // hiding the app screen.
        if (!state.allowed) {
            showRenew(state);
            if (userAsked) toast(getString(R.string.verification_pending));
        } else if (appScreen.getVisibility() == View.VISIBLE) {
            renewOverlay.setVisibility(View.GONE);
            // Example: a list was in use, and the new state makes PlaylistRefreshPolicy.resolve
            // return null, so listUnavailable clears its rows and points to the lists view.
            if (hadList && PlaylistRefreshPolicy.resolve(PlaylistManager.current(this), state) == null) listUnavailable();
        } else {
            renewOverlay.setVisibility(View.GONE);
            // From the access screen the app opens only when a usable list exists after applying
            // the licence; otherwise the access screen stays.
            if (PlaylistManager.current(this).valid()) showApp();
            else showAccess();
        }
        // Rescheduled after routing, so the interval matches the screen the answer left showing.
        schedulePoll();
    }

    /** The licence server did not answer: the state that applyLicense saved decides. */
    private void licenseUnavailable() {
        // All four conditions are needed: access screen up, no renew overlay, the saved licence
        // flag set, and a valid list; then the app opens on saved data.
        if (appScreen.getVisibility() != View.VISIBLE && renewOverlay.getVisibility() != View.VISIBLE
                && Prefs.b(this, "license_allowed") && PlaylistManager.current(this).valid()) {
            showApp();
            toast(getString(R.string.server_no_response_now) + " " + getString(R.string.using_saved_data));
        } else if (appScreen.getVisibility() != View.VISIBLE) {
            // On the access screen without saved permission, only the status line reports the
            // silent server.
            accessStatus.setText(R.string.server_no_response_now);
        }
        schedulePoll();
    }

    private void showRenew(LicenseState state) {
        // An empty or null server message falls back to the generic expiry text.
        String message = state.message == null || state.message.isEmpty() ? getString(R.string.license_expired) : state.message;
        ((TextView) findViewById(R.id.renewMessage)).setText(message);
        ((TextView) findViewById(R.id.renewDevice)).setText(getString(R.string.device_id) + ": " + DeviceIdentity.deviceId(this));
        // The overlay is layered over the current screen; applyLicense hides it once a later
        // answer allows access.
        renewOverlay.setVisibility(View.VISIBLE);
        // Focus goes to the check button so the first key press retries the licence check.
        findViewById(R.id.renewCheckButton).requestFocus();
    }

    /** The last licence state: the server's answer, or what applyLicense saved while it does not answer. */
    private LicenseState knownLicense() {
        // Before the first answer, the state is rebuilt from the three Prefs values; other fields
        // keep LicenseState's defaults.
        if (license != null) return license;
        LicenseState saved = new LicenseState();
        saved.allowed = Prefs.b(this, "license_allowed");
        saved.plan = Prefs.s(this, "license_plan");
        saved.status = Prefs.s(this, "license_status");
        return saved;
    }

    private String licenseLabel() {
        // Same preference as knownLicense: the live answer's label, else the saved label text.
        return license != null ? license.shortLabel(this) : Prefs.s(this, "license_label");
    }

    private void renderBadges() {
        String label = licenseLabel();
        ActivePlaylist current = PlaylistManager.current(this);
        String source = getString(sourceName(current));
        ((TextView) findViewById(R.id.topPlanBadge)).setText(label);
        ((TextView) findViewById(R.id.accessPlanBadge)).setText(label);
        ((TextView) findViewById(R.id.topListBadge)).setText(source);
        ((TextView) findViewById(R.id.sidebarPlan)).setText(label);
        ((TextView) findViewById(R.id.sidebarSource)).setText(source);
        ((TextView) findViewById(R.id.settingsPlan)).setText(getString(R.string.plan_format, label));
        ((TextView) findViewById(R.id.settingsSource)).setText(source);
    }

    private int sourceName(ActivePlaylist playlist) {
        // An invalid list always reads as "none", whatever its source.
        if (!playlist.valid()) return R.string.source_none;
        if ("own".equals(playlist.source)) return R.string.source_own;
        if ("managed".equals(playlist.source)) return R.string.source_subscription;
        // Any valid source other than "own" and "managed" is labelled as received.
        return R.string.source_received;
    }

    // ---- Access screen ----

    private void bindAccess() {
        accessScreen = findViewById(R.id.accessScreen);
        appScreen = findViewById(R.id.appScreen);
        renewOverlay = findViewById(R.id.renewOverlay);
        detailOverlay = findViewById(R.id.detailOverlay);
        accessStatus = findViewById(R.id.accessStatusText);
        dnsInput = findViewById(R.id.dnsInput);
        userInput = findViewById(R.id.userInput);
        passInput = findViewById(R.id.passInput);

        // deviceId creates and stores an id on first use, so every label filled below shows the
        // same value.
        String deviceId = DeviceIdentity.deviceId(this);
        ((TextView) findViewById(R.id.activationDeviceId)).setText(deviceId);
        ((TextView) findViewById(R.id.accessDeviceId)).setText(getString(R.string.device_id) + ": " + deviceId);
        ((TextView) findViewById(R.id.sidebarDevice)).setText(deviceId);
        ((TextView) findViewById(R.id.settingsDevice)).setText(getString(R.string.device_id) + ": " + deviceId);
        ((TextView) findViewById(R.id.supportWhatsappText)).setText(getString(R.string.support_whatsapp));
        // A tap on the card copies the id to the clipboard.
        findViewById(R.id.deviceIdCard).setOnClickListener(v -> copyDeviceId());

        findViewById(R.id.loginModePipoca).setOnClickListener(v -> setAccountMode(true));
        findViewById(R.id.loginModeXtream).setOnClickListener(v -> setAccountMode(false));
        findViewById(R.id.loginButton).setOnClickListener(v -> login());
        findViewById(R.id.accessSettingsButton).setOnClickListener(v -> openSettings());
        findViewById(R.id.submitListLink).setOnClickListener(v -> openUrl(AppConfig.LIST_PAGE_URL));
        // Passing true makes a refused answer show the "verification pending" toast as well as the
        // overlay.
        findViewById(R.id.checkActivationButton).setOnClickListener(v -> {
            accessStatus.setText(R.string.checking_activation_runtime);
            checkLicense(true);
        });
        findViewById(R.id.renewCheckButton).setOnClickListener(v -> checkLicense(true));
        findViewById(R.id.restoreSubscriptionButtonAccess).setOnClickListener(v -> restoreSubscription());
        // Opens the app screens, with or without a list, as a login does: only while the licence allows it.
        findViewById(R.id.demoPreviewButton).setOnClickListener(v -> openAppBehindLicense());
        // Starts in own-list mode, with the server field visible.
        setAccountMode(false);
    }

    private void setAccountMode(boolean account) {
        accountMode = account;
        ((TextView) findViewById(R.id.loginModeTitle)).setText(account ? R.string.login_title_pipoca : R.string.xtream_login_title);
        ((TextView) findViewById(R.id.loginModeSubtitle)).setText(account ? R.string.login_subtitle_pipoca : R.string.xtream_login_subtitle);
        // Account mode hides the server field; login then ignores it and links the account.
        dnsInput.setVisibility(account ? View.GONE : View.VISIBLE);
        findViewById(R.id.loginModePipoca).setSelected(account);
        findViewById(R.id.loginModeXtream).setSelected(!account);
    }

    private void login() {
        String dns = dnsInput.getText().toString().trim();
        String user = userInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        // A server address recognised as the official Master one goes to account linking even in
        // own-list mode.
        if (accountMode || MasterAccountLink.isOfficialMasterDns(dns)) {
            linkMasterAccount(user, pass);
            return;
        }
        // All three fields are required for an own list; a password of only spaces counts as
        // empty.
        if (dns.isEmpty() || user.isEmpty() || pass.trim().isEmpty()) {
            accessStatus.setText(R.string.fill_xtream_fields);
            return;
        }
        accessStatus.setText(R.string.connecting_own_list);
        new XtreamApi(dns, user, pass).authenticate(new Callback<Boolean>() {
            @Override public void ok(Boolean value) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // The list is stored only after the panel accepted the login.
                    PlaylistManager.saveOwn(MainActivity.this, dns, user, pass.trim());
                    accessStatus.setText("");
                    // Even a working list opens the app only through the licence gate.
                    openAppBehindLicense();
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> accessStatus.setText(message));
            }
        });
    }

    /** A new list opens the app screen only while the licence allows it. */
    private void openAppBehindLicense() {
        // Example: with no answer yet and license_allowed saved as true, the app opens; with an
        // answer that refuses, the renew overlay shows; with neither, only a status text asks to
        // wait.
        if (license != null ? license.allowed : Prefs.b(this, "license_allowed")) showApp();
        else if (license != null) showRenew(license);
        else accessStatus.setText(R.string.wait_license_check);
    }

    private void linkMasterAccount(String user, String pass) {
        accessStatus.setText(R.string.master_link_pending);
        MasterAccountLink.link(this, user, pass, new Callback<Boolean>() {
            @Override public void ok(Boolean linked) {
                runOnUiThread(() -> {
                    accessStatus.setText(R.string.master_account_linked);
                    // The link itself opens nothing; the fresh licence check that follows routes
                    // the screen through applyLicense.
                    checkLicense(false);
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> accessStatus.setText(message));
            }
        });
    }

    private void copyDeviceId() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.device_id_card_title), DeviceIdentity.deviceId(this)));
        toast(getString(R.string.device_copy_toast));
    }

    private void restoreSubscription() {
        LicenseState known = knownLicense();
        // canRestoreManaged is checked first, so restoreManaged runs only when the known licence
        // permits it.
        if (PlaylistManager.canRestoreManaged(this, known) && PlaylistManager.restoreManaged(this, known)) showApp();
        else toast(getString(R.string.subscription_restore_unavailable));
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openUrl(String url) {
        try {
            // With no app to open the link, the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void showAccess() {
        appScreen.setVisibility(View.GONE);
        accessScreen.setVisibility(View.VISIBLE);
        premium.setHomeVisible(false);
        // With the app screen hidden, schedulePoll picks the shorter gate interval.
        schedulePoll();
    }

    // ---- App screen ----

    private void bindApp() {
        pageTitle = findViewById(R.id.pageTitle);
        pageSubtitle = findViewById(R.id.pageSubtitle);
        searchStatus = findViewById(R.id.searchStatus);
        searchInput = findViewById(R.id.searchInput);
        contentGrid = findViewById(R.id.contentGrid);
        categoryList = findViewById(R.id.categoryList);
        // The array order here defines the indexes passed to showContent.
        contentViews = new View[]{findViewById(R.id.homeView), findViewById(R.id.browseView), findViewById(R.id.searchView),
                findViewById(R.id.listsView), findViewById(R.id.settingsView)};

        // The live row uses its own card mode; movies and series share HOME.
        homeLive = rail(R.id.homeLive, MediaAdapter.Mode.HOME_LIVE);
        homeMovies = rail(R.id.homeMovies, MediaAdapter.Mode.HOME);
        homeSeries = rail(R.id.homeSeries, MediaAdapter.Mode.HOME);
        searchAdapter = new MediaAdapter(MediaAdapter.Mode.SEARCH, this::openEntry);
        // Search results sit in a five-column grid with the same heart callback as the rails.
        grid(findViewById(R.id.searchGrid), searchAdapter, 5);
        categoryList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.menuHome).setOnClickListener(v -> showHome());
        findViewById(R.id.menuLive).setOnClickListener(v -> showBrowse("live"));
        findViewById(R.id.menuMovies).setOnClickListener(v -> showBrowse("movie"));
        findViewById(R.id.menuSeries).setOnClickListener(v -> showBrowse("series"));
        // Index 2 is search; the subtitle names the source of the list in use when tapped.
        findViewById(R.id.menuSearch).setOnClickListener(v -> showContent(2, R.string.search, getString(R.string.search_subtitle_runtime, getString(sourceName(PlaylistManager.current(this))))));
        findViewById(R.id.menuFavorites).setOnClickListener(v -> showFavorites());
        findViewById(R.id.menuLists).setOnClickListener(v -> showLists());
        // Index 4 is the settings panel, with an empty subtitle.
        findViewById(R.id.menuSettings).setOnClickListener(v -> showContent(4, R.string.settings_title, ""));
        findViewById(R.id.refreshPlaylistButton).setOnClickListener(v -> refreshPlaylist());
        findViewById(R.id.refreshCatalogButton).setOnClickListener(v -> {
            ActivePlaylist current = PlaylistManager.current(this);
            // Without a valid list the button does nothing.
            if (current.valid()) reloadStrict(current);
        });
        findViewById(R.id.checkLicenseButton).setOnClickListener(v -> checkLicense(true));
        // Found by tag under the root, not by id.
        findViewById(R.id.root).findViewWithTag("open_settings").setOnClickListener(v -> openSettings());
        findViewById(R.id.searchButton).setOnClickListener(v -> search());
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false so the keyboard handles them as usual.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search();
            return true;
        });
        RecyclerView continueList = findViewById(R.id.continueWatchingList);
        continueList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // continueAdapter is a field initialised when the activity is constructed, so it already
        // exists here although it is declared further down.
        continueList.setAdapter(continueAdapter);
        findViewById(R.id.clearContinueWatchingButton).setOnClickListener(v -> {
            // Clears only the records of the list in use; other lists keep theirs.
            ContinueWatchingStore.clear(this, PlaylistManager.current(this).signature());
            renderContinueWatching();
        });
        // primaryList is evaluated on each tap, so it follows licence changes.
        findViewById(R.id.listPrimaryButton).setOnClickListener(v -> switchList(primaryList()));
        findViewById(R.id.listReserve1Button).setOnClickListener(v -> switchList(PlaylistManager.reserve(this, 1)));
        findViewById(R.id.listReserve2Button).setOnClickListener(v -> switchList(PlaylistManager.reserve(this, 2)));
        findViewById(R.id.removeCurrentListButton).setOnClickListener(v -> confirmRemoveList());
        // Adding an own list goes back to the access screen in own-list mode; login then saves it
        // and reopens the app.
        findViewById(R.id.addOwnListButton).setOnClickListener(v -> {
            setAccountMode(false);
            showAccess();
        });
        findViewById(R.id.restoreSubscriptionButton).setOnClickListener(v -> restoreSubscription());
        findViewById(R.id.detailCloseButton).setOnClickListener(v -> detailOverlay.setVisibility(View.GONE));
        // Nothing happens before any details have been opened.
        findViewById(R.id.detailPlayButton).setOnClickListener(v -> { if (detailEntry != null) playOrOpen(detailEntry); });
        findViewById(R.id.detailFavoriteButton).setOnClickListener(v -> toggleDetailFavorite());
    }

    private MediaAdapter rail(int id, MediaAdapter.Mode mode) {
        MediaAdapter adapter = new MediaAdapter(mode, this::openEntry);
        // Heart taps on any rail redraw every card through favoritesChanged.
        adapter.setFavoritesChanged(this::favoritesChanged);
        RecyclerView list = findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        return adapter;
    }

    private void grid(RecyclerView list, MediaAdapter adapter, int columns) {
        adapter.setFavoritesChanged(this::favoritesChanged);
        // Each call sets a new GridLayoutManager with the given column count.
        list.setLayoutManager(new GridLayoutManager(this, columns));
        list.setAdapter(adapter);
    }

    /**
     * Visibility is set before schedulePoll at the end, so the poll uses the foreground interval.
     */
    private void showApp() {
        accessScreen.setVisibility(View.GONE);
        appScreen.setVisibility(View.VISIBLE);
        renderBadges();
        // showHome sets the summary subtitle first; loadHome may then overwrite it with the
        // "updating" text or an error.
        showHome();
        loadHome();
        renderContinueWatching();
        schedulePoll();
    }

    private void showContent(int index, int title, String subtitle) {
        for (int i = 0; i < contentViews.length; i++) contentViews[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        pageTitle.setText(title);
        pageSubtitle.setText(subtitle);
        premium.setHomeVisible(index == 0);
    }

    private void showHome() {
        showContent(0, R.string.home, homeSummary());
    }

    private String homeSummary() {
        // Counts come from the adapters, so the summary matches the rows actually rendered.
        return getString(R.string.home_summary, homeLive.getItemCount(), homeMovies.getItemCount(), homeSeries.getItemCount());
    }

    private XtreamApi api(boolean fresh) {
        ActivePlaylist playlist = PlaylistManager.current(this);
        // Null when no valid list is in use; every caller checks for null before loading.
        return playlist.valid() ? new XtreamApi(playlist.dns, playlist.user, playlist.pass, fresh) : null;
    }

    /** Shows the stored home of this list at once, then refreshes it from the panel. */
    private void loadHome() {
        ActivePlaylist playlist = PlaylistManager.current(this);
        XtreamApi api = api(false);
        // Taken before any async work; a later load or listUnavailable bumps the counter and makes
        // this answer stale.
        int generation = ++catalogGeneration;
        // The cache is read on the UI thread; null when there is no valid list or nothing was
        // saved.
        CacheStore.HomeCache cached = playlist.valid() ? CacheStore.loadHome(this, playlist) : null;
        if (cached != null) {
            renderHome(cached);
            // The cached rows stay on screen while the subtitle says they are being updated.
            pageSubtitle.setText(R.string.home_cache_updating);
        } else {
            // Empty rows, and the loading indicator shows only when a network load will follow.
            renderHome(new CacheStore.HomeCache());
            premium.loading(api != null);
        }
        if (api == null) return;
        api.loadHome(new Callback<CacheStore.HomeCache>() {
            @Override public void ok(CacheStore.HomeCache home) {
                // Saved on the callback thread before the staleness check, so a fresh answer is
                // stored even if the screen has moved on.
                CacheStore.saveHome(MainActivity.this, playlist, home);
                runOnUiThread(() -> {
                    // Example: a load tagged 3 answers after a list switch started load 4, so 3 !=
                    // 4 and the older rows are not drawn.
                    if (destroyed || generation != catalogGeneration) return;
                    renderHome(home);
                    pageSubtitle.setText(homeSummary());
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (destroyed || generation != catalogGeneration) return;
                    premium.loading(false);
                    pageSubtitle.setText(message);
                    // The toast appears only when no cached rows were shown; otherwise the
                    // subtitle alone reports the error.
                    if (cached == null) toast(message);
                });
            }
        });
    }

    private void renderHome(CacheStore.HomeCache home) {
        homeLive.setItems(home.live);
        homeMovies.setItems(home.movies);
        homeSeries.setItems(home.series);
        // The premium UI gets only movies and series; its callbacks play an item or open its
        // details.
        premium.show(home.movies, home.series, this::playOrOpen, this::openDetails);
        // With all three rows empty the loading indicator stops, since nothing will be shown.
        if (home.movies.isEmpty() && home.series.isEmpty() && home.live.isEmpty()) premium.loading(false);
    }

    // ---- Browse ----

    private void showBrowse(String type) {
        browseType = type;
        int title = "live".equals(type) ? R.string.live : "series".equals(type) ? R.string.series : R.string.movies;
        showContent(1, title, getString(R.string.loading_categories));
        ((View) categoryList.getParent()).setVisibility(View.VISIBLE);
        // A new adapter per browse; loadCategory compares against this instance to drop answers
        // meant for an earlier grid.
        gridAdapter = new MediaAdapter("live".equals(type) ? MediaAdapter.Mode.GRID_LIVE : MediaAdapter.Mode.GRID, this::openEntry);
        // Live channels use four columns, everything else five.
        grid(contentGrid, gridAdapter, "live".equals(type) ? 4 : 5);
        // Clears the previous type's categories until the new ones arrive.
        categoryList.setAdapter(null);
        ActivePlaylist playlist = PlaylistManager.current(this);
        CacheStore.CategoryCache cached = playlist.valid() ? CacheStore.loadCategories(this, playlist) : null;
        // Cached categories are used without a network call here; a strict reload replaces them.
        if (cached != null) {
            showCategories(cached);
            return;
        }
        XtreamApi api = api(false);
        if (api == null) {
            pageSubtitle.setText(R.string.no_list_in_use);
            return;
        }
        api.loadAllCategorySets(new Callback<CacheStore.CategoryCache>() {
            @Override public void ok(CacheStore.CategoryCache cache) {
                // All three category sets are saved, whichever type was asked for.
                CacheStore.saveCategories(MainActivity.this, playlist, cache);
                // Dropped if the user switched to another type while the sets loaded.
                runOnUiThread(() -> { if (!destroyed && type.equals(browseType)) showCategories(cache); });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> { if (!destroyed && type.equals(browseType)) pageSubtitle.setText(message); });
            }
        });
    }

    private void showCategories(CacheStore.CategoryCache cache) {
        // Any browse type other than live and series reads the movie list.
        List<Category> categories = "live".equals(browseType) ? cache.live : "series".equals(browseType) ? cache.series : cache.movies;
        categoryList.setAdapter(new CategoryAdapter(categories));
        pageSubtitle.setText(getString(R.string.categories) + " • " + categories.size());
        // The first category loads at once; an empty list shows only its count of 0.
        if (!categories.isEmpty()) loadCategory(categories.get(0));
    }

    private void loadCategory(Category category) {
        XtreamApi api = api(false);
        if (api == null) return;
        // The type and the adapter are captured so the answer can be matched to the screen that
        // asked.
        String type = browseType;
        MediaAdapter adapter = gridAdapter;
        pageSubtitle.setText(category.name + " • " + getString(R.string.loading_category));
        // Empties the grid while the category loads.
        adapter.setItems(null);
        // The category's own type is sent, with at most CATEGORY_MAX_ITEMS entries.
        api.loadItems(category.type, category.id, AppConfig.CATEGORY_MAX_ITEMS, new Callback<List<MediaEntry>>() {
            @Override public void ok(List<MediaEntry> items) {
                runOnUiThread(() -> {
                    // A newer browse or favourites view replaced the adapter, so this answer is
                    // dropped.
                    if (destroyed || adapter != gridAdapter) return;
                    adapter.setItems(items);
                    pageSubtitle.setText(category.name + " • " + getString(R.string.category_items, items.size()));
                });
            }
            @Override public void error(String message) {
                // Errors need both the same adapter and the same browse type to be shown.
                runOnUiThread(() -> { if (!destroyed && adapter == gridAdapter && type.equals(browseType)) pageSubtitle.setText(message); });
            }
        });
    }

    /**
     * Holds the caller's list without a copy and draws one row per category.
     */
    private final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Category> categories;

        CategoryAdapter(List<Category> categories) { this.categories = categories; }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false)) {};
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Category category = categories.get(position);
            ((TextView) holder.itemView.findViewById(R.id.categoryTitle)).setText(category.name);
            // A tap loads that category into the current grid.
            holder.itemView.setOnClickListener(v -> loadCategory(category));
        }

        @Override public int getItemCount() { return categories.size(); }
    }

    // ---- Continue watching ----

    private final ContinueAdapter continueAdapter = new ContinueAdapter();

    private final class ContinueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced as a whole by setRecords; starts empty.
         */
        private List<ContinueWatchingStore.Record> records = new ArrayList<>();

        @Override public int getItemCount() { return records.size(); }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_continue_watching, parent, false)) {};
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ContinueWatchingStore.Record record = records.get(position);
            // Series cards read "T" plus season and "E" plus episode, e.g. T2 E5; progress is a
            // percentage, e.g. 30 min watched of 120 min gives 25, and a zero duration shows 0 so
            // nothing is divided by zero.
            View item = holder.itemView;
            ((TextView) item.findViewById(R.id.continueTitle)).setText(record.title);
            ((TextView) item.findViewById(R.id.continueSubtitle)).setText("series".equals(record.kind)
                    ? "T" + record.season + " E" + record.episode : getString(R.string.movie));
            ((android.widget.ProgressBar) item.findViewById(R.id.continueProgress)).setProgress(
                    record.durationMs > 0 ? (int) (record.positionMs * 100 / record.durationMs) : 0);
            ImageView image = item.findViewById(R.id.continueImage);
            Glide.with(image).load(record.image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().into(image);
            // A tap resumes this record.
            item.setOnClickListener(v -> resume(record));
        }

        void setRecords(List<ContinueWatchingStore.Record> list) {
            // Takes the list reference as it is and redraws every card.
            records = list;
            notifyDataSetChanged();
        }
    }

    private void renderContinueWatching() {
        // Records belong to the current list's signature; an empty signature gives an empty list.
        List<ContinueWatchingStore.Record> records = ContinueWatchingStore.list(this, PlaylistManager.current(this).signature());
        continueAdapter.setRecords(records);
        ((TextView) findViewById(R.id.root).findViewWithTag("continue_status")).setText(
                records.isEmpty() ? R.string.continue_watching_empty : R.string.continue_watching);
        // The clear button shows only while there is something to clear.
        findViewById(R.id.clearContinueWatchingButton).setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void resume(ContinueWatchingStore.Record record) {
        ActivePlaylist playlist = PlaylistManager.current(this);
        // A series opens SeriesActivity with the resume_* extras naming the episode and position,
        // and SeriesActivity starts the player from there.
        if ("series".equals(record.kind)) {
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.putExtra("series_id", record.contentId);
            intent.putExtra("series_name", record.title);
            intent.putExtra("series_image", record.image);
            intent.putExtra("resume_from_continue", true);
            intent.putExtra("resume_episode_id", record.episodeId);
            intent.putExtra("resume_position_ms", record.positionMs);
            intent.putExtra("resume_season", record.season);
            intent.putExtra("resume_episode", record.episode);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        // A movie plays its single stored URL.
        intent.putStringArrayListExtra("urls", new ArrayList<>(java.util.Collections.singletonList(record.url)));
        intent.putExtra("title", record.title);
        intent.putExtra("live", false);
        intent.putExtra("playlist_signature", playlist.signature());
        // The continue_* extras let the player keep updating this same movie record.
        intent.putExtra("continue_kind", "movie");
        intent.putExtra("continue_content_id", record.contentId);
        intent.putExtra("continue_title", record.title);
        intent.putExtra("continue_image", record.image);
        // Playback starts from the stored position.
        intent.putExtra("resume_position_ms", record.positionMs);
        startActivity(intent);
    }

    // ---- Lists ----

    private void showLists() {
        ActivePlaylist current = PlaylistManager.current(this);
        showContent(3, R.string.lists, getString(R.string.lists_subtitle_runtime, getString(sourceName(current))));
        // The primary list is always offered; the reserve buttons depend on the licence.
        listButton(R.id.listPrimaryButton, primaryList(), getString(R.string.list_primary_label), R.string.list_primary_empty, true);
        // knownLicense also works before the server answers, using the saved values.
        boolean reserves = knownLicense().canUseReserves();
        listButton(R.id.listReserve1Button, PlaylistManager.reserve(this, 1), reserveName(1), R.string.list_reserve1_empty, reserves);
        listButton(R.id.listReserve2Button, PlaylistManager.reserve(this, 2), reserveName(2), R.string.list_reserve2_empty, reserves);
        // There is nothing to remove without a valid list.
        findViewById(R.id.removeCurrentListButton).setEnabled(current.valid());
        ((TextView) findViewById(R.id.currentListTitle)).setText(sourceName(current));
        ((TextView) findViewById(R.id.subscriptionStatus)).setText(getString(R.string.plan_format, licenseLabel()));
        TextView detail = findViewById(R.id.currentListDetail);
        // Set before the validity check; an invalid list overwrites it just below.
        detail.setText("managed".equals(current.source) ? R.string.managed_list_detail : R.string.own_list_detail);
        if (!current.valid()) {
            detail.setText(R.string.list_settings_none);
            return;
        }
        // Asks the server how long this list stays active; the answer fills the detail line.
        MasterActiveListApi.check(this, current, new Callback<MasterActiveListApi.Result>() {
            @Override public void ok(MasterActiveListApi.Result result) {
                long seconds = result.remainingSeconds;
                // Example: 200000 remaining seconds show as 2 days and 7 hours (200000 / 86400 =
                // 2, 27200 / 3600 = 7).
                runOnUiThread(() -> detail.setText(result.recognized && result.active
                        ? getString(R.string.master_list_period, seconds / 86400, (seconds % 86400) / 3600)
                        : getString(R.string.master_list_unavailable)));
            }
            @Override public void error(String message) {
                runOnUiThread(() -> detail.setText(R.string.master_list_unavailable));
            }
        });
    }

    /** The subscription list while the licence allows it, else the own list. */
    private ActivePlaylist primaryList() {
        // Both conditions are needed: a stored managed list and a licence that permits it.
        return Prefs.hasManagedList(this) && knownLicense().canUseManagedList() ? PlaylistManager.managed(this) : ownList();
    }

    private ActivePlaylist ownList() {
        // Built from the own_* preferences on each call, whether or not that list is in use.
        ActivePlaylist own = new ActivePlaylist();
        own.source = "own";
        own.dns = Prefs.s(this, "own_dns");
        own.user = Prefs.s(this, "own_user");
        own.pass = Prefs.s(this, "own_pass");
        return own;
    }

    private String reserveName(int index) {
        String name = Prefs.s(this, "reserve" + index + "_name");
        // A reserve without a saved name uses the default label for its slot.
        return name.isEmpty() ? getString(index == 1 ? R.string.list_reserve1_label : R.string.list_reserve2_label) : name;
    }

    private void listButton(int id, ActivePlaylist playlist, String name, int empty, boolean offered) {
        Button button = findViewById(id);
        // In use is decided by source alone, so a valid list of the same source as the current one
        // is marked in use.
        boolean inUse = playlist.valid() && playlist.source.equals(PlaylistManager.current(this).source);
        button.setText(!playlist.valid() ? getString(empty) : inUse ? name + " • " + getString(R.string.list_in_use) : name);
        // Enabled only when offered, valid and not already in use.
        button.setEnabled(offered && playlist.valid() && !inUse);
    }

    /** The list becomes current only once its panel accepts the login. */
    private void switchList(ActivePlaylist playlist) {
        toast(getString(R.string.list_switch_loading));
        // The list becomes current only after its panel accepts the login.
        new XtreamApi(playlist.dns, playlist.user, playlist.pass).authenticate(new Callback<Boolean>() {
            @Override public void ok(Boolean value) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // Selection is by source; showApp then reloads home for the new list.
                    PlaylistManager.select(MainActivity.this, playlist.source);
                    toast(getString(R.string.list_switch_success));
                    showApp();
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    toast(getString(R.string.list_switch_failed));
                    // After a failure the lists view is redrawn with the unchanged state.
                    showLists();
                });
            }
        });
    }

    private void confirmRemoveList() {
        boolean own = "own".equals(PlaylistManager.current(this).source);
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_list_title)
                .setMessage(own ? R.string.remove_own_confirm : R.string.remove_managed_confirm)
                .setPositiveButton(R.string.remove_action, (dialog, which) -> {
                    // license may still be null here when the server has not answered.
                    PlaylistManager.removeActive(this, license);
                    renderBadges();
                    showAccess();
                })
                .setNegativeButton(R.string.cancel_action, null)
                .show();
    }

    // ---- Favourites ----

    private void showFavorites() {
        // The marker value tells favoritesChanged to re-render the list instead of only redrawing
        // hearts.
        browseType = "favorites";
        // Favourites reuse the browse view, index 1.
        showContent(1, R.string.favorite_title, "");
        ((View) categoryList.getParent()).setVisibility(View.GONE);
        // A new adapter, so late category answers for the old grid are dropped.
        gridAdapter = new MediaAdapter(MediaAdapter.Mode.GRID, this::openEntry);
        grid(contentGrid, gridAdapter, 5);
        renderFavorites();
    }

    private void renderFavorites() {
        // Favourites belong to the current list.
        List<MediaEntry> favorites = FavoritesStore.list(this, PlaylistManager.current(this));
        gridAdapter.setItems(favorites);
        // An empty list shows a hint instead of a count.
        pageSubtitle.setText(favorites.isEmpty() ? getString(R.string.favorite_empty) : getString(R.string.favorite_title) + " • " + favorites.size());
    }

    /** Redraws every heart: the favourites list, or the browse grid, and the home and search cards. */
    private void favoritesChanged() {
        // Example: with favourites showing, un-hearting a card removes it from the grid; in a
        // category grid only the hearts redraw.
        if ("favorites".equals(browseType) && contentViews[1].getVisibility() == View.VISIBLE) renderFavorites();
        else if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
        // Home rails and search results always redraw, since any of them may show the changed
        // entry.
        for (MediaAdapter adapter : new MediaAdapter[]{homeLive, homeMovies, homeSeries, searchAdapter}) adapter.notifyDataSetChanged();
    }

    // ---- Search ----

    private void search() {
        String query = searchInput.getText().toString().trim();
        // Fewer than two characters after trimming starts no search.
        if (query.length() < 2) {
            searchStatus.setText(R.string.search_min_chars);
            return;
        }
        XtreamApi api = api(false);
        if (api == null) {
            searchStatus.setText(R.string.no_list_in_use);
            return;
        }
        searchStatus.setText(getString(R.string.searching_runtime, query));
        // SearchCatalogStore does the search for the current list; reloadStrict clears its stored
        // data.
        SearchCatalogStore.search(this, PlaylistManager.current(this), api, query, new Callback<List<MediaEntry>>() {
            @Override public void ok(List<MediaEntry> results) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    searchAdapter.setItems(results);
                    searchStatus.setText(getString(R.string.search_results, results.size(), query));
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> searchStatus.setText(message));
            }
        });
    }

    // ---- Details and playback ----

    private void openEntry(MediaEntry entry) {
        // Live channels play at once; movies and series open the details overlay.
        if (entry.isLive()) play(entry);
        else openDetails(entry);
    }

    private void openDetails(MediaEntry entry) {
        // Set before the request, so the callbacks can tell whether the user opened another entry
        // meanwhile.
        detailEntry = entry;
        ((TextView) findViewById(R.id.detailTitle)).setText(entry.name);
        ((TextView) findViewById(R.id.detailMeta)).setText(entry.isSeries() ? R.string.series : R.string.movie);
        ((TextView) findViewById(R.id.detailSynopsis)).setText(R.string.loading_synopsis);
        ((TextView) findViewById(R.id.detailStatus)).setText(R.string.loading_information);
        // The button text reflects whether this entry is already a favourite.
        renderDetailFavorite();
        // Images load from the list entry at once and again from the details when they arrive.
        loadDetailImages(entry);
        detailOverlay.setVisibility(View.VISIBLE);
        // Focus goes to the play button so the overlay can be used with keys.
        findViewById(R.id.detailPlayButton).requestFocus();
        XtreamApi api = api(false);
        if (api == null) {
            ((TextView) findViewById(R.id.detailStatus)).setText(R.string.no_list_in_use);
            return;
        }
        api.loadMediaDetails(entry, new Callback<MediaEntry>() {
            @Override public void ok(MediaEntry details) {
                runOnUiThread(() -> {
                    // Answers for an entry the user has left are ignored.
                    if (destroyed || detailEntry != entry) return;
                    // Play and favourite now act on the loaded details.
                    detailEntry = details;
                    List<String> meta = new ArrayList<>();
                    meta.add(getString(details.isSeries() ? R.string.series : R.string.movie));
                    // Only non-empty parts are joined, e.g. "Series • Drama • ★ 8".
                    if (!details.year.isEmpty()) meta.add(details.year);
                    if (!details.genre.isEmpty()) meta.add(details.genre);
                    if (!details.rating.isEmpty()) meta.add("★ " + details.rating);
                    ((TextView) findViewById(R.id.detailMeta)).setText(android.text.TextUtils.join(" • ", meta));
                    ((TextView) findViewById(R.id.detailSynopsis)).setText(details.synopsis.isEmpty() ? getString(R.string.synopsis_missing) : details.synopsis);
                    ((TextView) findViewById(R.id.detailStatus)).setText("");
                    loadDetailImages(details);
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (destroyed || detailEntry != entry) return;
                    ((TextView) findViewById(R.id.detailSynopsis)).setText(R.string.synopsis_missing);
                    ((TextView) findViewById(R.id.detailStatus)).setText(message);
                });
            }
        });
    }

    private void loadDetailImages(MediaEntry entry) {
        ImageView cover = findViewById(R.id.detailCover);
        ImageView backdrop = findViewById(R.id.detailBackdrop);
        Glide.with(cover).load(entry.image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().into(cover);
        Glide.with(backdrop).load(entry.image).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop().into(backdrop);
    }

    private void renderDetailFavorite() {
        // Reads the favourite state for the entry in the overlay.
        boolean favorite = FavoritesStore.contains(this, PlaylistManager.current(this), detailEntry);
        ((Button) findViewById(R.id.detailFavoriteButton)).setText(favorite ? R.string.remove_favorite : R.string.add_favorite);
    }

    private void toggleDetailFavorite() {
        if (detailEntry == null) return;
        // toggle returns true when the entry was added.
        boolean saved = FavoritesStore.toggle(this, PlaylistManager.current(this), detailEntry);
        toast(getString(saved ? R.string.favorite_added : R.string.favorite_removed));
        renderDetailFavorite();
        // Other screens showing this entry redraw their hearts too.
        favoritesChanged();
    }

    private void playOrOpen(MediaEntry entry) {
        if (entry.isSeries()) openSeries(entry);
        else play(entry);
    }

    private void openSeries(MediaEntry entry) {
        Intent intent = new Intent(this, SeriesActivity.class);
        // The series id is preferred; the entry id is used when it has none.
        intent.putExtra("series_id", entry.seriesId.isEmpty() ? entry.id : entry.seriesId);
        intent.putExtra("series_name", entry.name);
        intent.putExtra("series_image", entry.image);
        intent.putExtra("series_synopsis", entry.synopsis);
        startActivity(intent);
    }

    private void play(MediaEntry entry) {
        // The candidates are copied so the entry's own list is not changed.
        ArrayList<String> urls = new ArrayList<>(entry.playbackCandidates);
        // primaryUrl is used only when there are no candidates.
        if (urls.isEmpty() && !entry.primaryUrl.isEmpty()) urls.add(entry.primaryUrl);
        XtreamApi api = api(false);
        // Favourites keep no links: they are built again from the id, as the catalog builds them.
        if (urls.isEmpty() && api != null && !entry.id.isEmpty()) {
            urls.add(entry.isLive() ? api.liveUrl(entry.id, false) : api.movieUrl(entry.id, entry.container));
            // Live channels get a second URL built with the other flag value, after the first.
            if (entry.isLive()) urls.add(api.liveUrl(entry.id, true));
        }
        // Without any URL the player is not started.
        if (urls.isEmpty()) {
            toast(getString(R.string.item_no_valid_link));
            return;
        }
        ActivePlaylist playlist = PlaylistManager.current(this);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("title", entry.name);
        intent.putExtra("live", entry.isLive());
        // An empty signature is passed when no valid list is in use.
        intent.putExtra("playlist_signature", playlist.valid() ? playlist.signature() : "");
        // Only movies carry continue_* extras; live playback is not recorded.
        if (!entry.isLive()) {
            intent.putExtra("continue_kind", "movie");
            intent.putExtra("continue_content_id", entry.id);
            intent.putExtra("continue_title", entry.name);
            intent.putExtra("continue_image", entry.image);
        }
        startActivity(intent);
    }

    // ---- Playlist refresh ----

    /** Licence refresh, then a strict reload of the list that PlaylistRefreshPolicy still allows. */
    private void refreshPlaylist() {
        // The toast shows before the licence answer arrives.
        toast(getString(R.string.playlist_refresh_loading));
        PipocaPlayLicenseApi.statusFresh(this, new Callback<LicenseState>() {
            @Override public void ok(LicenseState state) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // Read before applyLicense changes the list in use.
                    boolean hadList = PlaylistManager.current(MainActivity.this).valid();
                    // applyLicense shows the renew overlay, or the lists screen for a list that is no longer allowed.
                    applyLicense(state, false);
                    // A refused licence stops here; applyLicense has already shown the renew
                    // overlay.
                    if (!state.allowed) return;
                    // When a list resolves it is reloaded strictly; when none resolves and no list
                    // was in use, the list-unavailable dialog shows, since applyLicense showed it
                    // only when there was one.
                    ActivePlaylist resolved = PlaylistRefreshPolicy.resolve(PlaylistManager.current(MainActivity.this), state);
                    if (resolved != null) reloadStrict(resolved);
                    else if (!hadList) listUnavailable();
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    toast(getString(R.string.server_no_response_now));
                    ActivePlaylist current = PlaylistManager.current(MainActivity.this);
                    // With no answer, the current list reloads only when the saved licence flag
                    // allows it.
                    if (Prefs.b(MainActivity.this, "license_allowed") && current.valid()) reloadStrict(current);
                });
            }
        });
    }

    /** The list is gone: its rows go too, and late answers for it are dropped. */
    private void listUnavailable() {
        // Bumping the counter makes any running home or reload answer stale.
        ++catalogGeneration;
        // All three rows empty, and search results are cleared too.
        renderHome(new CacheStore.HomeCache());
        searchAdapter.setItems(null);
        // The continue row is reread for whichever list is current now.
        renderContinueWatching();
        new AlertDialog.Builder(this)
                .setTitle(R.string.list_unavailable_title)
                .setMessage(R.string.list_unavailable_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Index 3 opens the lists view so the user can choose another list.
        showContent(3, R.string.lists, "");
    }

    private void reloadStrict(ActivePlaylist playlist) {
        // true is passed as XtreamApi's fresh flag, unlike the api(false) loads.
        XtreamApi api = new XtreamApi(playlist.dns, playlist.user, playlist.pass, true);
        // Shares the counter with loadHome, so either can make the other stale.
        int generation = ++catalogGeneration;
        // Home loads first and the categories only after it succeeds.
        api.loadHomeStrict(new Callback<CacheStore.HomeCache>() {
            @Override public void ok(CacheStore.HomeCache home) {
                api.loadAllCategorySetsStrict(new Callback<CacheStore.CategoryCache>() {
                    @Override public void ok(CacheStore.CategoryCache categories) {
                        // Both caches are saved only after both loads succeed, so a failed refresh
                        // leaves the earlier files untouched.
                        CacheStore.saveHome(MainActivity.this, playlist, home);
                        CacheStore.saveCategories(MainActivity.this, playlist, categories);
                        runOnUiThread(() -> {
                            // Stale or destroyed: the caches are saved but nothing is drawn.
                            if (destroyed || generation != catalogGeneration) return;
                            renderHome(home);
                            // The subtitle changes only while home is the visible view.
                            if (contentViews[0].getVisibility() == View.VISIBLE) pageSubtitle.setText(homeSummary());
                            // The stored search data is cleared once the new catalog is in place.
                            SearchCatalogStore.clearAll(MainActivity.this);
                            toast(getString(R.string.playlist_refresh_success));
                        });
                    }
                    // Either failure gives the same toast, and nothing is saved.
                    @Override public void error(String message) { refreshFailed(); }
                });
            }
            @Override public void error(String message) { refreshFailed(); }
        });
    }

    private void refreshFailed() {
        // May be called from a network thread, so the toast is posted to the UI thread.
        runOnUiThread(() -> { if (!destroyed) toast(getString(R.string.playlist_refresh_failed)); });
    }

    private void toast(String text) {
        // Every message in this activity uses the long duration.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
