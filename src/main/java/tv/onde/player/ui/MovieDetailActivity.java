/*
 * Shows one movie's detail sheet by merging two asynchronous loads: the stored VodItem from
 * MediaRepository, re-read on every resume, and the MovieInfo from MovieInfoCache, peeked at
 * creation and then loaded. bind() combines them, taking the plot, genre and artwork from the info
 * first, and does nothing until the item exists. Autoplay requested through startAndPlay fires
 * once, from whichever load finds the other already present. Play and restart hand the position
 * and format to VodPlayerActivity.
 */
package tv.onde.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.MovieInfoCache;
import tv.onde.player.data.Settings;
import tv.onde.player.data.VodItem;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.player.xtream.MovieInfo;
import tv.onde.player.xtream.XtreamException;
import tv.onde.player.xtream.XtreamParser;

/** Detail sheet for one movie: poster, plot, meta and the play/resume actions. */
public class MovieDetailActivity extends DetailActivity {

    /**
     * Opens the sheet without autoplay; the source id and vod id identify the movie.
     */
    public static void start(Context ctx, long sourceId, String vodId) {
        Intent i = new Intent(ctx, MovieDetailActivity.class);
        i.putExtra(EXTRA_SOURCE, sourceId);
        i.putExtra(EXTRA_ID, vodId);
        ctx.startActivity(i);
    }

    /** Opens the detail sheet and starts playback as soon as it has loaded. */
    public static void startAndPlay(Context ctx, long sourceId, String vodId) {
        Intent i = new Intent(ctx, MovieDetailActivity.class);
        i.putExtra(EXTRA_SOURCE, sourceId);
        i.putExtra(EXTRA_ID, vodId);
        i.putExtra(EXTRA_AUTOPLAY, true);
        ctx.startActivity(i);
    }

