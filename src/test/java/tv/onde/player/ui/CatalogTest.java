/*
 * Tests the Movies and Series catalogue screens and supplies the static helpers that
 * CatalogPlayTest also imports. Every helper moves the main looper's clock forward while it polls,
 * so layout, debounces, image loads and background syncs get to finish between checks. The view
 * lookups search a window's decor view by text, so the same helpers work for activities and
 * dialogs. follow takes the intent a screen recorded, checks its target class and builds that
 * activity through setup, which lets a test walk from screen to screen. A fresh ProviderStub is
 * started as a source for each test and stopped afterwards.
 */
package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.CatalogSync;
import tv.onde.stubs.ProviderStub;

/** Movies and series catalogue against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class CatalogTest {
    ProviderStub p;
    Application app;
    long sid;

    @Before public void setUp() throws Exception {
        p = ProviderStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sid = TestEnv.addSource(app, p);
    }

    @After public void tearDown() { p.stop(); }

    /** Like TestEnv.until, also letting the clock run so views lay out and delays expire. */
    static void until(BooleanSupplier c) {
        // Each poll idles the main looper for 250 ms before testing the condition; TestEnv.until
        // then retries until the condition holds.
        TestEnv.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); return c.getAsBoolean(); });
    }

    /** The first visible view whose text contains s, waiting for it. */
    static TextView view(Activity a, String s) {
        return view(a.getWindow(), s);
    }

    static TextView view(Dialog d, String s) {
        return view(d.getWindow(), s);
    }

    private static TextView view(Window w, String s) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText appends to the list, so it is cleared on every poll; matching is by
        // text contained in the view, and the first match in tree order is returned.
        until(() -> { out.clear(); w.getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT); return !out.isEmpty(); });
        return (TextView) out.get(0);
    }

    static boolean shows(Activity a, String s) {
        ArrayList<View> out = new ArrayList<>();
        // Checked once with no waiting, so callers make sure the screen has finished building
        // before they rely on a false result.
        a.getWindow().getDecorView().findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    /** Clicks the nearest clickable view holding v (a card, a row). */
    static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Starts the activity the previous screen asked for. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity returns the most recent unconsumed intent and removes it, so each
        // started screen can be followed only once.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views exist when it is
        // returned.
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** The Movies screen once its shelves are up (syncing first on the first visit). */
    static Activity movies() {
        Activity a = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        // The Comédie shelf appears only after the catalogue has loaded, so it serves as the
        // signal that the shelves are ready.
        view(a, "Comédie");
        return a;
    }

    /** The card's poster is fetched and shown in place of its title. */
    static void posterShows(Activity a, String title) {
        View card = (View) view(a, title).getParent();
        // The title fallback turns INVISIBLE once the poster image has loaded in its place.
        until(() -> card.findViewById(R.id.poster_fallback).getVisibility() == View.INVISIBLE);
        assertTrue(((ImageView) card.findViewById(R.id.poster_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test public void moviesFirstVisitSyncsThenShowsShelvesWithPosters() {
        Activity a = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        TextView state = a.findViewById(R.id.state_title);
        // On a first visit nothing is stored yet, so the screen must first report that it is
        // syncing.
        until(() -> state.getText().toString().equals(a.getString(R.string.movies_syncing)));
        // The stub has fewer than 500 movies, so no count is reported and the hint stays.
        assertEquals(a.getString(R.string.vod_sync_hint), ((TextView) a.findViewById(R.id.state_detail)).getText().toString());
        view(a, a.getString(R.string.vod_recent));
        view(a, "Action");
        view(a, "Comédie");
        posterShows(a, "Été Brûlant (2021)");
    }

    @Test public void seriesFirstVisitSyncsThenShowsShelvesWithPosters() {
        Activity a = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        TextView state = a.findViewById(R.id.state_title);
        until(() -> state.getText().toString().equals(a.getString(R.string.series_syncing)));
        view(a, "Drames");
        posterShows(a, "Café Stories");
    }

    @Test public void searchIgnoresAccentsAndCaseAndShowsNoResults() {
        Activity a = movies();
        RecyclerView results = a.findViewById(R.id.results);
        ((EditText) a.findViewById(R.id.search)).setText("ETE brulant");
        // "ETE brulant" must match "Été Brûlant (2021)" and nothing else, so matching ignores both
        // case and accents.
        until(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() == 1);
        // While results are visible, the shelves are hidden rather than shown beside them.
        assertEquals(View.GONE, a.findViewById(R.id.shelves).getVisibility());
        // A sync that ends under a search rebuilds the shelves behind it: a title added to My list
        // meanwhile shows there once the query is cleared.
        click(view(a, "Été Brûlant (2021)"));
        Activity d = follow(a, MovieDetailActivity.class).get();
        View library = d.findViewById(R.id.detail_library);
        // The button is pressed only after the details have loaded, shown by a non-empty title and
        // an enabled button.
        until(() -> library.isEnabled() && ((TextView) d.findViewById(R.id.detail_title)).length() > 0);
        library.performClick();
        until(library::isSelected);
        // The refresh runs a full sync while the query is still entered, so the shelves are
        // rebuilt behind the results.
        a.findViewById(R.id.catalog_refresh).performClick();
        // Once the sync ends, the results must still hold exactly the one match.
        until(() -> !CatalogSync.get(app).isRunning(sid, "movie") && results.getAdapter().getItemCount() == 1);
        ((EditText) a.findViewById(R.id.search)).setText("");
        view(a, a.getString(R.string.vod_my_list));
        ((EditText) a.findViewById(R.id.search)).setText("zzz");
        view(a, a.getString(R.string.no_results, "zzz"));
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test public void categoryGridSortChipsReorder() {
        Activity a = movies();
        click(view(a, a.getString(R.string.vod_recent)));
        Activity g = follow(a, GridActivity.class).get();
        RecyclerView grid = g.findViewById(R.id.grid);
        // Before any chip is chosen, the Recent grid shows its own default order.
        until(() -> titles(grid).equals("Private Nights (2018)|Été Brûlant (2021)|Le Dernier Train (2019)|Night Runner (2015)"));
        click(view(g, g.getString(R.string.sort_alpha)));
        // Été comes before Le, Night and Private, so sorting by title ignores accents; by plain
        // character codes É would sort after P.
        until(() -> titles(grid).equals("Été Brûlant (2021)|Le Dernier Train (2019)|Night Runner (2015)|Private Nights (2018)"));
        click(view(g, g.getString(R.string.sort_rating)));
        until(() -> titles(grid).equals("Night Runner (2015)|Le Dernier Train (2019)|Été Brûlant (2021)|Private Nights (2018)"));
    }

    static String titles(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        // Only children that are laid out are read, so this relies on the whole grid fitting the
        // screen size set in @Config.
        for (int i = 0; i < list.getChildCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.poster_title)).getText());
        return b.toString();
    }

    @Test public void movieDetailsMyListAndTrailer() {
        Activity a = movies();
        click(view(a, "Le Dernier Train (2019)"));
        Activity d = follow(a, MovieDetailActivity.class).get();
        view(d, "Un convoyeur doit traverser les Alpes");
        String meta = ((TextView) d.findViewById(R.id.detail_meta)).getText().toString();
        // 104 * 60 is the running time in seconds, 6 240, formatted the same way the screen
        // formats it.
        assertTrue(meta, meta.contains("2019") && meta.contains("Action, Thriller") && meta.contains(VodText.duration(d, 104 * 60)));
        view(d, d.getString(R.string.vod_cast, "Jean Dupont, Léa Roux"));
        ImageView backdrop = d.findViewById(R.id.detail_backdrop);
        // The backdrop counts as shown once its drawable is a loaded bitmap.
        until(() -> backdrop.getDrawable() instanceof BitmapDrawable);
        View library = d.findViewById(R.id.detail_library);
        assertFalse(library.isSelected());
        library.performClick();
        until(library::isSelected);
        // A second press takes the title off My list, so the button toggles instead of only
        // adding.
        library.performClick();
        until(() -> !library.isSelected());
        d.findViewById(R.id.detail_trailer).performClick();
        Intent trailer = shadowOf(d).getNextStartedActivity();
        // The trailer opens as an external view intent whose data is the trailer's link.
        assertEquals("https://www.youtube.com/watch?v=aBcD3fGh1jK", trailer.getDataString());
    }

    @Test public void secondStartOfARunningSyncIsIgnored() {
        CatalogSync sync = CatalogSync.get(app);
        sync.start(sid, "movie");
        // The second start comes while the first sync is still running, so it must be ignored.
        sync.start(sid, "movie");
        assertTrue(sync.isRunning(sid, "movie"));
        until(() -> !sync.isRunning(sid, "movie"));
        // Exactly one movie-list request reaching the server proves that only one sync ran.
        assertEquals(1, p.requests.stream().filter(r -> r.endsWith("action=get_vod_streams")).count());
    }

    @Test public void failedSyncShowsErrorWithRetry() {
        // Stopping the server before the first visit makes the initial sync fail.
        p.stop();
        Activity a = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        until(() -> a.findViewById(R.id.state_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.state_icon).getVisibility());
    }
}
