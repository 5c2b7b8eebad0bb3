/*
 * Shows one series from one source: local state (library entry, per-episode progress, last episode
 * watched) and the provider's series info are each loaded on the `OndeApp.io()` executor, then
 * handed back to the main thread, where `bind()` redraws the whole screen. Info found by
 * `SeriesInfoCache.peek` is used until `loadInfo` finishes, and a failed load keeps it. Seasons
 * become tabs, and the chosen season's episodes fill a non-scrolling grid paged through `page` and
 * `pageSize`, whose size follows the grid's laid-out dimensions. The play button and each tile
 * open the player with the whole season's episode list.
 */
package tv.onde.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.SeriesInfoCache;
import tv.onde.player.data.VodItem;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.player.xtream.SeriesInfo;
import tv.onde.player.xtream.XtreamException;
import tv.onde.player.xtream.XtreamParser;

public class SeriesDetailActivity extends DetailActivity {

    /**
     * Packs the source id and series id under the keys `DetailActivity` defines, then starts this
     * screen.
     */
    public static void start(Context context, long sourceId,
                             String seriesId) {
        Intent intent = new Intent(context,
                SeriesDetailActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceId);
        intent.putExtra(EXTRA_ID, seriesId);
        context.startActivity(intent);
    }

    private MediaRepository media;

    /** The full result — null until it is loaded or found in the cache. */
    private SeriesInfo info;

    /** Local state of the series. */
    private VodItem item;
    /**
     * Keyed by episode id: index 0 is compared with `MIN_RESUME_MS` and divided by index 1 to give
     * a per-mille share. Starting empty lets lookups return null instead of failing before
     * `loadLocal` delivers.
     */
    private Map<String, long[]> progress =
            Collections.emptyMap();
    /**
     * Id of the episode watched last; null sends `nextUp` to the first episode of the first
     * season.
     */
    private String lastEpisode;

    private LinearLayout seasonsView;
    private RecyclerView episodesView;
    private View section;
    private GridLayoutManager episodesGrid;

    /** The season whose episodes the grid pages through. */
    private SeriesInfo.Season shownSeason;
    /**
     * `page` is zero-based; 12 holds only until the first layout works out how many tiles fit.
     */
    private int page, pageSize = 12;

    /**
     * -1 means no season chosen yet, in which case `bind` picks the next-up season; the value is
     * saved across recreation.
     */
    private int seasonIndex = -1;

    private static final String STATE_SEASON = "season";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, none of the setup below runs.
        if (isFinishing()) return;

        media = new MediaRepository(this);
        seasonsView = findViewById(R.id.detail_seasons);
        episodesView = findViewById(R.id.detail_episodes);

        // Three columns is only the starting span; the layout listener below replaces it.
        episodesGrid = new GridLayoutManager(this, 3) {
            /* The grid pages instead of scrolling. */
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        episodesView.setLayoutManager(episodesGrid);

        /* No change animations. */
        episodesView.setItemAnimator(null);
        episodesView.setAdapter(new EpisodeAdapter());

        /*
         * Columns follow from the width of the grid and rows from its
         * height.
         */
        int minTileWidth = getResources().getDimensionPixelSize(
                R.dimen.episode_tile_min);
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.ep_tile_h)
                + getResources().getDimensionPixelSize(
                R.dimen.ep_tile_margin) * 2;

        // Example: 1000 px of usable width with a 300 px minimum tile gives 3 columns, and 500 px
        // of height with 160 px rows gives 3 rows, so each page holds 9 episodes.
        episodesView.addOnLayoutChangeListener(
                (view, left, top, right, bottom,
                 oldLeft, oldTop, oldRight, oldBottom) -> {
                    int width = view.getWidth() - view.getPaddingLeft()
                            - view.getPaddingRight();
                    int height = view.getHeight() - view.getPaddingTop()
                            - view.getPaddingBottom();
                    // Before the first real layout the grid has no size, and dividing it would
                    // give meaningless counts.
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    int columns = Math.max(1, width / minTileWidth);
                    int rows = Math.max(1, height / rowHeight);
                    int size = columns * rows;
                    // Without this check, every layout would reset the span and page again, which
                    // triggers another layout and another call here.
                    if (columns == episodesGrid.getSpanCount()
                            && size == pageSize) {
                        return;
                    }

                    /* Apply the new pagination once this layout has finished. */
                    view.post(() -> {
                        episodesGrid.setSpanCount(columns);
                        setPageSize(size);
                    });
                });