    /**
     * Used on the io executor for the item lookup and the library toggle.
     */
    private MediaRepository media;
    /**
     * Null until the first loadItem() finishes. bind(), play() and toggleLibrary() do nothing
     * while it is null.
     */
    private VodItem item;
    /**
     * May come from the cache peek before the background fetch ends. A failed fetch leaves the
     * peeked value in place.
     */
    private MovieInfo info;
    /**
     * Set only on a fresh start, not when recreated from saved state, and cleared as soon as
     * playback is launched.
     */
    private boolean autoplay;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (isFinishing()) return;   // the base activity already finished
        media = new MediaRepository(this);
        autoplay = b == null && getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false);

        play.setOnClickListener(v -> play(true));
        restart.setOnClickListener(v -> play(false));
        library.setOnClickListener(v -> toggleLibrary());

        // Show what we already know instantly; refresh in the background.
        info = MovieInfoCache.peek(sourceId, id);
        loadInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItem();   // progress/library flags may have changed during playback
    }

    private void loadItem() {
        OndeApp.io().execute(() -> {
            // The item is looked up under the "movie" kind for this source and id.
            VodItem v = media.find(sourceId, "movie", id);
            OndeApp.runOnMain(() -> {
                if (isDestroyed()) return;
                // If the item no longer exists in the repository, the sheet closes.
                if (v == null) { finish(); return; }
                item = v;
                bind();
                // An item with its own plot hides any error that loadInfo already showed.
                if (v.plot != null) error.setVisibility(View.GONE);
                // Playback starts here only if the info has already arrived; otherwise loadInfo
                // starts it.
                if (autoplay && info != null) {
                    autoplay = false;
                    play(true);
                }
            });
        });
    }

    private void loadInfo() {
        OndeApp.io().execute(() -> {
            MovieInfo fetched = null;
            XtreamException err = null;
            try {
                fetched = MovieInfoCache.load(this, sourceId, id);
            } catch (XtreamException e) {
                err = e;
            }
            MovieInfo fInfo = fetched;
            XtreamException fErr = err;
            OndeApp.runOnMain(() -> {
                if (isDestroyed()) return;
                // The spinner hides whether the fetch succeeded or failed.
                loading.setVisibility(View.GONE);
                if (fInfo != null) info = fInfo;
                // The error is shown unless the item has a plot of its own to fall back on; an item
                // still loading hides it again when it brings one.
                if (fErr != null && (item == null || item.plot == null)) {
                    error.setText(getString(Ui.errorTitle(fErr.getCode())));
                    error.setVisibility(View.VISIBLE);
                }
                bind();
                // Playback starts here only if the item has already arrived; otherwise loadItem
                // starts it.
                if (autoplay && item != null) {
                    autoplay = false;
                    play(true);
                }
            });
        });
    }

    private void bind() {
        if (item == null) return;
        MovieInfo full = info;
        // The info title replaces the item name only when the name is shorter than two characters,
        // for example "" or "X".
        String displayTitle = (full != null && full.title != null && item.name.length() < 2) ? full.title : item.name;
        title.setText(displayTitle);
        String year = item.year != null ? item.year
                : (full == null ? null : XtreamParser.yearOf(full.releaseDate));
        String genre = VodText.genres(full != null && full.genre != null ? full.genre : item.genre);
        String dur = full == null ? null : VodText.duration(this, full.durationSecs);
        // The item's rating wins when positive, then the info rating, and 0 otherwise.
        double starRating = item.rating > 0 ? item.rating : (full != null ? full.rating : 0);
        meta.setText(VodText.meta(year, genre, dur, ratingText(starRating)));
        setPlot(full != null && full.plot != null ? full.plot : item.plot);
        setCredits(full == null ? null : full.director, full == null ? null : full.cast);
        setTrailer(full == null ? null : full.trailerId);
        setLibrary(item.inLibrary);
        // Artwork falls through the info backdrop, the item backdrop, the info poster and finally
        // the item poster.
        String art = full != null && full.backdrop != null ? full.backdrop
                : (item.backdrop != null ? item.backdrop
                : (full != null && full.poster != null ? full.poster : item.poster));
        // Show the image once the info is known or the fetch has finished.
        if (full != null || loading.getVisibility() == View.GONE) showImage(art);

        // Resume needs the setting enabled and a saved position of at least MIN_RESUME_MS. Below
        // that, the button plays from the start and the progress box is hidden.
        boolean canResume = new Settings(this).resumePlayback() && item.positionMs >= MediaRepository.MIN_RESUME_MS;
        play.setText(canResume ? R.string.vod_resume : R.string.vod_play);
        resumeBox.setVisibility(canResume ? View.VISIBLE : View.GONE);
        if (canResume) {
            resumeBar.setProgress(item.progress());
            String rem = VodText.remaining(this, item.positionMs, item.durationMs);
            // When no remaining-time text can be built, the saved position is shown as a clock.
            resumeText.setText(rem != null ? rem : VodText.clock(item.positionMs));
        }
    }

    private void play(boolean resume) {
        if (item == null) return;
        String ext = info != null && info.extension != null ? info.extension : item.extension;
        String poster = item.poster != null ? item.poster : (info == null ? null : info.poster);
        // Restart, or a position below MIN_RESUME_MS, starts playback from 0.
        long startFrom = resume && item.positionMs >= MediaRepository.MIN_RESUME_MS ? item.positionMs : 0;
        VodPlayerActivity.startMovie(this, sourceId, id, item.name, poster, ext, startFrom);
    }

    private void toggleLibrary() {
        if (item == null) return;
        OndeApp.io().execute(() -> {
            // toggleLibrary returns the new state, which is copied into the cached item so a later
            // bind() agrees with it.
            boolean now = media.toggleLibrary(sourceId, "movie", id);
            OndeApp.runOnMain(() -> {
                item.inLibrary = now;
                setLibrary(now);
                Toast.makeText(this, now ? R.string.vod_added_to_list
                        : R.string.vod_removed_from_list, Toast.LENGTH_SHORT).show();
            });
        });
    }
}
