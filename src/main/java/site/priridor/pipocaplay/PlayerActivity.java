/*
 * Plays a list of candidate stream URLs full screen with Media3 ExoPlayer over an OkHttp client,
 * in a live or an on-demand mode chosen by the launching intent. onCreate reads the URLs, the
 * episode queue and the resume data, reorders the candidates, builds the player and starts
 * progressTicker; every 450 ms that ticker refreshes the seek bar, the next-episode card and the
 * saved progress, then runs the stall watchdog. Player errors, live ends and watchdog timeouts all
 * call recoverPlayback. On demand it reopens the same or the next URL at the current position;
 * live releases the whole player and rebuilds it after a short delay, within retry counters. Each
 * listener compares the player it was built for with the current field, so callbacks from a
 * released player do nothing, and touch, D-pad, picture-in-picture and lifecycle handlers all
 * share the same fields on the main thread.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * A single activity holds the whole playback session in mutable fields. Apart from the three
 * volatile frame fields, these are read and written from main-looper callbacks and from Runnables
 * posted to the main-thread handler.
 */
public class PlayerActivity extends Activity {
    /**
     * This is the delay before hideControls runs. It is armed by showControls(true) and again each
     * time the player reaches READY, and each call to showControls cancels the pending hide first.
     */
    private static final long CONTROLS_AUTO_HIDE_MS            = 5_000L;

    // Escala da SeekBar (0..SEEK_MAX).
    private static final long SEEK_MAX                  = 10_000L;

    // VOD: tentativas no mesmo endereço antes de passar ao próximo candidato.
    // Ao vivo: reconexões no mesmo endereço quando ainda existe outro candidato
    // ou quando este já é o último.
    private static final int  SAME_SOURCE_RETRIES       = 2;
    /**
     * In live mode, recoverPlayback uses the first limit while a later candidate exists and the
     * second on the last candidate. With two URLs starting at index 0, failures go: same source
     * (total 1), switch to index 1 (total 2), same source twice (totals 3 and 4). The next failure
     * hits LIVE_MAX_TOTAL_RECOVERIES and is final.
     */
    private static final int  LIVE_PRIMARY_HARD_RETRIES = 1;
    private static final int  LIVE_LAST_SOURCE_HARD_RETRIES = 2;

    // VOD: tempo máximo em buffering ou com a posição parada antes de recuperar.
    private static final long STALL_TIMEOUT_MS          = 12_000L;

    // Limites do vigia ao vivo: buffering, início sem quadro, primeiro quadro,
    // quadro congelado e tempo estável que zera os contadores de recuperação.
    private static final long LIVE_STALL_TIMEOUT_MS     = 6_000L;
    /**
     * This limit replaces LIVE_STALL_TIMEOUT_MS while no frame has been rendered yet, so a slow
     * first connection gets 15 s of buffering instead of 6 s.
     */
    private static final long LIVE_STARTUP_TIMEOUT_MS   = 15_000L;
    /**
     * This limit is used in two places: for READY-but-not-playing before any frame has rendered,
     * and for playing with a video track selected but no frame rendered since playbackStartedAtMs.
     */
    private static final long LIVE_FIRST_FRAME_TIMEOUT_MS = 12_000L;
    private static final long LIVE_FRAME_STALL_TIMEOUT_MS = 6_000L;
    /**
     * After this long in continuous READY-and-playing ticks, checkPlaybackStall zeroes both live
     * retry counters, so a stream that failed earlier gets its full retry budget back.
     */
    private static final long LIVE_STABLE_PLAYBACK_MS   = 60_000L;

    // Limite total de reconexões ao vivo, para impedir loop infinito de reconexão.
    private static final int  LIVE_MAX_TOTAL_RECOVERIES = 4;

    // Espera entre liberar o player antigo e recriar tudo na reconexão ao vivo.
    private static final long LIVE_HARD_RECONNECT_DELAY_MS = 650L;

    private PlayerView        playerView;
    private ExoPlayer         player;
    /**
     * Set only in live mode. releasePlayerOnly uses it to cancel in-flight calls and empty the
     * connection pool before a rebuild; in on-demand mode it stays null.
     */
    private OkHttpClient      liveStreamClient;
    private View              playerTop;
    private View              playerControls;
    private View              playerBrand;
    /**
     * Runs on the main looper, so the progress ticker, the hide timer, the delayed episode switch
     * and the delayed live rebuild all run on the same thread as the UI callbacks.
     */
    private final Handler     handler      = new Handler(Looper.getMainLooper());
    /**
     * Set before a picture-in-picture transition starts, because onPause can arrive before
     * isInPictureInPictureMode reports true; onPause checks this flag so playback is not paused
     * during the switch.
     */
    private boolean           pictureInPictureRequested = false;

    // Estado mantido apenas enquanto a oferta aparece. Cancelar remove o card da tela,
    // mas não altera o timeline/posição atual da reprodução do episódio.
    private long              nextPromptStartPositionMs = -1L;
    /**
     * Holds the episodeIndex at which the user cancelled the next-episode card. While it matches,
     * the card stays hidden and STATE_ENDED does not auto-advance. switchToEpisode resets it to
     * -1.
     */
    private int               nextPromptDismissedEpisodeIndex = -1;

    // URLs candidatas da mídia atual; urlIndex aponta a que está tocando.
    private ArrayList<String> urls         = new ArrayList<>();
    /**
     * Index into urls of the source now open. recoverPlayback moves it forward only, and
     * switchToEpisode resets it to 0 with a single-entry list.
     */
    private int               urlIndex     = 0;

    // Navegação local de episódios.
    private ArrayList<String> episodeUrls = new ArrayList<>();
    /**
     * These are parallel lists indexed by episodeIndex. hasEpisodeNavigation checks only that the
     * URL and title lists match in size, so every read from the id, season and number lists checks
     * bounds and nulls itself.
     */
    private ArrayList<String> episodeTitles = new ArrayList<>();
    private ArrayList<String> episodeIds = new ArrayList<>();
    private ArrayList<Integer> episodeSeasons = new ArrayList<>();
    private ArrayList<Integer> episodeNumbers = new ArrayList<>();
    /**
     * A value of -1 means the player was opened without an episode position, which turns off every
     * episode button, the next-episode card and auto-advance.
     */
    private int               episodeIndex = -1;
    /**
     * Progress is persisted only when both this value and continueContentId are non-empty;
     * otherwise persistContinueProgress and the next-episode save in switchToEpisode do nothing.
     */
    private String            playlistSignature = "";
    private String            continueKind = "";
    private String            continueContentId = "";
    private String            continueTitle = "";
    private String            continueImage = "";
    private String            seriesId = "";
    private String            seriesName = "";
    private String            seriesImage = "";
    /**
     * This is the position to resume from when the source first reaches READY. resumeApplied makes
     * the seek happen once, and it is also set when playCandidate opens with an explicit start
     * position or when an episode switch starts from zero.
     */
    private long              resumePositionMs = 0L;
    private boolean           resumeApplied = false;
    /**
     * This is a wall-clock timestamp from System.currentTimeMillis, used only to limit
     * updateProgress to one save every 10 s.
     */
    private long              lastProgressPersistAt = 0L;

    // Controla o comportamento especial de TV ao vivo (sem seekbar/progresso).
    private boolean           live          = false;

    // Quando o usuário está navegando pela seekbar, o tick periódico de progresso
    // não pode sobrescrever o thumb com a posição do player.
    private boolean           seekMode      = false;
    /**
     * This is the target position in ms while seekMode is on. D-pad steps and seek-bar drags
     * change only this value, and player.seekTo receives it when the user confirms or releases.
     */
    private long              pendingSeekMs = 0L;
    /**
     * This is the wall-clock time of the last key that got past the media-key handling. Left and
     * right arrows within 55 ms of it are swallowed.
     */
    private long              lastKeyAt     = 0L;

    private View              playerMobileBack;
    private View              playerMiniWindow;
    /**
     * Set at the start of onDestroy. The ticker, the hide Runnable, the delayed rebuild and
     * recoverPlayback all check it and stop.
     */
    private boolean           destroyed = false;

    // Estado dos gestos de toque no vídeo (mobile).
    private float             downTouchX;
    private float             downTouchY;
    private long              downTouchAtMs;
    private boolean           gestureStartedOnVideo;
    /**
     * These hold the last single tap. A second tap within 330 ms and 105 dp of it counts as a
     * double tap, and previousTapAtMs is then zeroed so a third tap cannot chain onto the same
     * pair.
     */
    private long              previousTapAtMs;
    private float             previousTapX;

    // ── Watchdog de stall ────────────────────────────────────────────────────
    // bufferingSinceMs: instante em que o player ENTROU em BUFFERING. Se continuar
    // bufferizando além do limite, dispara a recuperação.
    // lastPositionMs / lastPositionChangeAtMs: posição observada do player na janela de
    // tick; usada para detectar "READY mas sem avançar" (player mudo).
    private long              bufferingSinceMs       = 0L;
    /**
     * A value of -1 means no position has been sampled since the last READY or source open. The
     * position-stall check skips its first tick and only records the sample.
     */
    private long              lastPositionMs         = -1L;
    private long              lastPositionChangeAtMs = 0L;
    /**
     * This is when the current unbroken stretch of READY-and-playing began. Buffering,
     * READY-but-paused and each source open reset it to 0.
     */
    private long              stablePlaybackSinceMs  = 0L;
    // Tentativas de recuperação no mesmo servidor antes de trocar para o próximo.
    private int               sameSourceRetries      = 0;
    /**
     * True from the start of hardReconnectLive until the delayed rebuild runs. During that window
     * the watchdog returns at once and recoverPlayback returns true without acting, so the gap
     * with no player is not reported as an error.
     */
    private boolean           recoveryInProgress     = false;
    /**
     * Live only. After showPlaybackError sets it, the watchdog stops checking; the next
     * playCandidate in live mode clears it.
     */
    private boolean           terminalPlaybackError  = false;
    /**
     * Live only. It is true from each source open until isPlaying first becomes true. While set,
     * READY keeps the spinner and the preparing text instead of the live label.
     */
    private boolean           startupPending         = false;
    /**
     * Live only. These are set in onPause and cleared in onResume. backgrounded stops the
     * watchdog, and pausedForLifecycle records whether onResume must call play again.
     */
    private boolean           backgrounded           = false;
    private boolean           pausedForLifecycle     = false;
    /**
     * This is when the player was first seen READY with playWhenReady on but not playing and not
     * suppressed. 0 means that state is not active.
     */
    private long              readyNotPlayingSinceMs = 0L;
    /**
     * These are written from the frame metadata callback, which the player calls off the main
     * thread, and read on the main thread when building diagnostic snapshots.
     */
    private volatile long     lastVideoFrameAtMs     = 0L;
    private volatile long     lastVideoPresentationUs = C.TIME_UNSET;
    private volatile boolean  sawVideoFrame          = false;
    /**
     * These track frame rendering through the decoder's rendered-buffer counter, sampled on each
     * tick by refreshRenderedFrameCount. The frozen-picture and no-first-frame checks rely on
     * them.
     */
    private long              lastRenderedFrameAtMs  = 0L;
    private int               lastRenderedFrameCount = -1;
    private boolean           sawRenderedFrame       = false;
    /**
     * Limits LIVE_SNAPSHOT diagnostic lines to one per 5 s. resetStallTimers sets it to 0, so the
     * first tick after a source opens logs at once.
     */
    private long              lastDiagnosticSnapshotAtMs = 0L;
    private int               videoWidth             = 0;
    private int               videoHeight            = 0;
    private String            videoDecoderName       = "";
    /**
     * sourceOpenedAtMs is when the current source was opened, and playbackStartedAtMs is when it
     * first played. STARTUP_PLAY logs their difference as waitMs, and the no-first-frame timeout
     * counts from playbackStartedAtMs.
     */
    private long              sourceOpenedAtMs       = 0L;
    private long              playbackStartedAtMs    = 0L;
    /**
     * This counts live recoveries of either kind, same source or next source, since the last
     * stable 60 s stretch. recoverPlayback refuses any further recovery once it reaches
     * LIVE_MAX_TOTAL_RECOVERIES.
     */
    private int               liveTotalRecoveryAttempts = 0;