        findViewById(R.id.detail_page_prev).setOnClickListener(
                v -> showPage(page - 1));
        findViewById(R.id.detail_page_next).setOnClickListener(
                v -> showPage(page + 1));

        section = findViewById(R.id.detail_episodes_section);

        // Only the season tab survives recreation; the page is recomputed from the last episode
        // watched.
        if (savedInstanceState != null) {
            seasonIndex = savedInstanceState.getInt(STATE_SEASON, -1);
        }

        play.setOnClickListener(v -> playNextUp());
        library.setOnClickListener(v -> toggleLibrary());

        /* Use a cached result while the fresh one loads. */
        info = SeriesInfoCache.peek(sourceId, id);

        // Nothing is bound here: `bind` returns until `item` is set, and `loadLocal` only runs
        // from `onResume`.
        loadInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SEASON, seasonIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up progress and the last episode that the player recorded
        // while this screen was hidden.
        loadLocal();
    }

    /* --- Data --------------------------------------------------------- */

    private void loadLocal() {
        // The three reads run off the main thread. A series with no local row closes the screen
        // instead of being shown.
        OndeApp.io().execute(() -> {
            VodItem loaded = media.find(sourceId,
                    "series", id);
            Map<String, long[]> progressNow =
                    media.episodeProgress(sourceId, id);
            String lastNow = media.lastEpisode(sourceId, id);

            OndeApp.runOnMain(() -> {
                // The activity may have been destroyed while the background work ran, and its
                // views must not be touched then.
                if (isDestroyed()) return;

                if (loaded == null) {
                    finish();
                    return;
                }

                item = loaded;
                progress = progressNow;
                lastEpisode = lastNow;
                bind();
            });
        });
    }

    /**
     * Fetches fresh info through the cache. On failure the cached `info` is kept, because only a
     * non-null result replaces it, and the error's title and code name are shown.
     */
    private void loadInfo() {
        OndeApp.io().execute(() -> {
            SeriesInfo loaded = null;
            XtreamException failure = null;

            try {
                loaded = SeriesInfoCache.load(this, sourceId, id);
            } catch (XtreamException failed) {
                failure = failed;
            }

            // Copied into locals so the main-thread lambda can capture them.
            SeriesInfo result = loaded;
            XtreamException fetchError = failure;

            OndeApp.runOnMain(() -> {
                if (isDestroyed()) return;

                // Hiding the spinner also lets `bind` show art even when no info arrived.
                loading.setVisibility(View.GONE);
                if (result != null) info = result;

                if (fetchError != null) {
                    error.setText(getString(Ui.errorTitle(
                            fetchError.getCode())) + " · "
                            + fetchError.getCode().name());
                    error.setVisibility(View.VISIBLE);
                }

                bind();
            });
        });
    }

    /**
     * Merges local and fetched data. The local item wins for year and for a positive rating, while
     * fetched info wins for genre and plot. It does nothing until `loadLocal` has set `item`, and
     * it can run many times, so each step resets what it shows.
     */
    private void bind() {
        if (item == null) return;

        SeriesInfo full = info;

        title.setText(item.name);

        String year = item.year != null ? item.year
                : full == null ? null
                : XtreamParser.yearOf(full.releaseDate);
        String genres = VodText.genres(
                full != null && full.genre != null
                        ? full.genre : item.genre);
        // Null leaves the season count out of the meta line when there is no info or no season.
        String seasons = full == null || full.seasons.isEmpty() ? null
                : getResources().getQuantityString(R.plurals.vod_seasons,
                full.seasons.size(), full.seasons.size());
        double rating = item.rating > 0 ? item.rating
                : full == null ? 0 : full.rating;

        meta.setText(VodText.meta(year, genres, seasons,
                ratingText(rating)));

        setPlot(full != null && full.plot != null
                ? full.plot : item.plot);

        setCredits(full == null ? null : full.director,
                full == null ? null : full.cast);

        setTrailer(full == null ? null : full.trailerId);

        setLibrary(item.inLibrary);

        // Art preference: fetched backdrop, local backdrop, fetched poster, then local poster.
        String art = full != null && full.backdrop != null
                ? full.backdrop
                : item.backdrop != null ? item.backdrop
                : full != null && full.poster != null
                ? full.poster
                : item.poster;

        /*
         * Art waits for the series info, unless loading has already
         * ended without it.
         */
        if (full != null || loading.getVisibility() == View.GONE) {
            showImage(art);
        }

        if (full == null || full.seasons.isEmpty()) {
            /* No seasons to page through.                              */
            section.setVisibility(View.GONE);

            /* "Play" waits until there is an episode behind it. */
            play.setEnabled(false);

            // While `full` is still null, the info may simply not have arrived, so no message is
            // shown yet.
            if (full != null) {
                /* Fetched, and the provider has no episodes.          */
                error.setText(R.string.vod_no_episodes);
                error.setVisibility(View.VISIBLE);
            }
            return;
        }

        play.setEnabled(true);

        // Safe to index: this point is only reached with at least one season.
        int[] nextUp = nextUp();
        SeriesInfo.Season nextSeason = full.seasons.get(nextUp[0]);
        SeriesInfo.Episode next = nextSeason.episodes.get(nextUp[1]);
        long[] saved = progress.get(next.id);
        // A position below `MIN_RESUME_MS` counts as not started, so the button says play rather
        // than resume.
        boolean resumable = saved != null
                && saved[0] >= MediaRepository.MIN_RESUME_MS;

        /* The button names the episode it plays. */
        String numbers = getString(R.string.vod_episode_code,
                nextSeason.number, next.number);

        play.setText(getString(resumable
                ? R.string.vod_resume_episode
                : R.string.vod_play_episode, numbers));

        resumeBox.setVisibility(resumable ? View.VISIBLE : View.GONE);
        restart.setVisibility(View.GONE);

        if (resumable) {
            // Example: 600000 ms watched of 2400000 ms gives 250, a quarter of the bar; a zero
            // length gives 0.
            resumeBar.setProgress((int) Math.min(1000L,
                    saved[1] > 0 ? saved[0] * 1000L / saved[1] : 0));

            String left = VodText.remaining(this, saved[0], saved[1]);

            resumeText.setText(numbers
                    + (left != null ? "  ·  " + left : ""));
        }

        /* Re-bind never moves the user out of the season they chose. */
        if (seasonIndex < 0 || seasonIndex >= full.seasons.size()) {
            // Reset only when unset or out of range, for example when fresh info has fewer seasons
            // than the one saved.
            seasonIndex = nextUp[0];
        }

        section.setVisibility(View.VISIBLE);
        // Tabs are rebuilt each bind, so they always match the current `seasonIndex` and season
        // list.
        buildSeasons(full);
        buildEpisodes(full.seasons.get(seasonIndex));
    }

    /* --- Navigation --------------------------------------------------- */

    /**
     * The episode last watched. Falls back to the top of the first
     * season.
     *
     * @return {season index, episode index}
     */
    private int[] nextUp() {
        // Callers reach this only with `info` non-null and non-empty. It returns the first match
        // in season-then-episode order.
        SeriesInfo full = info;

        if (lastEpisode != null) {
            for (int s = 0; s < full.seasons.size(); s++) {
                List<SeriesInfo.Episode> episodes =
                        full.seasons.get(s).episodes;
                for (int e = 0; e < episodes.size(); e++) {
                    if (lastEpisode.equals(episodes.get(e).id)) {
                        return new int[] {s, e};
                    }
                }
            }
        }

        // Also reached when the last episode id is not in this info.
        return new int[] {0, 0};
    }

    private void buildSeasons(SeriesInfo full) {
        // Clearing first keeps a re-bind from adding the tabs a second time.
        seasonsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < full.seasons.size(); i++) {
            SeriesInfo.Season season = full.seasons.get(i);
            TextView tab = (TextView) inflater.inflate(
                    R.layout.item_category_chip, seasonsView, false);

            // A season number of 0 or less uses the provider's name, or the specials label when
            // there is no name.
            tab.setText(season.number > 0
                    ? getString(R.string.vod_season, season.number)
                    : season.name != null ? season.name
                    : getString(R.string.vod_specials));

            tab.setSelected(i == seasonIndex);

            // Copied because the loop variable cannot be captured by the lambda.
            int index = i;
            tab.setOnClickListener(v -> {
                // Tapping the current tab does nothing, so its page is kept.
                if (seasonIndex == index) return;
                seasonIndex = index;

                // Selection is moved between the existing tabs instead of rebuilding them.
                for (int c = 0; c < seasonsView.getChildCount(); c++) {
                    seasonsView.getChildAt(c).setSelected(c == index);
                }

                buildEpisodes(full.seasons.get(index));
            });

            seasonsView.addView(tab);
        }
    }

    /**
     * Points the adapter at the season and opens the page that holds the last episode watched. The
     * loop does not stop at a match, so a repeated id lands on its last occurrence.
     */
    private void buildEpisodes(SeriesInfo.Season season) {
        shownSeason = season;

        /* Land on the page that holds the episode last watched. */
        int landing = 0;
        if (lastEpisode != null) {
            for (int i = 0; i < season.episodes.size(); i++) {
                if (lastEpisode.equals(season.episodes.get(i).id)) {
                    landing = i;
                }
            }
        }

        // Example: the last episode at index 14 with 12 per page lands on page 1.
        showPage(landing / Math.max(1, pageSize));
    }

    /** Changes the page size, keeping the first shown episode on screen. */
    private void setPageSize(int size) {
        // Example: page 2 at size 12 starts at episode 24; at a new size of 9 that is page 24 / 9
        // = 2, which covers episodes 18 to 26.
        int first = page * pageSize;
        pageSize = Math.max(1, size);
        showPage(first / pageSize);
    }

    /** Pages needed to show every episode at this size. */
    private int pageCount() {
        int total = shownSeason == null ? 0 : shownSeason.episodes.size();
        // Rounds up: 25 episodes at 12 per page give 3 pages. An empty or missing season still
        // counts as one page.
        return Math.max(1, (pageSize + total - 1) / pageSize);
    }

    private void showPage(int wanted) {
        // Clamps, so the prev and next buttons and a shrinking season can never push the page out
        // of range.
        page = Math.max(0, Math.min(wanted, pageCount() - 1));

        /* The grid shows only this page's episodes. */
        episodesView.getAdapter().notifyDataSetChanged();

        int total = shownSeason == null ? 0 : shownSeason.episodes.size();
        View pager = findViewById(R.id.detail_pager);
        pager.setVisibility(pageCount() > 1 ? View.VISIBLE : View.GONE);

        findViewById(R.id.detail_page_prev).setEnabled(page > 0);
        findViewById(R.id.detail_page_prev)
                .setAlpha(page > 0 ? 1f : 0.35f);
        findViewById(R.id.detail_page_next).setEnabled(
                page < pageCount() - 1);
        findViewById(R.id.detail_page_next).setAlpha(page
                < pageCount() - 1 ? 1f : 0.35f);

        TextView label = findViewById(R.id.detail_page_label);
        // Example: page 1 at 12 per page with 20 episodes reads 13 to 20 of 20.
        label.setText(getString(R.string.episodes_page,
                page * pageSize + 1,
                Math.min(total, (page + 1) * pageSize), total));
    }

    /**
     * Strips everything up to and including an "S01 E04" code from a
     * title; keeps the title when nothing would be left.
     */
    private String cleanEpisodeTitle(String raw) {
        // Example: "Show S01E04 - Pilot" becomes "Pilot". A title that is only "S01 E04" would
        // become empty, so the trimmed original is returned instead.
        String cleaned = raw
                .replaceFirst("(?i)^.*?S\\d{1,2}\\s*E\\d{1,3}\\s*"
                        + "[-–:]?\\s*", "").trim();
        return cleaned.isEmpty() ? raw.trim() : cleaned;
    }

    private void playNextUp() {
        // Does nothing before info arrives or when there are no seasons; `bind` also disables the
        // button in that case.
        if (info == null || info.seasons.isEmpty()) return;

        int[] next = nextUp();
        playEpisode(info.seasons.get(next[0]), next[1]);
    }

    /**
     * Builds parallel id, title and extension arrays for the whole season, and `index` picks the
     * one to start with. It relies on `item`, which is set whenever a season can be shown, because
     * `bind` returns early without it.
     */
    private void playEpisode(SeriesInfo.Season season, int index) {
        /* The player gets the whole season, not just the episode. */
        String[] ids = new String[season.episodes.size()];
        String[] titles = new String[ids.length];
        String[] exts = new String[ids.length];

        for (int i = 0; i < ids.length; i++) {
            SeriesInfo.Episode episode = season.episodes.get(i);
            ids[i] = episode.id;

            String code = getString(R.string.vod_episode_code,
                    season.number, episode.number);

            /* Without a title, the code alone. */
            titles[i] = episode.title == null
                    || episode.title.trim().isEmpty()
                    ? code
                    : code + " · " + cleanEpisodeTitle(episode.title);

            exts[i] = episode.extension;
        }

        // The resume position applies only to the starting episode, and a position under
        // `MIN_RESUME_MS` starts from 0.
        long[] saved = progress.get(ids[index]);
        long resume = saved != null && saved[0] >= MediaRepository.MIN_RESUME_MS
                ? saved[0] : 0;

        VodPlayerActivity.startEpisodes(this, sourceId, id,
                item.name, item.poster, ids, titles, exts, index, resume);
    }

    /**
     * The repository returns the new state. Storing it in `item` keeps a later `bind` from showing
     * the old state.
     */
    private void toggleLibrary() {
        if (item == null) return;

        OndeApp.io().execute(() -> {
            boolean now = media.toggleLibrary(sourceId,
                    "series", id);

            OndeApp.runOnMain(() -> {
                item.inLibrary = now;
                setLibrary(now);
                Toast.makeText(this, now ? R.string.vod_added_to_list
                        : R.string.vod_removed_from_list,
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Holds only the current page, so adapter position 0 is episode `page * pageSize` of
     * `shownSeason`.
     */
    private final class EpisodeAdapter extends RecyclerView.Adapter<
            RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            if (shownSeason == null) return 0;
            // Example: 25 episodes at 12 per page on page 2 gives 25 - 24 = 1 tile. The outer max
            // keeps the count at zero instead of negative.
            return Math.max(0, Math.min(pageSize,
                    shownSeason.episodes.size() - page * pageSize));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_episode_tile, parent, false);

            // The anonymous subclass exists because `RecyclerView.ViewHolder` is abstract.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            // Season and absolute index are captured now, so a later tap plays this tile's episode
            // even after the season or page changes.
            SeriesInfo.Season season = shownSeason;
            int index = page * pageSize + position;
            SeriesInfo.Episode episode = season.episodes.get(index);
            View row = holder.itemView;

            ((TextView) row.findViewById(R.id.ep_number))
                    .setText(getString(R.string.vod_episode_short,
                            episode.number));

            String episodeTitle = episode.title == null ? ""
                    : cleanEpisodeTitle(episode.title);

            /*
             * A title that is only the episode number says nothing the
             * tile does not already show.
             */
            if (episodeTitle.equals(String.valueOf(episode.number))) {
                episodeTitle = "";
            }

            /* Drop a leading "Episode N -" label; the number is on the tile. */
            episodeTitle = episodeTitle.replaceFirst(
                    "(?iu)^(é|e)pisode\\s*\\d+\\s*[:\\-–]?\\s*", "");

            // The running time is worked out even when there is a title, because it fills the line
            // when the title ends up empty.
            String length = VodText.duration(SeriesDetailActivity.this,
                    episode.durationSecs);

            /*
             * One line under the number: the title when there is one,
             * the running time when there is not.
             */
            ((TextView) row.findViewById(R.id.ep_title)).setText(
                    !episodeTitle.isEmpty() ? episodeTitle
                            : length != null ? length : "");

            long[] saved = progress.get(episode.id);
            ProgressBar bar = row.findViewById(R.id.ep_progress);

            // A missing or zero length gives 0 instead of dividing by zero, and the result is
            // capped at a full bar.
            int perMille = saved == null || saved[1] <= 0 ? 0
                    : (int) Math.min(1000L,
                    saved[0] * 1000L / saved[1]);

            // `INVISIBLE` rather than `GONE` keeps the bar's space, so tiles with and without
            // progress stay the same height.
            bar.setVisibility(perMille > 0 ? View.VISIBLE : View.INVISIBLE);
            bar.setProgress(perMille);

            // Screen readers get the episode number plus the cleaned title, without the extra
            // number-only and "Episode N" trimming applied to the visible line.
            row.setContentDescription(episode.title == null
                    || episode.title.trim().isEmpty()
                    ? getString(R.string.vod_episode, episode.number)
                    : getString(R.string.vod_episode_title,
                    episode.number, cleanEpisodeTitle(episode.title)));

            row.setOnClickListener(v -> playEpisode(season, index));
        }
    }
}
