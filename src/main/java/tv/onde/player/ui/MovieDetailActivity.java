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

    public static void start(Context ctx, long sourceId, String vodId) {
        Intent i = new Intent(ctx, MovieDetailActivity.class);
        i.putExtra("source_id", sourceId);
        i.putExtra("id", vodId);
        ctx.startActivity(i);
    }

    /** Opens the detail sheet and starts playback as soon as it has loaded. */
    public static void startAndPlay(Context ctx, long sourceId, String vodId) {
        Intent i = new Intent(ctx, MovieDetailActivity.class);
        i.putExtra("source_id", sourceId);
        i.putExtra("id", vodId);
        i.putExtra("autoplay", true);
        ctx.startActivity(i);
    }

    private MediaRepository media;
    private VodItem item;
    private MovieInfo info;
    private boolean autoplay;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (isFinishing()) return;   // the base activity already finished
        media = new MediaRepository(this);
        // Autoplay only on a fresh start, never when the activity is recreated from saved state.
        autoplay = b == null && getIntent().getBooleanExtra("autoplay", false);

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
            VodItem v = media.find(sourceId, "movie", id);
            OndeApp.runOnMain(() -> {
                if (isDestroyed()) return;
                // The movie no longer exists in the library, so the sheet closes.
                if (v == null) { finish(); return; }
                item = v;
                bind();
                if (v.plot != null) error.setVisibility(View.GONE);
                // Autoplay waits for both the item and the info; whichever load finishes second
                // starts playback, and clearing the flag makes it play only once.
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
                loading.setVisibility(View.GONE);
                if (fInfo != null) info = fInfo;
                // The error is shown unless the item has a plot of its own to fall back on; an item
                // still loading hides it again when it brings one.
                if (fErr != null && (item == null || item.plot == null)) {
                    error.setText(getString(Ui.errorTitle(fErr.getCode())));
                    error.setVisibility(View.VISIBLE);
                }
                bind();
                if (autoplay && item != null) {
                    autoplay = false;
                    play(true);
                }
            });
        });
    }

    private void bind() {
        if (item == null) return;
        MovieInfo i = info;
        // The server title is used only when the stored name is shorter than two characters.
        String displayTitle = (i != null && i.title != null && item.name.length() < 2) ? i.title : item.name;
        title.setText(displayTitle);
        String year = item.year != null ? item.year
                : (i == null ? null : XtreamParser.yearOf(i.releaseDate));
        String genre = VodText.genres(i != null && i.genre != null ? i.genre : item.genre);
        String dur = i == null ? null : VodText.duration(this, i.durationSecs);
        // A positive stored rating wins over the server's.
        double starRating = item.rating > 0 ? item.rating : (i != null ? i.rating : 0);
        meta.setText(VodText.meta(year, genre, dur, ratingText(starRating)));
        setPlot(i != null && i.plot != null ? i.plot : item.plot);
        setCredits(i == null ? null : i.director, i == null ? null : i.cast);
        setTrailer(i == null ? null : i.trailerId);
        setLibrary(item.inLibrary);
        // Order: server backdrop, stored backdrop, server poster, stored poster.
        String backdrop = i != null && i.backdrop != null ? i.backdrop
                : (item.backdrop != null ? item.backdrop
                : (i != null && i.poster != null ? i.poster : item.poster));
        // Show the image once the info is known or the fetch has finished.
        if (i != null || loading.getVisibility() == View.GONE) showImage(backdrop);

        // Resume is offered from 30 s of progress; play() uses the same threshold.
        boolean canResume = new Settings(this).resumePlayback() && item.positionMs >= 30_000;
        play.setText(canResume ? R.string.vod_resume : R.string.vod_play);
        resumeBox.setVisibility(canResume ? View.VISIBLE : View.GONE);
        if (canResume) {
            resumeBar.setProgress(item.progress());
            String rem = VodText.remaining(this, item.positionMs, item.durationMs);
            resumeText.setText(rem != null ? rem : VodText.clock(item.positionMs));
        }
    }

    private void play(boolean resume) {
        if (item == null) return;
        String ext = info != null && info.extension != null ? info.extension : item.extension;
        String poster = item.poster != null ? item.poster : (info == null ? null : info.poster);
        long startFrom = resume && item.positionMs >= 30_000 ? item.positionMs : 0;
        VodPlayerActivity.startMovie(this, sourceId, id, item.name, poster, ext, startFrom);
    }

    private void toggleLibrary() {
        if (item == null) return;
        OndeApp.io().execute(() -> {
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
