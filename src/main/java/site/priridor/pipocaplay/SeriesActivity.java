/*
 * Shows one series' cover, synopsis and episodes grouped by season, and starts the player for a
 * chosen episode. onCreate reads the series and optional resume data from the launching intent,
 * finishes early when the series id or the current playlist is missing, then builds the views and
 * loads the episodes. The sorted allEpisodes list is shared: showSeason filters it for the visible
 * list and openEpisode turns all of it into the player's queue. All delayed focus and auto-open
 * posts go through one main-thread handler, which onDestroy clears.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SeriesActivity extends Activity {
    /**
     * Held in season-then-episode order and replaced wholesale on each successful load; its index
     * order becomes the queue order handed to the player.
     */
    private final List<MediaEntry> allEpisodes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private XtreamApi xtream;
    private MediaEntry series;
    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    private TextView seriesStatus;
    private RecyclerView seasonList;
    private RecyclerView episodeList;

    private boolean resumeFromContinue = false;
    /**
     * Set once the resume episode has been opened, so the automatic resume runs at most once for
     * this activity.
     */
    private boolean resumeConsumed = false;
    private String resumeEpisodeId = "";
    private long resumePositionMs = 0L;
    private int resumeSeason = 0;
    private int resumeEpisode = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        NetworkOptimizer.init(this);
        setContentView(R.layout.activity_series);
        ImpactusMobileUi.series(this);

        series = new MediaEntry();
        series.type = "series";
        series.seriesId = safe(getIntent().getStringExtra("series_id"));
        series.id = series.seriesId;
        series.name = safe(getIntent().getStringExtra("series_name"));
        series.image = safe(getIntent().getStringExtra("series_image"));
        series.synopsis = safe(getIntent().getStringExtra("series_synopsis"));

        // series was just created, so only the id test matters here; safe() has already turned a
        // missing extra into an empty string.
        if (series == null || series.seriesId == null || series.seriesId.isEmpty()) { finish(); return; }

        resumeFromContinue = getIntent().getBooleanExtra("resume_from_continue", false);
        resumeEpisodeId = safe(getIntent().getStringExtra("resume_episode_id"));
        // A negative position from the caller is clamped to 0.
        resumePositionMs = Math.max(0L, getIntent().getLongExtra("resume_position_ms", 0L));
        resumeSeason = getIntent().getIntExtra("resume_season", 0);
        resumeEpisode = getIntent().getIntExtra("resume_episode", 0);

        ActivePlaylist playlist = PlaylistManager.current(this);
        // The playlist's server and credentials are needed to build the API client, so without a
        // valid one there is nothing to load.
        if (!playlist.valid()) { finish(); return; }
        xtream = new XtreamApi(playlist.dns, playlist.user, playlist.pass);

        TextView title = findViewById(R.id.seriesTitle);
        TextView synopsis = findViewById(R.id.seriesSynopsis);
        ImageView cover = findViewById(R.id.seriesCover);
        seriesStatus = findViewById(R.id.seriesStatus);
        seasonList = findViewById(R.id.seasonList);
        episodeList = findViewById(R.id.episodeList);

        title.setText(series.name);
        synopsis.setText(series.synopsis == null || series.synopsis.trim().isEmpty() ? getString(R.string.synopsis_missing) : series.synopsis.trim());
        Glide.with(cover).load(series.image).override(360, 520).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontAnimate().centerCrop().into(cover);

        // A season tap filters the episode list; an episode tap goes through the one-argument
        // openEpisode, which plays from the start.
        seasonAdapter = new SeasonAdapter(this::showSeason);
        episodeAdapter = new EpisodeAdapter(this::openEpisode);

        seasonList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        seasonList.setAdapter(seasonAdapter);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.setAdapter(episodeAdapter);
        episodeList.setItemViewCacheSize(12);

        findViewById(R.id.seriesBackButton).setOnClickListener(v -> finish());
        View footer = findViewById(R.id.seriesFooterCredit);
        if (footer != null) footer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_pulse));

        loadEpisodes();
    }

    private void loadEpisodes() {
        seriesStatus.setText(R.string.series_loading);
        xtream.loadSeriesEpisodes(series.seriesId, new Callback<List<MediaEntry>>() {
            @Override public void ok(List<MediaEntry> episodes) {
                // The result may arrive off the main thread, so the list and all views are only
                // touched inside runOnUiThread.
                runOnUiThread(() -> {
                    allEpisodes.clear();
                    allEpisodes.addAll(episodes);
                    // Seasons of 0 or less sort as season 1 and negative episode numbers as 0, so
                    // S2E1, S0E2, S1E1 end up as S1E1, S0E2, S2E1.
                    Collections.sort(allEpisodes, (a, b) -> {
                        int seasonCompare = Integer.compare(a.season > 0 ? a.season : 1, b.season > 0 ? b.season : 1);
                        if (seasonCompare != 0) return seasonCompare;
                        return Integer.compare(Math.max(0, a.episode), Math.max(0, b.episode));
                    });
                    if (allEpisodes.isEmpty()) {
                        seriesStatus.setText(R.string.series_no_episodes);
                        return;
                    }
                    // Insertion order after sorting is ascending, so the first element is the
                    // lowest positive season; if no episode has a positive season, season 1 alone
                    // is offered so unnumbered episodes still show.
                    Set<Integer> seasons = new LinkedHashSet<>();
                    for (MediaEntry e : allEpisodes) if (e.season > 0) seasons.add(e.season);
                    if (seasons.isEmpty()) seasons.add(1);
                    seasonAdapter.setSeasons(seasons);
                    int firstSeason = seasons.iterator().next();
                    // Resume lookup only happens when the activity was launched to continue
                    // watching.
                    MediaEntry resumeTarget = resumeFromContinue && !resumeConsumed ? findResumeEpisode() : null;
                    int selectedSeason = resumeTarget != null && resumeTarget.season > 0 ? resumeTarget.season : firstSeason;
                    showSeason(selectedSeason);
                    seriesStatus.setText(getString(R.string.series_summary, seasons.size(), allEpisodes.size()));
                    if (resumeTarget != null) {
                        resumeConsumed = true;
                        // The player opens after the season list has been set. Pending posts are
                        // cleared in onDestroy, and none is posted after it, so nothing opens once
                        // the activity is gone.
                        if (!isDestroyed()) handler.postDelayed(() -> openEpisode(resumeTarget, resumePositionMs), 150L);
                    } else {
                        // Without a resume, focus moves to the first season entry after a short
                        // delay so the list has had time to lay out its views.
                        handler.postDelayed(() -> {
                            RecyclerView.ViewHolder holder = seasonList.findViewHolderForAdapterPosition(0);
                            if (holder != null) holder.itemView.requestFocus();
                        }, 100L);
                    }
                });
            }
            // The message is shown as-is; the episode and season lists keep whatever they held
            // before.
            @Override public void error(String message) { runOnUiThread(() -> seriesStatus.setText(message)); }
        });
    }

    /**
     * Marks the season as selected, lists its episodes, shows the count, then focuses the first
     * episode after a delay for the same layout reason.
     */
    private void showSeason(int season) {
        seasonAdapter.selectSeason(season);
        List<MediaEntry> filtered = new ArrayList<>();
        for (MediaEntry e : allEpisodes) {
            // Episodes without a season number are listed under season 1
            if (e.season == season || (e.season <= 0 && season == 1)) filtered.add(e);
        }
        episodeAdapter.setItems(filtered);
        seriesStatus.setText(getString(R.string.season_summary, season, filtered.size()));
        handler.postDelayed(() -> {
            RecyclerView.ViewHolder holder = episodeList.findViewHolderForAdapterPosition(0);
            if (holder != null) holder.itemView.requestFocus();
        }, 100L);
    }

    private void openEpisode(MediaEntry item) { openEpisode(item, 0L); }

    private void openEpisode(MediaEntry item, long initialPositionMs) {
        // The candidates are copied so the intent gets its own list; if none exist, primaryUrl is
        // used as the single candidate.
        ArrayList<String> candidates = item.playbackCandidates == null ? new ArrayList<>() : new ArrayList<>(item.playbackCandidates);
        if (candidates.isEmpty() && item.primaryUrl != null && !item.primaryUrl.isEmpty()) candidates.add(item.primaryUrl);
        if (candidates.isEmpty()) { seriesStatus.setText(R.string.episode_no_valid_link); return; }

        // Parallel lists with one element per allEpisodes entry in the same order, so index i
        // names the same episode in each; EpisodeQueue.put stores them and its return value goes
        // into the intent in their place.
        ArrayList<String> queueUrls = new ArrayList<>();
        ArrayList<String> queueTitles = new ArrayList<>();
        ArrayList<String> queueIds = new ArrayList<>();
        ArrayList<Integer> queueSeasons = new ArrayList<>();
        ArrayList<Integer> queueEpisodes = new ArrayList<>();
        int selectedIndex = -1;
        for (int i = 0; i < allEpisodes.size(); i++) {
            MediaEntry episode = allEpisodes.get(i);
            String url = episode.primaryUrl;
            // Each queue entry prefers primaryUrl, then the first candidate; an empty string keeps
            // the lists aligned when neither exists.
            if ((url == null || url.isEmpty()) && episode.playbackCandidates != null && !episode.playbackCandidates.isEmpty()) url = episode.playbackCandidates.get(0);
            queueUrls.add(url == null ? "" : url);
            // For series "X", season 2, episode 5 named "Pilot" this gives "X • T2 E5 • Pilot".
            queueTitles.add(series.name + " • T" + episode.season + " E" + episode.episode + " • " + episode.name);
            queueIds.add(safe(episode.id));
            queueSeasons.add(episode.season);
            queueEpisodes.add(episode.episode);
            // Matches by identity or equal id; the last match wins if ids repeat, and -1 remains
            // when nothing matches.
            if (episode == item || (episode.id != null && episode.id.equals(item.id))) selectedIndex = i;
        }

        Intent i = new Intent(this, PlayerActivity.class);
        i.putStringArrayListExtra("urls", candidates);
        i.putExtra("title", series.name + " • T" + item.season + " E" + item.episode + " • " + item.name);
        i.putExtra("live", false);
        i.putExtra("episode_queue_id", EpisodeQueue.put(this, queueUrls, queueTitles, queueIds, queueSeasons, queueEpisodes));
        i.putExtra("episode_index", selectedIndex);
        i.putExtra("resume_position_ms", Math.max(0L, initialPositionMs));
        i.putExtra("continue_kind", "series");
        i.putExtra("continue_content_id", series.seriesId);
        i.putExtra("continue_title", series.name);
        i.putExtra("continue_image", series.image);
        i.putExtra("series_id", series.seriesId);
        i.putExtra("series_name", series.name);
        i.putExtra("series_image", series.image);
        ActivePlaylist playlist = PlaylistManager.current(this);
        // The playlist is read again here; an empty signature is sent if it is no longer valid.
        i.putExtra("playlist_signature", playlist.valid() ? playlist.signature() : "");
        startActivity(i);
    }

    /**
     * Tries, in order: an exact id match; an exact season and episode match; within the requested
     * season, the first episode numbered at or above the requested one, else that season's first
     * episode; else the first episode overall. With season 2, episode 4 and season 2 holding E1,
     * E2, E5, it returns E5; with only E1 and E2 it returns E1. A requested season with no
     * episodes returns null rather than falling through.
     */
    private MediaEntry findResumeEpisode() {
        if (!resumeEpisodeId.isEmpty()) for (MediaEntry e : allEpisodes) if (resumeEpisodeId.equals(safe(e.id))) return e;
        if (resumeSeason > 0 || resumeEpisode > 0) for (MediaEntry e : allEpisodes) if (e.season == resumeSeason && e.episode == resumeEpisode) return e;
        if (resumeSeason > 0) {
            MediaEntry fallback = null;
            for (MediaEntry e : allEpisodes) {
                if (e.season != resumeSeason) continue;
                if (fallback == null) fallback = e;
                if (resumeEpisode > 0 && e.episode >= resumeEpisode) { fallback = e; break; }
            }
            return fallback;
        }
        return allEpisodes.isEmpty() ? null : allEpisodes.get(0);
    }

    /**
     * Also trims, so ids and names compared through it ignore surrounding whitespace.
     */
    private static String safe(String v) { return v == null ? "" : v.trim(); }
    @Override public void onBackPressed() { finish(); }
    /**
     * Pending focus and auto-open posts are dropped before the activity goes away.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
