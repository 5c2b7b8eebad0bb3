/*
 * Exercises playback from the catalogue end to end in Robolectric: starting a movie, saving and
 * showing its position, resuming it, clearing history, and playing a series episode that hands
 * over to the next one. Each test starts a fresh ProviderStub, registers it as a source and keeps
 * the returned source id, which keys every repository and player call. The waiting, view-lookup
 * and screen-following helpers are static imports from CatalogTest. Each player is taken through
 * pause, stop and destroy so that its saved position and its resources are released before the
 * next screen is built.
 */
package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.onde.player.ui.CatalogTest.click;
import static tv.onde.player.ui.CatalogTest.follow;
import static tv.onde.player.ui.CatalogTest.movies;
import static tv.onde.player.ui.CatalogTest.shows;
import static tv.onde.player.ui.CatalogTest.until;
import static tv.onde.player.ui.CatalogTest.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.stubs.ProviderStub;

/** Playing movies and episodes from the catalogue; the stub serves 45 s movies and 6 s episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class CatalogPlayTest {
    private ProviderStub p;
    private Application app;
    private long sid;

    @Before public void setUp() throws Exception {
        p = ProviderStub.start(0);
        app = RuntimeEnvironment.getApplication();
        // The id returned here is the source key passed to startMovie, MediaRepository.progress,
        // saveProgress and continueWatching, so every stored position belongs to this source.
        sid = TestEnv.addSource(app, p);
    }

    @After public void tearDown() { p.stop(); }

    private static Player player(Activity a) {
        // Returns null until the activity has attached a player to its view, which is why callers
        // first wait for a non-null player.
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    @Test public void movieResumePromptContinueWatchingClearHistoryAndZoom() {
        // Without a bookmark the film plays at once; zoom is chosen, and leaving at 0:36 of 0:45 saves it.
        Activity a = movies();
        VodPlayerActivity.startMovie(a, sid, "501", "Le Dernier Train (2019)", null, "mkv", 0);
        // follow builds the activity from the intent the movies screen recorded and asserts that
        // it is a VodPlayerActivity.
        ActivityController<VodPlayerActivity> c = follow(a, VodPlayerActivity.class);
        // Robolectric may run the film to its end in moments, so it is paused as soon as it exists.
        TestEnv.until(() -> player(c.get()) != null);
        player(c.get()).pause();
        until(() -> player(c.get()).getDuration() > 0);
        // The zoom chosen here has to outlive this player: the second player asserts
        // RESIZE_MODE_ZOOM without being told.
        c.get().findViewById(R.id.vctl_aspect).performClick();
        // 36 000 ms is 0:36 of the 45-second film, and the destroy on the next line is what has to
        // store it.
        player(c.get()).seekTo(36_000);
        c.pause().stop().destroy();
        // Element 0 of progress is the saved position in milliseconds; it is polled because the
        // save may land after destroy returns.
        until(() -> new MediaRepository(app).progress(sid, "movie", "501")[0] == 36_000);

        a = movies();
        view(a, app.getString(R.string.vod_continue));
        // Continue watching is the first shelf, so its card is the first with this title.
        View card = (View) view(a, "Le Dernier Train (2019)").getParent();
        ProgressBar bar = card.findViewById(R.id.poster_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 36 000 of 45 000 ms is 0.8, shown as 800, so the poster bar counts in thousandths of the
        // duration.
        assertEquals(800, bar.getProgress());
        click(card);
        Activity d = follow(a, MovieDetailActivity.class).get();
        view(d, app.getString(R.string.vod_resume)).performClick();
        ActivityController<VodPlayerActivity> c2 = follow(d, VodPlayerActivity.class);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) c2.get().findViewById(R.id.player_view)).getResizeMode());
        // The prompt formats the saved 36 000 ms as "0:36"; both the resume and the restart
        // choices must be on the dialog.
        view(ShadowDialog.getLatestDialog(), app.getString(R.string.resume_from, "0:36"));
        view(ShadowDialog.getLatestDialog(), app.getString(R.string.resume_restart));
        // Leaving the prompt without a choice closes the player.
        ShadowDialog.getLatestDialog().cancel();
        until(() -> c2.get().isFinishing());
        c2.pause().stop().destroy();

        // Settings' clear history empties Continue watching.
        a.findViewById(R.id.nav_sources).performClick();
        // The sources button on the navigation rail leads to SettingsActivity, which follow
        // asserts.
        Activity s = follow(a, SettingsActivity.class).get();
        click(view(s, app.getString(R.string.settings_clear_history)));
        // Clearing history asks for confirmation, and only the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting on the repository before building a new Movies screen makes sure that screen
        // reads the emptied history.
        until(() -> new MediaRepository(app).continueWatching(sid, "movie", 1).isEmpty());
        Activity after = movies();
        // shows does not wait, so the Recent shelf is awaited first to know the shelves are built
        // before asserting Continue watching is absent.
        view(after, app.getString(R.string.vod_recent));
        assertFalse(shows(after, app.getString(R.string.vod_continue)));
    }

    @Test public void seriesSeasonsEpisodesWithProgressAndAutoplayNext() {
        // 1 350 000 of 2 700 000 ms is exactly halfway, which the episode tile later shows as 500
        // thousandths.
        new MediaRepository(app).saveProgress(sid, "episode", "7002", 1_350_000, 2_700_000,
                "Les Ombres", "S1 E2 · La Nuit", null, "mp4", "900");
        Activity a = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        click(view(a, "Les Ombres"));
        Activity d = follow(a, SeriesDetailActivity.class).get();
        // The season 2 label proves the detail screen lists more than one season.
        view(d, app.getString(R.string.vod_season, 2));
        // Play offers to resume the episode watched last; its tile shows how far it got.
        view(d, app.getString(R.string.vod_resume_episode, "S1 E2"));
        assertEquals(app.getString(R.string.episodes_page, 1, 3, 3),
                ((TextView) d.findViewById(R.id.detail_page_label)).getText().toString());
        View tile = (View) view(d, "La Nuit").getParent();
        assertEquals(500, ((ProgressBar) tile.findViewById(R.id.ep_progress)).getProgress());

        click(view(d, "Pilote"));
        ActivityController<VodPlayerActivity> c = follow(d, VodPlayerActivity.class);
        // Robolectric plays audio as fast as it decodes: paused back at the start, the card is sure to be seen.
        TestEnv.until(() -> player(c.get()) != null && player(c.get()).getMediaItemCount() > 0);
        player(c.get()).pause();
        // Item 0 at position 0 puts the first episode back at its start, so the countdown before
        // the next item has to be reached again.
        player(c.get()).seekTo(0, 0);
        TextView subtitle = c.get().findViewById(R.id.vctl_subtitle);
        until(() -> subtitle.getText().toString().equals("S1 E1 · Pilote"));
        // The countdown card names the next episode, which then starts by itself.
        view(c.get(), app.getString(R.string.next_episode_now));
        assertTrue(shows(c.get(), "S1 E2 · La Nuit"));
        player(c.get()).play();
        // Media item index 1 is the second episode; resuming play lets the player move on to it
        // without any click.
        until(() -> player(c.get()).getCurrentMediaItemIndex() == 1);
        assertEquals("S1 E2 · La Nuit", subtitle.getText().toString());
        c.pause().stop().destroy();
    }
}