    // ── Views XML ──
    private ProgressBar       loading;
    private SeekBar           seekBar;
    private TextView          titleView;
    private TextView          stateView;
    private TextView          currentView;
    private TextView          durationView;
    private TextView          hintView;
    private Button            prevEpisodeButton;
    private Button            rewindButton;
    private Button            playPauseButton;
    private Button            forwardButton;
    private Button            nextEpisodeButton;
    private Button            nextSeasonButton;
    private View              nextEpisodeCard;
    private TextView          nextEpisodeCountdown;
    private TextView          nextEpisodeName;
    private Button            nextEpisodeCardButton;
    private Button            nextEpisodeCardCancel;

    /**
     * The base context is wrapped before any resources are looked up, so every string and layout
     * this activity loads comes through the wrapped context.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * The steps below depend on their order. The extras must be read before preferSavedFormat and
     * buildPlayer, the views must be bound before any state text is set, and the player must exist
     * before configureControls and playCandidate.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        // Coleta as URLs recebidas, ignorando vazias e repetidas.
        ArrayList<String> received = getIntent().getStringArrayListExtra("urls");
        if (received != null) {
            // Each entry is trimmed first, and duplicates are checked against the trimmed value.
            // The input ["a", " a ", "", null] yields just ["a"].
            for (String u : received) if (u != null && !u.trim().isEmpty() && !urls.contains(u.trim())) urls.add(u.trim());
        }
        // A null snapshot, for example when no queue id was passed, leaves all episode lists
        // empty, so hasEpisodeNavigation stays false.
        EpisodeQueue.Snapshot queue = EpisodeQueue.get(this, getIntent().getLongExtra("episode_queue_id", -1L));
        if (queue != null) {
            episodeUrls.addAll(queue.urls);
            episodeTitles.addAll(queue.titles);
            episodeIds.addAll(queue.ids);
            episodeSeasons.addAll(queue.seasons);
            episodeNumbers.addAll(queue.numbers);
        }
        episodeIndex = getIntent().getIntExtra("episode_index", -1);
        playlistSignature = safe(getIntent().getStringExtra("playlist_signature"));
        continueKind = safe(getIntent().getStringExtra("continue_kind"));
        continueContentId = safe(getIntent().getStringExtra("continue_content_id"));
        continueTitle = safe(getIntent().getStringExtra("continue_title"));
        continueImage = safe(getIntent().getStringExtra("continue_image"));
        seriesId = safe(getIntent().getStringExtra("series_id"));
        seriesName = safe(getIntent().getStringExtra("series_name"));
        seriesImage = safe(getIntent().getStringExtra("series_image"));
        // A negative resume extra is clamped to 0, which means no resume seek.
        resumePositionMs = Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L));
        // This runs after the series fields are loaded. When episodeIndex is non-negative, it
        // replaces the per-item continue metadata with the series id, name and image wherever
        // those are non-empty.
        syncContinueMetadataForEpisode();
        // live must be read before preferSavedFormat, which reorders differently for live, and
        // before buildPlayer, which picks buffers and extractors from it.
        live = getIntent().getBooleanExtra("live", false);
        // Põe primeiro a URL no formato preferido: TS no ao vivo, preferência salva no VOD.
        preferSavedFormat();

        String title = getIntent().getStringExtra("title");

        NetworkOptimizer.init(this);

        bindViews();
        ImpactusMobileUi.player(this);
        playerMobileBack = findViewById(R.id.playerMobileBack);
        playerMiniWindow = findViewById(R.id.playerMiniWindow);
        if (playerMiniWindow != null) {
            // The mini-window button stays visible but is disabled below API 26 or on devices
            // without the picture-in-picture feature.
            boolean pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            playerMiniWindow.setEnabled(pipSupported);
            playerMiniWindow.setOnClickListener(v -> openMiniPlayer());
        }
        titleView.setText(title != null ? title : "");

        // With no usable URL, the activity shows a message and returns before any player is built.
        // The ticker is never posted, and the player-dependent handlers check for a null player
        // and do nothing.
        if (urls.isEmpty()) {
            stateView.setText(R.string.player_link_missing);
            loading.setVisibility(View.GONE);
            return;
        }
        if (live) PlayerDiagnostics.startSession(this, true, title != null ? title : "");

        // The first URL after reordering is passed in because NetworkOptimizer builds the HTTP
        // client for a specific URL.
        buildPlayer(urls.get(0));
        configureControls();
        playCandidate(0, false);
        updateAutomaticMiniPlayer();
        // This starts the 450 ms loop that drives progress, the next-episode card, persistence and
        // the stall watchdog until onDestroy.
        handler.post(progressTicker);

        seekMode = false;
        if (playerView != null) {
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.requestFocus();
        }
        // The controls start visible and hide themselves after CONTROLS_AUTO_HIDE_MS unless the
        // user interacts.
        showControls(true);
    }

    private void bindViews() {
        playerView       = findViewById(R.id.playerView);
        applySavedRatio();
        playerTop        = findViewById(R.id.playerTop);
        playerControls   = findViewById(R.id.playerControls);
        playerBrand      = findViewById(R.id.playerBrand);
        loading          = findViewById(R.id.playerLoading);
        seekBar          = findViewById(R.id.playerSeek);
        titleView        = findViewById(R.id.playerTitle);
        stateView        = findViewById(R.id.playerState);
        currentView      = findViewById(R.id.playerCurrent);
        durationView     = findViewById(R.id.playerDuration);
        hintView         = findViewById(R.id.playerHint);

        prevEpisodeButton = findViewById(R.id.playerPrevEpisode);
        rewindButton     = findViewById(R.id.playerRewind);
        playPauseButton  = findViewById(R.id.playerPlayPause);
        forwardButton    = findViewById(R.id.playerForward);
        nextEpisodeButton = findViewById(R.id.playerNextEpisode);
        nextSeasonButton = findViewById(R.id.playerNextSeason);
        nextEpisodeCard = findViewById(R.id.nextEpisodeCard);
        nextEpisodeCountdown = findViewById(R.id.nextEpisodeCountdown);
        nextEpisodeName = findViewById(R.id.nextEpisodeName);
        nextEpisodeCardButton = findViewById(R.id.nextEpisodeCardButton);
        nextEpisodeCardCancel = findViewById(R.id.nextEpisodeCardCancel);
    }

    /**
     * A missing or unknown "player_ratio" preference falls back to fitting the whole frame inside
     * the view.
     */
    private void applySavedRatio() {
        if (playerView == null) return;
        String ratio = Prefs.s(this, "player_ratio");
        if ("fill".equals(ratio)) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        else if ("zoom".equals(ratio)) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * This is called once from onCreate and again for each live hard reconnect. Each call replaces
     * the player field and captures the new instance as sessionPlayer, and every listener below
     * returns early once the field points elsewhere.
     */
    private void buildPlayer(String initialUrl) {
        // Cada sessão ao vivo começa sem o nome do decoder anterior.
        if (live) videoDecoderName = "";
        // Permite cair para outro decoder quando o primeiro falha ao iniciar.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        // Ao vivo usa buffer maior e exige mais reserva antes de começar/retomar.
        int minBufMs = live ? 10_000 :  2_500;
        int maxBufMs = live ? 25_000 : 12_000;
        int bufMs    = live ?  5_000 :  1_000;
        int rebufMs  = live ?  5_000 :  1_500;
        DefaultLoadControl.Builder loadBuilder = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufMs, maxBufMs, bufMs, rebufMs);
        if (live) {
            // Em ao vivo, os limites de tempo de buffer pesam mais que os de tamanho.
            loadBuilder.setPrioritizeTimeOverSizeThresholds(true);
        }
        DefaultLoadControl lc = loadBuilder.build();

        // Pede o conteúdo sem compressão; no VOD fecha a conexão ao fim de cada requisição.
        Map<String, String> ipTvRequestHeaders = new HashMap<>();
        ipTvRequestHeaders.put("Accept-Encoding", "identity");
        if (!live) ipTvRequestHeaders.put("Connection", "close");

        // The client comes from NetworkOptimizer and depends on the URL. The live hard reconnect
        // builds a new player for its target URL, so a fallback source can get a different client.
        OkHttpClient streamClient = NetworkOptimizer
                .streamClient(this, initialUrl);
        // Only the live client is kept, so releasePlayerOnly can cancel its calls and evict its
        // connections before a rebuild.
        if (live) liveStreamClient = streamClient;
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(streamClient)
                .setUserAgent("Mozilla/5.0 (Linux; Android TV) PririDor/1.0")
                .setDefaultRequestProperties(ipTvRequestHeaders);

        // No ao vivo o extractor TS aceita keyframes não-IDR e detecta access units;
        // o vídeo sob demanda permanece no extractor padrão.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
        if (live) {
            extractors.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                    | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        }
        // Only live passes the extractor factory with the TS flags; on-demand uses the factory's
        // default extractors.
        DefaultMediaSourceFactory msf = live
                ? new DefaultMediaSourceFactory(httpFactory, extractors)
                : new DefaultMediaSourceFactory(httpFactory);

        // Callbacks só valem enquanto este player ainda for o atual da Activity.
        ExoPlayer sessionPlayer = new ExoPlayer.Builder(this, rf)
                .setMediaSourceFactory(msf)
                .setLoadControl(lc)
                .build();
        // Every later call in this method configures the new instance through the field, which now
        // equals sessionPlayer.
        player = sessionPlayer;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(live ? C.AUDIO_CONTENT_TYPE_MUSIC : C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true makes ExoPlayer handle audio focus itself, so another app taking focus can
        // pause or suppress playback. The watchdog does not count suppression as a stall.
        player.setAudioAttributes(audioAttributes, true);
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
        if (live) {
            // The frame metadata listener marks when a frame was last released for rendering and
            // its presentation time. These values feed only diagnostic snapshots; the stall checks
            // use the decoder counters instead.
            player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
                if (this.player != sessionPlayer) return;
                lastVideoFrameAtMs = SystemClock.elapsedRealtime();
                lastVideoPresentationUs = presentationTimeUs;
                sawVideoFrame = true;
            });

            // This analytics listener only writes diagnostics for live sessions. Every error
            // string passes through safeErrorInfo or safeFormat, and endpoints through
            // PlayerDiagnostics.safeEndpoint.
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    videoDecoderName = decoderName;
                    PlayerDiagnostics.log(PlayerActivity.this, "VIDEO_DECODER", "name=" + decoderName + " initMs=" + initializationDurationMs);
                }
                @Override public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    PlayerDiagnostics.log(PlayerActivity.this, "VIDEO_CODEC_ERROR", safeErrorInfo(videoCodecError) + " | " + diagnosticSnapshot());
                }
                @Override public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    PlayerDiagnostics.log(PlayerActivity.this, "DROPPED_FRAMES", "count=" + droppedFrames + " elapsedMs=" + elapsedMs + " | " + diagnosticSnapshot());
                }
                @Override public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    PlayerDiagnostics.log(PlayerActivity.this, "VIDEO_FORMAT", "mime=" + safeFormat(format.sampleMimeType) + " size=" + format.width + "x" + format.height + " fps=" + format.frameRate);
                }
                @Override public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    PlayerDiagnostics.log(PlayerActivity.this, "LOAD_COMPLETED", "src=" + streamLabel(urlIndex) + " type=" + mediaLoadData.dataType + " bytes=" + loadEventInfo.bytesLoaded + " durationMs=" + loadEventInfo.loadDurationMs + " | " + diagnosticSnapshot());
                }
                @Override public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                    if (PlayerActivity.this.player != sessionPlayer) return;
                    PlayerDiagnostics.log(PlayerActivity.this, "LOAD_ERROR", "src=" + streamLabel(urlIndex) + " type=" + mediaLoadData.dataType + " bytes=" + loadEventInfo.bytesLoaded + " durationMs=" + loadEventInfo.loadDurationMs + " canceled=" + wasCanceled + " cause=" + safeErrorInfo(error));
                }
            });
        }

        // The state listener drives the status text and the spinner, and it triggers recovery and
        // episode advance. Its timer writes share fields with checkPlaybackStall, so both keep the
        // earliest start of a buffering period.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (PlayerActivity.this.player != sessionPlayer) return;
                if (live) PlayerDiagnostics.log(PlayerActivity.this, "STATE", stateName(state) + " | " + diagnosticSnapshot());
                if (state == Player.STATE_BUFFERING) {
                    // A repeated BUFFERING report keeps the original start, so the timeout
                    // measures the whole buffering period rather than the last report.
                    if (bufferingSinceMs == 0L) bufferingSinceMs = SystemClock.elapsedRealtime();
                    readyNotPlayingSinceMs = 0L;
                    loading.setVisibility(View.VISIBLE);
                    // The label uses a 1-based number, so urlIndex 1 shows compatibility mode 2.
                    stateView.setText(urlIndex == 0 ? getString(R.string.player_loading)
                            : getString(R.string.player_compat_mode, urlIndex + 1));
                } else if (state == Player.STATE_READY) {
                    bufferingSinceMs = 0L;
                    readyNotPlayingSinceMs = 0L;
                    // READY starts a fresh position window. The next tick only records the
                    // position, so the time spent buffering does not count toward a position
                    // stall.
                    lastPositionMs = -1L;
                    long now = SystemClock.elapsedRealtime();
                    lastPositionChangeAtMs = now;
                    // READY reinicia as referências de posição e de quadro do vigia.
                    lastVideoFrameAtMs = now;
                    loading.setVisibility(live && startupPending ? View.VISIBLE : View.GONE);
                    stateView.setText(live
                            ? (startupPending ? R.string.player_preparing : R.string.live_caps)
                            : R.string.player_playing);
                    // The resume point is kept at least 5 s before the end when the duration is
                    // known. A resume of 120,000 ms on a 100,000 ms video seeks to 95,000. When
                    // the duration is 5 s or less, or unknown (0), the stored value is used as is.
                    if (!live && !resumeApplied && resumePositionMs > 0L) {
                        long duration = duration();
                        long safeResume = duration > 5_000L
                                ? Math.min(resumePositionMs, duration - 5_000L)
                                : resumePositionMs;
                        player.seekTo(Math.max(0L, safeResume));
                        resumeApplied = true;
                    }
                    updatePlayPauseIcon();
                    handler.removeCallbacks(hideControls);
                    handler.postDelayed(hideControls, CONTROLS_AUTO_HIDE_MS);
                } else if (state == Player.STATE_ENDED) {
                    // A live source reaching ENDED is treated like an error. If recovery is
                    // refused, the final error screen is shown, and the on-demand end handling
                    // below is skipped.
                    if (live) {
                        // Fonte ao vivo não deveria terminar: trata como falha e tenta reconectar.
                        PlayerDiagnostics.log(PlayerActivity.this, "LIVE_SOURCE_ENDED", diagnosticSnapshot());
                        if (!recoverPlayback("SOURCE_ENDED")) showPlaybackError();
                        return;
                    }
                    bufferingSinceMs = 0L;
                    readyNotPlayingSinceMs = 0L;
                    loading.setVisibility(View.GONE);
                    hideNextEpisodeCard();
                    persistContinueProgress(true);
                    // Auto-advance needs a later non-blank episode, a card that was not cancelled
                    // for this episode, and the "auto_next_episode" preference (on by default).
                    // The switch is posted 550 ms later so the end message shows briefly.
                    if (hasNextEpisode() && episodeIndex != nextPromptDismissedEpisodeIndex && Prefs.b(PlayerActivity.this, "auto_next_episode", true)) {
                        stateView.setText(R.string.player_next_episode);
                        handler.postDelayed(() -> switchEpisode(1), 550L);
                    } else {
                        stateView.setText(R.string.player_end);
                        showControls(false);
                    }
                }
            }

            // Each error first hides the next-episode card and shows the spinner. If
            // recoverPlayback returns false, showPlaybackError replaces the spinner with the error
            // text.
            @Override public void onPlayerError(PlaybackException error) {
                if (PlayerActivity.this.player != sessionPlayer) return;
                hideNextEpisodeCard();
                if (live) PlayerDiagnostics.log(PlayerActivity.this, "PLAYER_ERROR", "code=" + error.errorCode + " name=" + error.getErrorCodeName() + " cause=" + safeErrorInfo(error.getCause()) + " | " + diagnosticSnapshot());
                loading.setVisibility(View.VISIBLE);
                if (!recoverPlayback("PLAYER_ERROR:" + error.getErrorCodeName())) showPlaybackError();
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (PlayerActivity.this.player != sessionPlayer) return;
                if (live) {
                    // The first time a live source actually plays, startup ends. STARTUP_PLAY logs
                    // the buffered amount and the wait since the source was opened, and
                    // playbackStartedAtMs starts the no-first-frame timer.
                    if (isPlaying && startupPending) {
                        startupPending = false;
                        playbackStartedAtMs = SystemClock.elapsedRealtime();
                        PlayerDiagnostics.log(PlayerActivity.this, "STARTUP_PLAY",
                                "bufferedMs=" + Math.max(0L, player.getTotalBufferedDuration())
                                        + " waitMs=" + (playbackStartedAtMs - sourceOpenedAtMs)
                                        + " | " + diagnosticSnapshot());
                        loading.setVisibility(View.GONE);
                        stateView.setText(R.string.live_caps);
                    }
                    PlayerDiagnostics.log(PlayerActivity.this, "IS_PLAYING", isPlaying + " | " + diagnosticSnapshot());
                }
                updatePlayPauseIcon();
                // The playing/paused label on demand changes only in READY, so buffering and end
                // messages are not overwritten.
                if (!live && player != null && player.getPlaybackState() == Player.STATE_READY) {
                    stateView.setText(isPlaying ? R.string.player_playing : R.string.player_paused);
                }
            }

            // This marks that a frame reached the screen. refreshRenderedFrameCount then keeps
            // lastRenderedFrameAtMs current from the decoder counters on each tick.
            @Override public void onRenderedFirstFrame() {
                if (PlayerActivity.this.player != sessionPlayer) return;
                long now = SystemClock.elapsedRealtime();
                sawRenderedFrame = true;
                lastRenderedFrameAtMs = now;
                if (live) PlayerDiagnostics.log(PlayerActivity.this, "FIRST_FRAME", diagnosticSnapshot());
            }

            // The stored size feeds the aspect ratio of the picture-in-picture window and the
            // diagnostic text. resetStallTimers clears it for each live source.
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                if (PlayerActivity.this.player != sessionPlayer) return;
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                if (live) PlayerDiagnostics.log(PlayerActivity.this, "VIDEO_SIZE", videoWidth + "x" + videoHeight + " | " + diagnosticSnapshot());
            }
        });
        // The build log records the endpoint, the DNS mode NetworkOptimizer reports for it, and
        // the four buffer values in the order they were passed.
        if (live) PlayerDiagnostics.log(this, "PLAYER_BUILT", "route=" + PlayerDiagnostics.safeEndpoint(initialUrl)
                + " dns=" + NetworkOptimizer.effectiveModeForUrl(this, initialUrl)
                + " buffer=" + minBufMs + "/" + maxBufMs + "/" + bufMs + "/" + rebufMs + ",time-first");
    }

    // ── Controles: botões, SeekBar, foco ─────────────────────────────────────
    private void configureControls() {
        // The buttons are wired even when hidden. Live hides the episode and seek buttons, and
        // switchEpisode and seekBy check their own conditions.
        prevEpisodeButton.setOnClickListener(v -> switchEpisode(-1));
        nextEpisodeButton.setOnClickListener(v -> switchEpisode(1));
        nextSeasonButton.setOnClickListener(v -> switchToNextSeason());
        nextEpisodeCardButton.setOnClickListener(v -> switchEpisode(1));
        // Cancelling only remembers the current episode and hides the card. It neither changes the
        // position nor stops playback, and the match on episodeIndex keeps the card hidden for the
        // rest of that episode.
        nextEpisodeCardCancel.setOnClickListener(v -> {
            nextPromptDismissedEpisodeIndex = episodeIndex;
            hideNextEpisodeCard();
        });
        rewindButton.setOnClickListener(v -> seekBy(-10_000L));
        forwardButton.setOnClickListener(v -> seekBy(10_000L));
        playPauseButton.setOnClickListener(v -> {
            togglePlayback();
            showControls(true);
        });
        updatePlayPauseIcon();

        // Live hides the seek bar, the time labels and the episode, rewind and forward buttons,
        // leaving only play/pause and the title area.
        if (live) {
            seekBar.setVisibility(View.GONE); currentView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE); prevEpisodeButton.setVisibility(View.GONE);
            rewindButton.setVisibility(View.GONE); forwardButton.setVisibility(View.GONE);
            nextEpisodeButton.setVisibility(View.GONE); nextSeasonButton.setVisibility(View.GONE);
            hintView.setText(R.string.player_live_hint);
        } else {
            setupSeekBar();
            boolean episodic = hasEpisodeNavigation();
            prevEpisodeButton.setVisibility(episodic ? View.VISIBLE : View.GONE);
            nextEpisodeButton.setVisibility(episodic ? View.VISIBLE : View.GONE);
            // The next-season button is shown only when findNextSeasonFirstEpisode finds a target,
            // and updateEpisodeButtons re-checks it after each switch.
            nextSeasonButton.setVisibility(episodic && findNextSeasonFirstEpisode() >= 0 ? View.VISIBLE : View.GONE);
            updateEpisodeButtons();
        }
    }

    // Foco na barra entra no modo de busca; arrastar pelo toque escolhe o ponto
    // e soltar aplica o seek.
    private void setupSeekBar() {
        // Focus alone enters seek mode and takes the current position as the starting target, so
        // the D-pad handler can step from it.
        seekBar.setOnFocusChangeListener((v, hasFocus) -> {
            seekMode = hasFocus;
            if (hasFocus && player != null) {
                pendingSeekMs = Math.max(0L, player.getCurrentPosition());
                hintView.setText(R.string.player_bar_hint);
                showControls(true);
            } else if (!live) {
                hintView.setText(R.string.player_seek_hint);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes update the target. With a 3,600,000 ms duration, progress 2,500
            // gives 3,600,000 * 2,500 / 10,000 = 900,000 ms. An unknown duration leaves the target
            // unchanged.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long duration = duration();
                    if (duration <= 0L) return;
                    pendingSeekMs = duration * progress / SEEK_MAX;
                    currentView.setText(formatTime(pendingSeekMs));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {
                seekMode = true;
                pendingSeekMs = player == null ? 0L : player.getCurrentPosition();
                showControls(true);
            }
            // The seek is applied only when the touch is released. Clearing focus then ends seek
            // mode, so the ticker moves the thumb again.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null) player.seekTo(pendingSeekMs);
                seekMode = false;
                bar.clearFocus();
            }
        });
    }

    // ── Reprodução ───────────────────────────────────────────────────────────
    private void playCandidate(int index, boolean showCompatState) {
        // Opening without a start position means the READY handler can still apply a pending
        // resume.
        playCandidate(index, showCompatState, 0L);
    }

    /**
     * The player must exist and the index must be inside urls, or nothing happens. The call then
     * resets the watchdog for the new source, sets startupPending to the live flag, and in live
     * mode clears any earlier final error.
     */
    private void playCandidate(int index, boolean showCompatState, long startPositionMs) {
        if (player == null || index < 0 || index >= urls.size()) return;
        urlIndex = index;
        resetStallTimers();
        // Ao vivo, cada abertura recomeça em estado de preparo e limpa o erro final anterior.
        if (startupPending = live) terminalPlaybackError = false;

        String url = urls.get(index);
        if (live) PlayerDiagnostics.log(this, "OPEN_SOURCE", "src=" + streamLabel(index)
                + " endpoint=" + PlayerDiagnostics.safeEndpoint(url)
                + " compatibility=" + showCompatState
                + " positionMs=" + startPositionMs);
        stateView.setText(showCompatState ? getString(R.string.player_compat_form) : getString(R.string.player_preparing));
        loading.setVisibility(View.VISIBLE);

        MediaItem item = buildMediaItem(url);
        // The old item is stopped and cleared before the new one is set, so no buffered data or
        // error state from the previous source carries over.
        player.stop();
        player.clearMediaItems();
        // When reopening on demand with a position, the item starts there directly, and
        // resumeApplied is set so the READY handler does not seek a second time. Live always
        // starts at the default position.
        if (!live && startPositionMs > 0L) {
            player.setMediaItem(item, startPositionMs);
            resumeApplied = true;
        } else {
            player.setMediaItem(item);
        }
        player.prepare();
        player.play();
        // The picture-in-picture parameters are refreshed because auto-enter depends on
        // playWhenReady, which this method has just turned on.
        updateAutomaticMiniPlayer();
    }

    // Define o MIME pela extensão para o Exo usar o MediaSource de HLS ou DASH.
    // Ao vivo olha só o fim do caminho; no VOD basta a extensão aparecer na URL.
    private MediaItem buildMediaItem(String url) {
        // For a URL whose path is /play and whose query contains .m3u8, live sets no MIME type
        // because only the path is checked, while on-demand sets HLS because the whole URL is
        // searched. Without a MIME type, the default factory decides the source type.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
        String path = Uri.parse(url).getPath();
        String lower = live
                ? (path == null ? "" : path.toLowerCase(java.util.Locale.ROOT))
                : url.toLowerCase(java.util.Locale.ROOT);
        if (live ? lower.endsWith(".m3u8") : lower.contains(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (live ? lower.endsWith(".mpd") : lower.contains(".mpd")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        return builder.build();
    }

    // Move para o início a primeira URL no formato preferido: TS no ao vivo;
    // no VOD, HLS quando salvo nas preferências e TS nos demais casos.
    private void preferSavedFormat() {
        // Only the first URL whose path ends in the wanted extension moves to the front; the
        // others keep their order. On demand with no "hls" preference, [x.m3u8, y.ts, z.ts]
        // becomes [y.ts, x.m3u8, z.ts]. When nothing matches, the list is left unchanged.
        String preferred;
        if (live) {
            for (int i = 0; i < urls.size(); i++) {
                String path = Uri.parse(urls.get(i)).getPath();
                if (path != null && path.toLowerCase(java.util.Locale.ROOT).endsWith(".ts")) {
                    if (i > 0) urls.add(0, urls.remove(i));
                    return;
                }
            }
            return;
        } else {
            preferred = "hls".equals(Prefs.s(this, "stream_format")) ? ".m3u8" : ".ts";
        }
        for (int i = 0; i < urls.size(); i++) {
            String path = Uri.parse(urls.get(i)).getPath();
            if (path == null || !path.toLowerCase(java.util.Locale.ROOT).endsWith(preferred)) continue;
            if (i > 0) urls.add(0, urls.remove(i));
            return;
        }
    }

    /**
     * Every timer baseline is set to now, and every frame flag is cleared, so a new source starts
     * with full timeouts. Live also forgets the old video size and decoder name.
     */
    private void resetStallTimers() {
        long now = SystemClock.elapsedRealtime();
        bufferingSinceMs       = 0L;
        readyNotPlayingSinceMs = 0L;
        lastPositionMs         = -1L;
        lastPositionChangeAtMs = now;
        stablePlaybackSinceMs  = 0L;
        sawVideoFrame          = false;
        lastVideoFrameAtMs     = now;
        lastVideoPresentationUs = C.TIME_UNSET;
        sawRenderedFrame       = false;
        lastRenderedFrameAtMs  = now;
        lastRenderedFrameCount = -1;
        lastDiagnosticSnapshotAtMs = 0L;
        sourceOpenedAtMs = now;
        playbackStartedAtMs = 0L;
        if (live) {
            videoWidth = 0;
            videoHeight = 0;
            videoDecoderName = "";
        }
    }

    // Vigia local de travamentos, chamado a cada tick: dispara a recuperação quando
    // buffer, quadro ou posição ficam parados além do limite.
    private void checkPlaybackStall() {
        // The watchdog stops while a recovery is underway and, in live mode, while the activity is
        // in the background or after a final error.
        if (player == null || recoveryInProgress || (live && (backgrounded || terminalPlaybackError))) return;
        int state = player.getPlaybackState();
        long now = SystemClock.elapsedRealtime();
        if (live) {
            // The decoder counters are sampled before any check, so the frame-based checks below
            // use this tick's value.
            refreshRenderedFrameCount(now);
            // A LIVE_SNAPSHOT line is logged at most once every 5 s while live checks run, even
            // when nothing is wrong.
            if (now - lastDiagnosticSnapshotAtMs >= 5_000L) {
                lastDiagnosticSnapshotAtMs = now;
                PlayerDiagnostics.log(this, "LIVE_SNAPSHOT", diagnosticSnapshot());
            }
            if (state == Player.STATE_ENDED) {
                PlayerDiagnostics.log(this, "STALL_SOURCE_ENDED", diagnosticSnapshot());
                if (!recoverPlayback("SOURCE_ENDED")) showPlaybackError();
                return;
            }
            // When playWhenReady is off, the user or the lifecycle paused the stream, so no timer
            // advances.
            if (!player.getPlayWhenReady()) return;

            if (state == Player.STATE_BUFFERING) {
                stablePlaybackSinceMs = 0L;
                readyNotPlayingSinceMs = 0L;
                if (bufferingSinceMs == 0L) bufferingSinceMs = now;
                // Before any frame has rendered, buffering may last 15 s; after the first frame it
                // may last only 6 s.
                long timeout = sawRenderedFrame ? LIVE_STALL_TIMEOUT_MS : LIVE_STARTUP_TIMEOUT_MS;
                if (now - bufferingSinceMs >= timeout) {
                    PlayerDiagnostics.log(this, "STALL_BUFFERING", diagnosticSnapshot());
                    if (!recoverPlayback(sawRenderedFrame ? "BUFFERING_TIMEOUT" : "STARTUP_BUFFERING_TIMEOUT")) showPlaybackError();
                }
                return;
            }
            bufferingSinceMs = 0L;

            if (state == Player.STATE_READY && !player.isPlaying()) {
                stablePlaybackSinceMs = 0L;
                // A suppressed player, for example after losing audio focus, is ready but
                // deliberately silent, so its timer is cleared instead of counted.
                if (player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    readyNotPlayingSinceMs = 0L;
                    return;
                }

                if (readyNotPlayingSinceMs == 0L) readyNotPlayingSinceMs = now;
                long readyNotPlayingTimeout = sawRenderedFrame
                        ? LIVE_FRAME_STALL_TIMEOUT_MS
                        : LIVE_FIRST_FRAME_TIMEOUT_MS;
                if (now - readyNotPlayingSinceMs >= readyNotPlayingTimeout) {
                    PlayerDiagnostics.log(this, "STALL_READY_NOT_PLAYING", diagnosticSnapshot());
                    if (!recoverPlayback("READY_NOT_PLAYING")) showPlaybackError();
                }
                return;
            }
            readyNotPlayingSinceMs = 0L;

            if (state == Player.STATE_READY && player.isPlaying()) {
                // If a video track is selected but nothing has rendered 12 s after playback
                // started, the stream is recovered. Audio-only streams skip this check and the
                // frozen-frame check because hasSelectedVideo is false.
                if (hasSelectedVideo() && !sawRenderedFrame
                        && now - playbackStartedAtMs >= LIVE_FIRST_FRAME_TIMEOUT_MS) {
                    PlayerDiagnostics.log(this, "STALL_NO_FIRST_FRAME", diagnosticSnapshot());
                    if (!recoverPlayback("NO_VIDEO_FIRST_FRAME")) showPlaybackError();
                    return;
                }
                long position = player.getCurrentPosition();
                // A position that moved less than 250 ms since the last sample counts as stuck.
                // With a last sample of 10,000, a position of 10,200 keeps the old timestamp,
                // while 10,300 becomes the new sample. A position that went backwards also becomes
                // the new sample.
                if (lastPositionMs >= 0 && position <= lastPositionMs + 250L && position >= lastPositionMs) {
                    if (now - lastPositionChangeAtMs >= LIVE_STALL_TIMEOUT_MS) {
                        PlayerDiagnostics.log(this, "STALL_POSITION", diagnosticSnapshot());
                        if (!recoverPlayback("POSITION_NOT_ADVANCING")) showPlaybackError();
                        return;
                    }
                } else {
                    lastPositionMs = position;
                    lastPositionChangeAtMs = now;
                }

                // Position can keep advancing while the picture is frozen, so this check uses the
                // rendered-frame counter separately.
                if (hasSelectedVideo() && sawRenderedFrame
                        && now - lastRenderedFrameAtMs >= LIVE_FRAME_STALL_TIMEOUT_MS) {
                    PlayerDiagnostics.log(this, "STALL_VIDEO_FRAME", diagnosticSnapshot());
                    if (!recoverPlayback("VIDEO_FRAME_FREEZE")) showPlaybackError();
                    return;
                }

                // The 60 s counter reset is logged only when it actually clears a non-zero
                // counter.
                if (stablePlaybackSinceMs == 0L) stablePlaybackSinceMs = now;
                if (now - stablePlaybackSinceMs >= LIVE_STABLE_PLAYBACK_MS) {
                    if (sameSourceRetries != 0 || liveTotalRecoveryAttempts != 0) {
                        PlayerDiagnostics.log(this, "RECOVERY_COUNTER_RESET", diagnosticSnapshot());
                    }
                    sameSourceRetries = 0;
                    liveTotalRecoveryAttempts = 0;
                }
            }
            return;
        }

        // On demand, the watchdog checks only long buffering and a stuck position, each with a 12
        // s limit.
        if (!player.getPlayWhenReady()) return;
        if (state == Player.STATE_BUFFERING) {
            stablePlaybackSinceMs = 0L;
            if (bufferingSinceMs == 0L) bufferingSinceMs = now;
            if (now - bufferingSinceMs >= STALL_TIMEOUT_MS && !recoverPlayback("VOD_BUFFERING")) showPlaybackError();
            return;
        }
        if (state == Player.STATE_READY && player.isPlaying()) {
            long position = player.getCurrentPosition();
            if (lastPositionMs >= 0 && position <= lastPositionMs + 250L && position >= lastPositionMs) {
                if (now - lastPositionChangeAtMs >= STALL_TIMEOUT_MS) {
                    if (!recoverPlayback("VOD_POSITION")) showPlaybackError();
                    return;
                }
            } else {
                lastPositionMs = position;
                lastPositionChangeAtMs = now;
            }

            if (stablePlaybackSinceMs == 0L) stablePlaybackSinceMs = now;
            // After 30 s of READY and playing on demand, the same-source retries are reset. Unlike
            // live, there is no total cap to reset here.
            if (now - stablePlaybackSinceMs >= 30_000L) {
                sameSourceRetries = 0;
            }
        }
    }

    // Tenta primeiro o mesmo endereço e só depois passa ao próximo candidato.
    // Ao vivo recria o player inteiro; no VOD reabre mantendo a posição.
    private boolean recoverPlayback() {
        // This overload only supplies a default reason for the logs.
        return recoverPlayback("UNKNOWN");
    }

    /**
     * Returns true when a recovery was started, or when one is already running; the callers show
     * the final error only on false. When there is no player, or the activity is destroyed or
     * finishing, it returns the current value of recoveryInProgress.
     */
    private boolean recoverPlayback(String reason) {
        if (player == null || destroyed || isFinishing() || recoveryInProgress) return recoveryInProgress;
        if (live) {
            // The total cap is checked before the per-source counter, so even on the last source
            // the fifth recovery is refused.
            if (liveTotalRecoveryAttempts >= LIVE_MAX_TOTAL_RECOVERIES) {
                PlayerDiagnostics.log(this, "RECOVERY_EXHAUSTED", reason + " | " + diagnosticSnapshot());
                return false;
            }
            int sameSourceLimit = urlIndex + 1 < urls.size()
                    ? LIVE_PRIMARY_HARD_RETRIES
                    : LIVE_LAST_SOURCE_HARD_RETRIES;
            if (sameSourceRetries < sameSourceLimit) {
                sameSourceRetries++;
                liveTotalRecoveryAttempts++;
                hardReconnectLive(urlIndex, reason + ":SAME_SOURCE_" + sameSourceRetries + ":TOTAL_" + liveTotalRecoveryAttempts);
                return true;
            }
            if (urlIndex + 1 < urls.size()) {
                int currentIndex = urlIndex;
                sameSourceRetries = 0;
                liveTotalRecoveryAttempts++;
                hardReconnectLive(currentIndex + 1, reason + ":FALLBACK_" + streamLabel(currentIndex)
                        + "_TO_" + streamLabel(currentIndex + 1) + ":TOTAL_" + liveTotalRecoveryAttempts);
                return true;
            }
            PlayerDiagnostics.log(this, "RECOVERY_EXHAUSTED", reason + " | " + diagnosticSnapshot());
            return false;
        } else {
            // The reopen position is the larger of the current position and a resume that has not
            // been applied yet. This way a failure before the first READY still opens at the saved
            // point.
            long position = Math.max(player.getCurrentPosition(), resumeApplied ? 0L : resumePositionMs);
            if (sameSourceRetries < SAME_SOURCE_RETRIES) {
                sameSourceRetries++;
                playCandidate(urlIndex, true, position);
                return true;
            }

            // Moving to the next candidate resets the same-source counter, so the new source gets
            // its own two retries. On the last candidate with retries used up, the method falls
            // through to false.
            if (urlIndex + 1 < urls.size()) {
                sameSourceRetries = 0;
                playCandidate(urlIndex + 1, true, position);
                return true;
            }
        }
        return false;
    }

    // Reconexão completa ao vivo: libera o player e o cliente HTTP atuais e, após
    // uma pequena espera, cria um player novo para o endereço escolhido.
    private void hardReconnectLive(int targetIndex, String reason) {
        // Only live mode calls this, and only with an index inside urls. The flag is set right
        // away, so both recoverPlayback and the watchdog stand down until the delayed rebuild
        // runs.
        if (!live || targetIndex < 0 || targetIndex >= urls.size() || recoveryInProgress) return;
        recoveryInProgress = true;

        String targetUrl = urls.get(targetIndex);
        PlayerDiagnostics.log(this, "HARD_RECONNECT_START", "reason=" + reason
                + " target=" + streamLabel(targetIndex)
                + " endpoint=" + PlayerDiagnostics.safeEndpoint(targetUrl)
                + " | " + diagnosticSnapshot());
        loading.setVisibility(View.VISIBLE);
        stateView.setText(R.string.player_loading);

        // The player and client are released first, and the timers are reset before the delay.
        // While player is null the ticker skips both its progress and its stall checks.
        releasePlayerOnly();
        resetStallTimers();

        // If the activity is destroyed or finishing when the delay ends, the rebuild is skipped.
        // onDestroy also removes all pending callbacks.
        handler.postDelayed(() -> {
            if (destroyed || isFinishing()) {
                recoveryInProgress = false;
                return;
            }
            try {
                // The flag is cleared only after a new player exists, so the watchdog resumes
                // against that player and not during the gap.
                buildPlayer(targetUrl);
                recoveryInProgress = false;
                playCandidate(targetIndex, true, 0L);
                PlayerDiagnostics.log(this, "HARD_RECONNECT_OPEN", "target=" + streamLabel(targetIndex)
                        + " endpoint=" + PlayerDiagnostics.safeEndpoint(targetUrl));
            } catch (Exception e) {
                recoveryInProgress = false;
                PlayerDiagnostics.log(this, "HARD_RECONNECT_EXCEPTION", safeErrorInfo(e));
                releasePlayerOnly();
                showPlaybackError();
            }
        }, LIVE_HARD_RECONNECT_DELAY_MS);
    }

    /**
     * The fields are cleared before stop and release. Any callback the old player fires during
     * teardown then sees player != sessionPlayer and returns. Errors from stop and release are
     * ignored so that teardown finishes.
     */
    private void releasePlayerOnly() {
        ExoPlayer currentPlayer = player;
        OkHttpClient currentClient = liveStreamClient;
        player = null;
        liveStreamClient = null;
        if (playerView != null) playerView.setPlayer(null);
        if (currentPlayer != null) {
            try { currentPlayer.stop(); } catch (Exception ignored) {}
            try { currentPlayer.release(); } catch (Exception ignored) {}
        }
        if (currentClient != null) {
            // Cancelling calls and evicting pooled connections makes the rebuilt player open new
            // connections instead of reusing ones from the stalled session.
            currentClient.dispatcher().cancelAll();
            currentClient.connectionPool().evictAll();
        }
    }

    /**
     * This label is only for logs and fallback tags. It checks only the path's extension, so an
     * index out of range gives "?" and a path with no known extension gives "AUTO".
     */
    private String streamLabel(int index) {
        if (index < 0 || index >= urls.size()) return "?";
        String path = Uri.parse(urls.get(index)).getPath();
        String lower = path == null ? "" : path.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".m3u8")) return "HLS";
        if (lower.endsWith(".ts")) return "TS";
        if (lower.endsWith(".mpd")) return "DASH";
        return "AUTO";
    }

    /**
     * The rendered count is compared with the last sample. A first sample above 0, or any
     * increase, counts as a fresh frame. A drop means the counters restarted, so the first-frame
     * state starts again, as if playback had just begun.
     */
    private void refreshRenderedFrameCount(long now) {
        if (!live || player == null) return;
        DecoderCounters counters = player.getVideoDecoderCounters();
        if (counters == null) return;
        counters.ensureUpdated();
        int rendered = counters.renderedOutputBufferCount;
        if (lastRenderedFrameCount < 0) {
            lastRenderedFrameCount = rendered;
            if (rendered > 0) {
                sawRenderedFrame = true;
                lastRenderedFrameAtMs = now;
            }
        } else if (rendered > lastRenderedFrameCount) {
            lastRenderedFrameCount = rendered;
            sawRenderedFrame = true;
            lastRenderedFrameAtMs = now;
        } else if (rendered < lastRenderedFrameCount) {
            lastRenderedFrameCount = rendered;
            sawRenderedFrame = false;
            lastRenderedFrameAtMs = now;
            playbackStartedAtMs = now;
        }
    }

    /**
     * A video track counts as present if either a video format is known or the current tracks have
     * video selected.
     */
    private boolean hasSelectedVideo() {
        if (player == null) return false;
        return player.getVideoFormat() != null || player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO);
    }

    /**
     * Each player read is wrapped so that building a log line cannot throw. Values that cannot be
     * read stay at 0, or -1 for the decoder counters.
     */
    private String diagnosticSnapshot() {
        if (player == null) return "player=null";
        long buffered = 0L;
        long position = 0L;
        long bufferedPosition = 0L;
        try { buffered = Math.max(0L, player.getTotalBufferedDuration()); } catch (Exception ignored) {}
        try { position = Math.max(0L, player.getCurrentPosition()); } catch (Exception ignored) {}
        try { bufferedPosition = player.getBufferedPosition(); } catch (Exception ignored) {}

        int rendered = -1;
        int dropped = -1;
        int skipped = -1;
        int queued = -1;
        try {
            DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null) {
                counters.ensureUpdated();
                rendered = counters.renderedOutputBufferCount;
                dropped = counters.droppedBufferCount;
                skipped = counters.skippedOutputBufferCount;
                queued = counters.queuedInputBufferCount;
            }
        } catch (Exception ignored) {}

        int suppression = Player.PLAYBACK_SUPPRESSION_REASON_NONE;
        try { suppression = player.getPlaybackSuppressionReason(); } catch (Exception ignored) {}
        long now = SystemClock.elapsedRealtime();
        return "src=" + streamLabel(urlIndex)
                + " state=" + stateName(player.getPlaybackState())
                + " playing=" + player.isPlaying()
                + " pwr=" + player.getPlayWhenReady()
                + " posMs=" + position
                + " bufferedPosMs=" + bufferedPosition
                + " bufferedMs=" + buffered
                + " video=" + videoWidth + "x" + videoHeight
                + " decoder=" + (videoDecoderName.isEmpty() ? "?" : videoDecoderName)
                + " rendered=" + rendered
                + " dropped=" + dropped
                + " skipped=" + skipped
                + " queued=" + queued
                + " renderAgeMs=" + (sawRenderedFrame ? Math.max(0L, now - lastRenderedFrameAtMs) : -1L)
                + " metadataAgeMs=" + (sawVideoFrame ? Math.max(0L, now - lastVideoFrameAtMs) : -1L)
                + " framePtsUs=" + lastVideoPresentationUs
                + " prebuffer=" + startupPending
                + " suppression=" + suppression
                + " retry=" + sameSourceRetries
                + " totalRecovery=" + liveTotalRecoveryAttempts
                + " recovering=" + recoveryInProgress;
    }

    /**
     * Any value that is not one of the four known states is shown as its number.
     */
    private String stateName(int state) {
        if (state == Player.STATE_IDLE) return "IDLE";
        if (state == Player.STATE_BUFFERING) return "BUFFERING";
        if (state == Player.STATE_READY) return "READY";
        if (state == Player.STATE_ENDED) return "ENDED";
        return String.valueOf(state);
    }

    /**
     * Line breaks are turned into spaces and the text is cut to 280 characters, so one value stays
     * on one log line.
     */
    private String safeLog(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 280 ? clean.substring(0, 280) : clean;
    }

    /**
     * Every character outside letters, digits, dot, underscore, slash and hyphen becomes an
     * underscore, and the result is cut to 80 characters. "video/avc" passes unchanged, "a b"
     * becomes "a_b", and null or empty gives "?".
     */
    private String safeFormat(String value) {
        if (value == null || value.isEmpty()) return "?";
        String clean = value.replaceAll("[^a-zA-Z0-9._/-]", "_");
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    // Registra classe e detalhes operacionais das causas aninhadas, mas nunca o URL nem
    // o conteúdo da mensagem do servidor. Assim o log cresce pouco e não vaza credenciais.
    private String safeErrorInfo(Throwable error) {
        // The chain is followed at most four levels deep, with each class name joined by '>'. An
        // HTTP error wrapped in a playback error might read
        // "ExoPlaybackException>InvalidResponseCodeException(http=404)".
        if (error == null) return "none";
        StringBuilder info = new StringBuilder();
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 4; depth++, cause = cause.getCause()) {
            if (info.length() > 0) info.append('>');
            info.append(cause.getClass().getSimpleName());
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                info.append("(http=").append(((HttpDataSource.InvalidResponseCodeException) cause).responseCode).append(')');
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                info.append("(type=").append(((HttpDataSource.HttpDataSourceException) cause).type).append(')');
            } else if (cause instanceof MediaCodec.CodecException) {
                info.append("(codec=").append(safeFormat(((MediaCodec.CodecException) cause).getDiagnosticInfo())).append(')');
            }
        }
        return info.toString();
    }

    /**
     * In live mode this is final: startupPending is cleared and terminalPlaybackError stops the
     * watchdog until a new source opens. The player is stopped and the controls stay visible with
     * no auto-hide.
     */
    private void showPlaybackError() {
        if (live) PlayerDiagnostics.log(this, "PLAYBACK_ERROR_FINAL", diagnosticSnapshot());
        if (live) {
            startupPending = false;
            terminalPlaybackError = true;
        }
        if (player != null) player.stop();
        loading.setVisibility(View.GONE);
        stateView.setText(R.string.player_open_error);
        hintView.setText(R.string.player_try_other);
        showControls(false);
    }

    /**
     * Episode navigation needs an index, a non-empty URL list and a title list of the same size,
     * because switchToEpisode reads the title by the same index.
     */
    private boolean hasEpisodeNavigation() {
        return episodeIndex >= 0 && !episodeUrls.isEmpty() && episodeUrls.size() == episodeTitles.size();
    }

    /**
     * Steps by delta and skips blank URLs. From index 1 with URLs [a, b, "", d] and delta +1,
     * index 2 is skipped and 3 is returned. -1 means there is none in that direction.
     */
    private int neighborEpisodeIndex(int delta) {
        if (!hasEpisodeNavigation()) return -1;
        int next = episodeIndex + delta;
        while (next >= 0 && next < episodeUrls.size()) {
            String url = episodeUrls.get(next);
            if (url != null && !url.trim().isEmpty()) return next;
            next += delta;
        }
        return -1;
    }

    private boolean hasNextEpisode() {
        return neighborEpisodeIndex(1) >= 0;
    }

    private boolean hasPreviousEpisode() {
        return neighborEpisodeIndex(-1) >= 0;
    }

    /**
     * Episode buttons that have no target are disabled and dimmed to 35% opacity instead of
     * hidden, while the next-season button is hidden.
     */
    private void updateEpisodeButtons() {
        if (!hasEpisodeNavigation()) return;
        prevEpisodeButton.setEnabled(hasPreviousEpisode());
        prevEpisodeButton.setAlpha(hasPreviousEpisode() ? 1f : 0.35f);
        nextEpisodeButton.setEnabled(hasNextEpisode());
        nextEpisodeButton.setAlpha(hasNextEpisode() ? 1f : 0.35f);
        int seasonStart = findNextSeasonFirstEpisode();
        nextSeasonButton.setVisibility(seasonStart >= 0 ? View.VISIBLE : View.GONE);
        nextSeasonButton.setEnabled(seasonStart >= 0);
    }

    // Encontra a menor temporada maior que a atual e usa o episódio de menor
    // número dentro dela, mesmo quando o provedor salta números.
    private int findNextSeasonFirstEpisode() {
        // With seasons [1,1,2,3,2], numbers [1,2,5,1,3] and the current index 0 in season 1, the
        // candidates are index 2 (s2 e5), index 3 (s3 e1) and index 4 (s2 e3). The lowest season
        // comes first, then the lowest number, so the result is 4. A current season of 0 or less,
        // or a season list of the wrong size, gives -1.
        if (!hasEpisodeNavigation() || episodeSeasons.size() != episodeUrls.size()) return -1;
        int currentSeason = episodeIndex < episodeSeasons.size() && episodeSeasons.get(episodeIndex) != null
                ? episodeSeasons.get(episodeIndex) : 0;
        if (currentSeason <= 0) return -1;

        int bestSeason = Integer.MAX_VALUE;
        int bestNumber = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < episodeUrls.size(); i++) {
            Integer season = episodeSeasons.get(i);
            String url = episodeUrls.get(i);
            if (season == null || season <= currentSeason || url == null || url.trim().isEmpty()) continue;
            Integer episodeNumber = i < episodeNumbers.size() ? episodeNumbers.get(i) : null;
            // A missing episode number falls back to the list index, and a negative one is treated
            // as 0.
            int number = episodeNumber != null ? Math.max(0, episodeNumber) : i;
            if (season < bestSeason || (season == bestSeason && number < bestNumber)) {
                bestSeason = season;
                bestNumber = number;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    private void switchToNextSeason() {
        int target = findNextSeasonFirstEpisode();
        if (target >= 0) switchToEpisode(target);
    }

    private void switchEpisode(int delta) {
        if (!hasEpisodeNavigation()) return;
        int target = neighborEpisodeIndex(delta);
        if (target < 0) return;
        switchToEpisode(target);
    }

    /**
     * Progress is saved before episodeIndex changes, so it is recorded for the episode being left.
     * Then the candidate list is replaced with the one target URL, and that URL is opened from the
     * start.
     */
    private void switchToEpisode(int targetIndex) {
        if (!hasEpisodeNavigation() || targetIndex < 0 || targetIndex >= episodeUrls.size()) return;
        String target = episodeUrls.get(targetIndex);
        if (target == null || target.trim().isEmpty()) return;
        hideNextEpisodeCard();
        persistContinueProgress(true);
        episodeIndex = targetIndex;
        nextPromptDismissedEpisodeIndex = -1;
        syncContinueMetadataForEpisode();
        titleView.setText(episodeTitles.get(targetIndex));
        urls.clear();
        urls.add(target.trim());
        urlIndex = 0;
        sameSourceRetries = 0;
        resumePositionMs = 0L;
        // The new episode always starts at 0. Setting resumeApplied stops the READY handler from
        // seeking to any old resume point.
        resumeApplied = true;
        seekMode = false;
        seekBar.clearFocus();
        if (!playlistSignature.isEmpty() && !continueContentId.isEmpty()) {
            // The continue entry points at the new episode at position 0 right away, so it is
            // correct even if the user leaves before 15 s.
            ContinueWatchingStore.saveNextEpisode(this, buildContinueRecord(targetIndex, 0L, 0L));
        }
        updateEpisodeButtons();
        playCandidate(0, false);
        showControls(true);
    }

    // Gestos só valem na zona central do vídeo: traço vertical ajusta volume
    // (metade direita) ou brilho (metade esquerda); toque duplo avança, volta
    // ou pausa. Barra superior e inferior mantêm o comportamento nativo.
    private int gestureDp(int value) {
        // Converts dp to pixels with the screen density, rounded. With density 2.0, 85 dp becomes
        // 170 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Gestures are skipped entirely when there is no player or view, on devices that are not
        // mobile, and in picture-in-picture. In those cases the event goes straight to the normal
        // dispatch.
        if (event == null || playerView == null || player == null
                || !ImpactusDevice.isMobile(this)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PlayerActivity.this.isInPictureInPictureMode())) {
            return super.dispatchTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downTouchX = event.getX();
            downTouchY = event.getY();
            downTouchAtMs = SystemClock.uptimeMillis();
            float height = playerView.getHeight();
            // A gesture counts only if it starts below 85 dp from the top and more than 135 dp
            // above the bottom of the player view. Touches on the top and bottom bars keep their
            // normal handling.
            gestureStartedOnVideo = height > 0f
                    && downTouchY > gestureDp(85)
                    && downTouchY < height - gestureDp(135);
            if (playerControls != null) showControls(true);
        } else if (action == MotionEvent.ACTION_UP && gestureStartedOnVideo) {
            float deltaX = event.getX() - downTouchX;
            float deltaY = event.getY() - downTouchY;
            float width = Math.max(1f, playerView.getWidth());
            long now = SystemClock.uptimeMillis();
            // A vertical swipe needs more than 50 dp of movement and must be 1.35 times steeper
            // than it is wide. The side is decided by where the finger went down, not where it
            // lifted.
            if (Math.abs(deltaY) > gestureDp(50) && Math.abs(deltaY) > Math.abs(deltaX) * 1.35f) {
                adjustVideoGesture(downTouchX > width / 2f, deltaY);
                gestureStartedOnVideo = false;
                return true;
            }
            // A tap must move less than 20 dp on both axes and last under 320 ms. A long press or
            // a small drag neither counts as a tap nor clears the previous tap.
            if (Math.abs(deltaX) < gestureDp(20) && Math.abs(deltaY) < gestureDp(20)
                    && now - downTouchAtMs < 320L) {
                boolean doubleTap = now - previousTapAtMs < 330L
                        && Math.abs(downTouchX - previousTapX) < gestureDp(105);
                if (doubleTap) {
                    if (live) {
                        showControls(true);
                    } else if (downTouchX < width * 0.42f) {
                        seekBy(-10_000L);
                    } else if (downTouchX > width * 0.58f) {
                        seekBy(10_000L);
                    } else {
                        togglePlayback();
                    }
                    previousTapAtMs = 0L;
                    gestureStartedOnVideo = false;
                    return true;
                }
                previousTapAtMs = now;
                previousTapX = downTouchX;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            gestureStartedOnVideo = false;
        }
        // Every event that was not used as a gesture, including the DOWN that may start one, still
        // goes to the views, so buttons under the finger keep working.
        return super.dispatchTouchEvent(event);
    }

    private void adjustVideoGesture(boolean rightArea, float deltaY) {
        // Upward movement is positive and measured as a fraction of the view height. A full-height
        // swipe changes volume or brightness by twice its range. With height 1,000, a 250 px
        // upward swipe and a max volume of 15, volume goes up by round(0.25 * 15 * 2) = 8 steps,
        // clamped to 0..15.
        float delta = -deltaY / Math.max(1f, playerView.getHeight()) ;
        if (rightArea) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int target = Math.max(0, Math.min(max,
                        am.getStreamVolume(AudioManager.STREAM_MUSIC) + Math.round(delta * max * 2f)));
                try { am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0); } catch (SecurityException ignored) {}
                Toast.makeText(this, "Volume: " + Math.round(target * 100f / Math.max(1, max)) + "%", Toast.LENGTH_SHORT).show();
            }
        } else {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A negative window brightness means the system setting is in use, so the change
            // starts from 0.5. The result is kept between 0.05 and 1.0, so the screen never goes
            // fully dark.
            float current = params.screenBrightness < 0f ? 0.5f : params.screenBrightness;
            params.screenBrightness = Math.max(0.05f, Math.min(1f, current + delta * 2f));
            getWindow().setAttributes(params);
            Toast.makeText(this, "Brilho: " + Math.round(params.screenBrightness * 100f) + "%", Toast.LENGTH_SHORT).show();
        }
        showControls(true);
    }

    // A partir do Android 12 o PiP entra sozinho ao sair do app; os parâmetros
    // precisam estar atualizados antes da transição.
    private void updateAutomaticMiniPlayer() {
        // This runs only on API 31 and newer, where the system can enter picture-in-picture on its
        // own. The parameters are refreshed whenever playback state or the source changes, so they
        // are current before that happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || destroyed || player == null
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        try {
            int width = videoWidth > 0 ? videoWidth : 16;
            int height = videoHeight > 0 ? videoHeight : 9;
            float ratio = (float) width / height;
            // A missing size falls back to 16:9, and so does a ratio outside 0.45..2.39. For
            // example, 3840x1600 gives 2.4 and falls back to 16:9.
            if (ratio < 0.45f || ratio > 2.39f) { width = 16; height = 9; }
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(width, height))
                    .setAutoEnterEnabled(player.getPlayWhenReady());
            if (playerView != null && playerView.getWidth() > 0 && playerView.getHeight() > 0) {
                Rect source = new Rect();
                if (playerView.getGlobalVisibleRect(source) && source.width() > 0 && source.height() > 0) {
                    builder.setSourceRectHint(source);
                }
            }
            setPictureInPictureParams(builder.build());
        } catch (Exception ignored) {}
    }

    // Entra no PiP sob pedido (botão da tela ou saída do app em versões antigas).
    private void openMiniPlayer() {
        // This is the manual path for API 26 and newer. The flag is set before the call and
        // cleared if the system refuses or throws, so onPause pauses normally in those cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null || destroyed
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        try {
            int width = videoWidth > 0 ? videoWidth : 16;
            int height = videoHeight > 0 ? videoHeight : 9;
            float ratio = (float) width / height;
            if (ratio < 0.45f || ratio > 2.39f) { width = 16; height = 9; }
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(width, height))
                    .build();
            pictureInPictureRequested = true;
            if (!enterPictureInPictureMode(params)) pictureInPictureRequested = false;
        } catch (Exception e) {
            pictureInPictureRequested = false;
            Toast.makeText(this, "Mini-player nao disponivel neste aparelho", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only playing sessions move to picture-in-picture when the user leaves. API 31+ just
     * refreshes the auto-enter parameters, and API 26-30 enters directly.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.getPlayWhenReady() && !PlayerActivity.this.isFinishing()) {
            pictureInPictureRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) updateAutomaticMiniPlayer(); else openMiniPlayer();
        }
    }

    /**
     * In picture-in-picture, all overlays are hidden, the pending hide is cancelled and the screen
     * may sleep. On return, unless the activity is finishing or destroyed, keep-screen-on is
     * restored and the controls are shown again.
     */
    @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pictureInPictureRequested = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            handler.removeCallbacks(hideControls);
            if (playerTop != null) playerTop.setVisibility(View.GONE);
            if (playerControls != null) playerControls.setVisibility(View.GONE);
            if (playerBrand != null) playerBrand.setVisibility(View.GONE);
            if (playerMobileBack != null) playerMobileBack.setVisibility(View.GONE);
            if (playerMiniWindow != null) playerMiniWindow.setVisibility(View.GONE);
            if (nextEpisodeCard != null) nextEpisodeCard.setVisibility(View.GONE);
        } else if (!isFinishing() && !destroyed) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showControls(true);
        }
    }

    // ── D-pad: OK, setas e overlay ───────────────────────────────────────────
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and repeat-free events of other actions go
        // straight to the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();

        // Back always finishes the activity, without going through focus or overlay handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true; }

        // Teclas de mídia funcionam como atalhos globais, em qualquer foco.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && player != null) {
            togglePlayback();
            showControls(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && player != null) {
            player.play();
            showControls(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && player != null) {
            player.pause();
            showControls(true);
            return true;
        }

        // Rebobinar/avançar e episódio anterior/próximo pelas teclas de mídia do controle.
        if (!live && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekBy(-10_000L);
            return true;
        }
        if (!live && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekBy(10_000L);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && hasPreviousEpisode()) {
            switchEpisode(-1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && hasNextEpisode()) {
            switchEpisode(1);
            return true;
        }

        // Descarta repetições muito rápidas das setas laterais.
        long now = System.currentTimeMillis();
        // Left and right arrows arriving within 55 ms of the previous key are swallowed. Other
        // keys pass this check and also update lastKeyAt.
        if (now - lastKeyAt < 55 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) return true;
        lastKeyAt = now;
        if (player == null) return super.dispatchKeyEvent(event);

        // When the card is visible, OK clicks whichever card button has focus before the other key
        // rules can read it as play/pause.
        if (nextEpisodeCard != null && nextEpisodeCard.getVisibility() == View.VISIBLE && isOk(keyCode)) {
            if (nextEpisodeCardButton.hasFocus()) { nextEpisodeCardButton.performClick(); return true; }
            if (nextEpisodeCardCancel.hasFocus()) { nextEpisodeCardCancel.performClick(); return true; }
        }

        // Primeira interação só mostra os controles e põe o foco no botão central.
        if (playerControls.getVisibility() != View.VISIBLE && (
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || isOk(keyCode))) {
            // When the controls are hidden, the first arrow or OK only reveals them, so the key
            // does not seek or toggle.
            showControls(true);
            playPauseButton.requestFocus();
            return true;
        }

        // With a button focused, OK clicks that button, Up enters seek mode on demand, and
        // Left/Right move focus normally. Any other key falls through to the rules below.
        if (isActionButtonFocused()) {
            if (isOk(keyCode)) {
                View focused = getCurrentFocus();
                if (focused != null) focused.performClick();
                return true;
            }
            // Entering seek mode from a button starts the target at the current position, so the
            // first step moves relative to where playback is now.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !live) {
                pendingSeekMs = Math.max(0L, player.getCurrentPosition());
                seekMode = true;
                seekBar.requestFocus();
                showControls(true);
                return true;
            }
            // Setas laterais entre os botões seguem a navegação de foco do Android.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                showControls(true);
                return super.dispatchKeyEvent(event);
            }
        }

        // Live has no seeking. OK toggles playback, Up and Down focus play/pause, and any other
        // key uses default dispatch.
        if (live) {
            if (isOk(keyCode)) {
                togglePlayback();
                showControls(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showControls(true);
                playPauseButton.requestFocus();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // In seek mode, Left and Right move the target by 30 s, OK commits it, and Down or Up
        // leave without seeking. Every other key is swallowed so focus cannot leave the bar by
        // accident.
        if (seekBar.hasFocus() || seekMode) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { adjustPendingSeek(-30_000L); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { adjustPendingSeek(30_000L); return true; }
            if (isOk(keyCode)) {
                player.seekTo(pendingSeekMs);
                seekMode = false;
                seekBar.clearFocus();
                showControls(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                seekMode = false;
                seekBar.clearFocus();
                showControls(true);
                playPauseButton.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                seekMode = false;
                seekBar.clearFocus();
                showControls(true);
                return true;
            }
            return true;
        }

        // With the controls visible and no button or bar focused, Left and Right seek 10 s at
        // once, and Down enters seek mode.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { seekBy(-10_000L); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { seekBy(10_000L); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            pendingSeekMs = Math.max(0L, player.getCurrentPosition());
            seekMode = true;
            seekBar.requestFocus();
            showControls(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            showControls(true);
            playPauseButton.requestFocus();
            return true;
        }
        if (isOk(keyCode)) { togglePlayback(); showControls(true); return true; }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Focus is compared with the six playback buttons by identity; the seek bar and the card
     * buttons do not count.
     */
    private boolean isActionButtonFocused() {
        View focused = getCurrentFocus();
        return focused == prevEpisodeButton || focused == rewindButton
                || focused == playPauseButton || focused == forwardButton
                || focused == nextEpisodeButton || focused == nextSeasonButton;
    }

    private boolean controlsHaveFocus() {
        return seekBar.hasFocus() || isActionButtonFocused();
    }

    /**
     * Live uses playWhenReady rather than isPlaying. isPlaying is false while buffering, so
     * checking it would call play again on a stream the user has not paused.
     */
    private void togglePlayback() {
        if (player == null) return;
        boolean playing = live ? player.getPlayWhenReady() : player.isPlaying();
        if (playing) player.pause(); else player.play();
        updatePlayPauseIcon();
        updateAutomaticMiniPlayer();
    }

    /**
     * Mobile shows glyphs with a spoken description, and TV shows the text label. Both use the
     * same playing test as togglePlayback.
     */
    private void updatePlayPauseIcon() {
        if (playPauseButton == null || player == null) return;
        boolean playing = live ? player.getPlayWhenReady() : player.isPlaying();
        if (ImpactusDevice.isMobile(this)) {
            playPauseButton.setText(playing ? "❚❚" : "▶");
            playPauseButton.setContentDescription(getString(playing ? R.string.player_pause_label : R.string.player_play_label));
        } else {
            playPauseButton.setText(playing ? R.string.player_pause_label : R.string.player_play_label);
        }
    }

    /**
     * The target is clamped to the known duration, then to 0. At 5,000 ms, a -10,000 step seeks to
     * 0. With an unknown duration, only the lower bound applies.
     */
    private void seekBy(long deltaMs) {
        if (player == null || live) return;
        long duration = duration();
        long target = player.getCurrentPosition() + deltaMs;
        if (duration > 0L) target = Math.min(duration, target);
        target = Math.max(0L, target);
        player.seekTo(target);
        showControls(true);
    }

    /**
     * This changes only the pending target and the bar's display; the player seeks only when the
     * user confirms. The same clamping as seekBy applies.
     */
    private void adjustPendingSeek(long deltaMs) {
        long duration = duration();
        long target = pendingSeekMs + deltaMs;
        if (duration > 0L) target = Math.min(duration, target);
        pendingSeekMs = Math.max(0L, target);
        updateSeekVisual(pendingSeekMs);
    }

    /**
     * An unset or negative duration, as with live or before preparation, is reported as 0. Callers
     * treat 0 as unknown.
     */
    private long duration() {
        if (player == null) return 0L;
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET || duration < 0L) return 0L;
        return duration;
    }

    /**
     * The ticker reposts itself every 450 ms until destroyed, even while the player is null during
     * a live rebuild. Progress runs before the stall check on each tick.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (player != null) {
                updateProgress();
                checkPlaybackStall();
            }
            handler.postDelayed(this, 450L);
        }
    };

    /**
     * On demand only. The seek bar and the current time stay frozen while the user is choosing a
     * target, so the ticker does not overwrite the pending value.
     */
    private void updateProgress() {
        if (player == null || live) return;
        long duration = duration();
        long position = Math.max(0L, player.getCurrentPosition());
        updateNextEpisodePrompt(position, duration);
        durationView.setText(duration > 0L ? formatTime(duration) : "--:--");

        if (!seekMode && !seekBar.hasFocus()) {
            currentView.setText(formatTime(position));
            // The progress is capped at SEEK_MAX, because a position reported past the duration
            // would otherwise overflow the bar.
            if (duration > 0L) seekBar.setProgress((int) Math.min(SEEK_MAX, position * SEEK_MAX / duration));
        }
        long now = System.currentTimeMillis();
        // Progress is saved at most every 10 s of wall-clock time. persistContinueProgress still
        // skips positions under 15 s.
        if (now - lastProgressPersistAt >= 10_000L) {
            lastProgressPersistAt = now;
            persistContinueProgress(false);
        }
    }

    // A oferta do próximo episódio aparece nos 10 segundos finais. A contagem usa
    // a posição de reprodução desde o início da oferta; um seek para trás reinicia o prompt.
    private void updateNextEpisodePrompt(long position, long duration) {
        // The card needs a later episode, a known duration, on-demand mode and no cancel for this
        // episode. With a 600,000 ms duration it appears at position 591,000 (9,000 remaining). At
        // 593,500 the countdown shows 7 - 2 = 5, and at 598,000 it has reached 7 s and switches.
        if (nextEpisodeCard == null || live || !hasNextEpisode() || duration <= 0L || episodeIndex == nextPromptDismissedEpisodeIndex) {
            hideNextEpisodeCard();
            return;
        }
        long remaining = duration - position;
        if (remaining <= 10_000L && remaining >= 0L) {
            if (player == null || player.getPlaybackState() != Player.STATE_READY) return;
            // A position earlier than the recorded start, as after a backward seek inside the last
            // 10 s, restarts the countdown from the new position.
            if (nextPromptStartPositionMs < 0L || position < nextPromptStartPositionMs) {
                nextPromptStartPositionMs = position;
                nextEpisodeCard.setVisibility(View.VISIBLE);
                int target = neighborEpisodeIndex(1);
                if (target >= 0 && target < episodeTitles.size()) nextEpisodeName.setText(episodeTitles.get(target));
                nextEpisodeCardButton.requestFocus();
            }
            long elapsed = Math.max(0L, position - nextPromptStartPositionMs);
            // Integer division shows whole seconds left, and the value never goes below 0.
            int seconds = (int) Math.max(0L, 7L - elapsed / 1_000L);
            boolean auto = Prefs.b(this, "auto_next_episode", true);
            nextEpisodeCountdown.setText(auto
                    ? getString(R.string.next_episode_countdown, seconds)
                    : getString(R.string.next_episode_auto_off));
            // Ao chegar aos sete segundos, a troca acontece sem confirmação. Se a
            // preferência estiver desligada, o card apenas continua visível.
            if (elapsed >= 7_000L && auto) switchEpisode(1);
        } else {
            hideNextEpisodeCard();
        }
    }

    /**
     * The countdown start is always cleared, even when the card is already hidden, so the next
     * appearance starts a fresh countdown.
     */
    private void hideNextEpisodeCard() {
        nextPromptStartPositionMs = -1L;
        if (nextEpisodeCard == null || nextEpisodeCard.getVisibility() != View.VISIBLE) return;
        boolean hadFocus = (nextEpisodeCardButton != null && nextEpisodeCardButton.hasFocus())
                || (nextEpisodeCardCancel != null && nextEpisodeCardCancel.hasFocus());
        nextEpisodeCard.setVisibility(View.GONE);
        // If one of the card's buttons had focus, focus returns to the player surface so the D-pad
        // does not land on a hidden view.
        if (hadFocus && playerView != null) playerView.requestFocus();
    }

    /**
     * This shows a target position without touching the player. It uses the same mapping and cap
     * as updateProgress.
     */
    private void updateSeekVisual(long position) {
        long duration = duration();
        currentView.setText(formatTime(position));
        if (duration > 0L) seekBar.setProgress((int) Math.min(SEEK_MAX, position * SEEK_MAX / duration));
    }

    /**
     * Only episode playback is affected: non-empty series fields override the kind, id, title and
     * image used for continue-watching records.
     */
    private void syncContinueMetadataForEpisode() {
        if (episodeIndex < 0) return;
        if (!seriesId.isEmpty()) {
            continueKind = "series";
            continueContentId = seriesId;
        }
        if (!seriesName.isEmpty()) continueTitle = seriesName;
        if (!seriesImage.isEmpty()) continueImage = seriesImage;
    }

    /**
     * An index out of range gives an empty id; the season and number helpers below give 0.
     */
    private String currentEpisodeId() {
        return episodeIndex >= 0 && episodeIndex < episodeIds.size() ? safe(episodeIds.get(episodeIndex)) : "";
    }

    private int currentEpisodeSeason() {
        return episodeIndex >= 0 && episodeIndex < episodeSeasons.size() && episodeSeasons.get(episodeIndex) != null
                ? episodeSeasons.get(episodeIndex) : 0;
    }

    private int currentEpisodeNumber() {
        return episodeIndex >= 0 && episodeIndex < episodeNumbers.size() && episodeNumbers.get(episodeIndex) != null
                ? episodeNumbers.get(episodeIndex) : 0;
    }

    /**
     * A negative targetIndex means the current episode. Series records carry the episode URL, id,
     * season and number, while movie records carry the source URL that is playing.
     */
    private ContinueWatchingStore.Record buildContinueRecord(int targetIndex, long positionMs, long durationMs) {
        ContinueWatchingStore.Record record = new ContinueWatchingStore.Record();
        record.playlistSignature = playlistSignature;
        record.kind = "series".equals(continueKind) || !seriesId.isEmpty() ? "series" : "movie";
        record.contentId = continueContentId.isEmpty() ? seriesId : continueContentId;
        // The title falls back to the text on screen when no continue title was supplied.
        record.title = continueTitle.isEmpty() ? titleView == null ? "" : titleView.getText().toString() : continueTitle;
        record.image = continueImage;
        record.positionMs = Math.max(0L, positionMs);
        record.durationMs = Math.max(0L, durationMs);
        if ("series".equals(record.kind)) {
            int index = targetIndex >= 0 ? targetIndex : episodeIndex;
            if (index >= 0 && index < episodeUrls.size()) record.url = safe(episodeUrls.get(index));
            if (index >= 0 && index < episodeIds.size()) record.episodeId = safe(episodeIds.get(index));
            if (index >= 0 && index < episodeSeasons.size() && episodeSeasons.get(index) != null) record.season = episodeSeasons.get(index);
            if (index >= 0 && index < episodeNumbers.size() && episodeNumbers.get(index) != null) record.episode = episodeNumbers.get(index);
        } else if (!urls.isEmpty()) {
            // urlIndex is clamped into the list before reading, so the record always gets an
            // existing URL.
            record.url = safe(urls.get(Math.max(0, Math.min(urlIndex, urls.size() - 1))));
        }
        return record;
    }

    // Grava no máximo a cada 10s e ao pausar/sair. Ao concluir (95%), remove a
    // entrada ou, em séries, aponta para o próximo episódio.
    private void persistContinueProgress(boolean force) {
        // Nothing is saved for live, without a player, or without both a playlist signature and a
        // content id.
        if (live || player == null || playlistSignature.isEmpty() || continueContentId.isEmpty()) return;
        long duration = duration();
        long position = Math.max(0L, player.getCurrentPosition());
        if (duration <= 0L && !force) return;
        // Watching reaches completion at 95%: 570,000 of 600,000 ms is exactly 0.95. A finished
        // series then points at the next episode, or is removed when none is left; a finished
        // movie is removed.
        boolean completed = duration > 0L && (double) position / duration >= 0.95;
        boolean series = "series".equals(continueKind) || !seriesId.isEmpty();
        if (completed) {
            if (series) {
                int next = neighborEpisodeIndex(1);
                if (next >= 0) ContinueWatchingStore.saveNextEpisode(this, buildContinueRecord(next, 0L, 0L));
                else ContinueWatchingStore.remove(this, playlistSignature, "series", continueContentId);
            } else {
                ContinueWatchingStore.remove(this, playlistSignature, "movie", continueContentId);
            }
            return;
        }
        // Positions under 15 s are not saved, so briefly opening an item does not create or
        // overwrite an entry.
        if (position < 15_000L) return;
        ContinueWatchingStore.saveProgress(this, buildContinueRecord(episodeIndex, position, duration));
    }

    /**
     * Maps null to empty and trims, so later isEmpty checks treat blank extras as missing.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }

    /**
     * Hours appear only when needed. 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05".
     */
    private String formatTime(long ms) {
        long totalSec = Math.max(0L, ms / 1000L);
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0L) return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, s);
        return String.format(java.util.Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * Each call cancels any pending hide. Only a temporary call arms a new one, so
     * showControls(false) leaves the controls up until the next temporary call or user action.
     */
    private void showControls(boolean temporary) {
        handler.removeCallbacks(hideControls);
        playerTop.setVisibility(View.VISIBLE);
        playerControls.setVisibility(View.VISIBLE);
        // A marca aparece com um fade curto junto com os controles.
        if (playerBrand != null) {
            playerBrand.animate().cancel();
            if (playerBrand.getVisibility() != View.VISIBLE) {
                playerBrand.setAlpha(0f);
                playerBrand.setVisibility(View.VISIBLE);
            }
            // Any running fade is cancelled first, and the fade starts from 0 only when the brand
            // was hidden, so repeated calls do not flicker it.
            playerBrand.animate().alpha(0.96f).setDuration(180L).start();
        }
        if (playerMobileBack != null) playerMobileBack.setVisibility(View.VISIBLE);
        // The mini-window button is shown only when picture-in-picture is available and not
        // already active.
        if (playerMiniWindow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && !PlayerActivity.this.isInPictureInPictureMode()) {
            playerMiniWindow.setVisibility(View.VISIBLE);
        }
        if (temporary) handler.postDelayed(hideControls, CONTROLS_AUTO_HIDE_MS);
    }

    /**
     * Hiding also ends seek mode, so a pending target that was never confirmed is dropped, and the
     * ticker moves the bar again.
     */
    private final Runnable hideControls = () -> {
        if (destroyed) return;
        seekMode = false;
        if (playerTop != null) playerTop.setVisibility(View.GONE);
        if (playerControls != null) playerControls.setVisibility(View.GONE);
        if (playerBrand != null) {
            playerBrand.animate().cancel();
            playerBrand.setVisibility(View.GONE);
        }
        if (playerMobileBack != null) playerMobileBack.setVisibility(View.GONE);
        if (playerMiniWindow != null) playerMiniWindow.setVisibility(View.GONE);

        // Os controles escondidos não podem manter o foco; ele volta para a
        // superfície do player, que passa a receber as teclas.
        if (seekBar != null) seekBar.clearFocus();
        if (prevEpisodeButton != null) prevEpisodeButton.clearFocus();
        if (rewindButton != null) rewindButton.clearFocus();
        if (playPauseButton != null) playPauseButton.clearFocus();
        if (forwardButton != null) forwardButton.clearFocus();
        if (nextEpisodeButton != null) nextEpisodeButton.clearFocus();
        if (nextSeasonButton != null) nextSeasonButton.clearFocus();
        if (playerView != null) {
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.requestFocus();
        }
    };

    /**
     * Progress is saved before anything else, while the player still reports the real position.
     */
    @Override protected void onPause() {
        persistContinueProgress(true);
        super.onPause();
        if (live) {
            backgrounded = true;
            // Only a live stream that was actually set to play and is not closing is resumed later
            // by onResume.
            pausedForLifecycle = player != null && player.getPlayWhenReady() && !isFinishing();
        }
        // Pausa ao sair da tela, exceto quando a reprodução segue no PiP.
        if (player != null && !PlayerActivity.this.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (!PlayerActivity.this.isInPictureInPictureMode() && !pictureInPictureRequested))) {
            // Below API 26 playback always pauses here unless the activity is finishing. On newer
            // versions it keeps playing only when picture-in-picture is active or has been
            // requested.
            player.pause();
        }
    }

    /**
     * Nothing happens on demand, because the user resumes playback manually.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!live) return;
        backgrounded = false;
        long now = SystemClock.elapsedRealtime();
        // During startup, the open time restarts on return, so the logged wait excludes time spent
        // in the background.
        if (startupPending) sourceOpenedAtMs = now;
        // Ao voltar, renova os marcadores do vigia para que o tempo em segundo plano
        // não seja tratado como travamento, e retoma a live pausada pelo ciclo de vida.
        if (pausedForLifecycle && player != null) {
            lastRenderedFrameAtMs = now;
            lastPositionChangeAtMs = now;
            bufferingSinceMs = 0L;
            readyNotPlayingSinceMs = 0L;
            player.play();
            PlayerDiagnostics.log(this, "LIFECYCLE_RESUME", diagnosticSnapshot());
        }
        pausedForLifecycle = false;
    }

    /**
     * Once the activity is no longer visible, playback is paused unless picture-in-picture is
     * active, including when picture-in-picture was requested but never started.
     */
    @Override protected void onStop() {
        super.onStop();
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PlayerActivity.this.isInPictureInPictureMode() && !PlayerActivity.this.isFinishing()) {
            player.pause();
        }
    }

    /**
     * Progress is saved before destroyed is set and before the player is released, because
     * persistContinueProgress needs the player.
     */
    @Override protected void onDestroy() {
        persistContinueProgress(true);
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        PlayerDiagnostics.log(this, "PLAYER_DESTROY", live ? "live" : "vod");
        // Libera o ExoPlayer e o cliente HTTP desta sessão.
        releasePlayerOnly();
        super.onDestroy();
    }

    /**
     * Enter, D-pad center and numpad Enter all count as OK, which covers TV remotes and keyboards.
     */
    private boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
