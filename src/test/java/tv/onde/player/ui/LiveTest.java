/*
 * Tests the live TV screens at phone size unless a test sets its own qualifiers: channel search
 * and categories with now and next programmes, favourites, the wide-screen preview, replay from
 * archived programmes, and keeping a cached guide when a refresh fails. The stub's guide uses
 * half-hour slots, so expected titles are built from the current time rounded down to a slot
 * together with the channel name and a word. Helpers read channel names straight from the adapter
 * and find laid-out rows by text while stepping the main looper clock. Each test starts a fresh
 * ProviderStub as a source and stops it afterwards.
 */
package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.CatalogDb;
import tv.onde.player.data.Channel;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.player.PlayerActivity;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LiveTest {
    /**
     * Half an hour in milliseconds, 1 800 000, the length of one programme slot in the stub's
     * guide.
     */
    private static final long SLOT = 30 * 60_000L;
    private ProviderStub p;
    private Application app;
    private long sid;

    @Before public void setUp() throws Exception {
        p = ProviderStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sid = TestEnv.addSource(app, p);
    }

    @After public void tearDown() { p.stop(); }

    /** Names of the channels the screen lists. */
    public static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items, so channels that are not laid out are counted too.
        for (Channel c : ((ChannelAdapter) ((RecyclerView) a.findViewById(R.id.channels)).getAdapter()).items()) out.add(c.name);
        return out;
    }

    /** The list row showing text, once laid out. */
    public static View row(Activity a, int list, String text) {
        RecyclerView rv = a.findViewById(list);
        // The one-element array lets the polling lambda hand back the row it found.
        View[] found = new View[1];
        step(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                ArrayList<View> hits = new ArrayList<>();
                rv.getChildAt(i).findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT);
                // Every child is scanned, so if several rows match, the last one is returned.
                if (!hits.isEmpty()) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Steps the clock 100 ms at a time (debounces, the player threads) until the condition holds. */
    public static void step(BooleanSupplier condition) {
        // Steps of 100 ms are enough for search debounces and player callbacks to run between
        // checks.
        TestEnv.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return condition.getAsBoolean(); });
    }

    public static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** The stub's programme title for the slot starting at t (UTC). */
    static String title(String channel, String word, long t) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, "Sport Plus", "match" and a slot starting at 14:30 UTC give "Sport Plus
        // match 14:30".
        return channel + " " + word + " " + f.format(t);
    }

    @Test public void channelsByCategoryAndSearchWithNowAndNext() {
        Activity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        TextView search = a.findViewById(R.id.search);
        search.setText("premiere");
        step(() -> names(a).equals(List.of("Télé Première")));
        // Integer division rounds down to the start of the current slot, so 10:47 becomes 10:30.
        long now = System.currentTimeMillis() / SLOT * SLOT;
        View tile = row(a, R.id.channels, "Télé Première");
        TestEnv.until(() -> text(tile, R.id.subtitle).equals(title("Télé Première", "journal", now)));
        // The next programme is the one in the following slot, SLOT later.
        assertEquals(title("Télé Première", "journal", now + SLOT), text(tile, R.id.next_title));
        // The initials are hidden once the channel's logo has loaded.
        TestEnv.until(() -> tile.findViewById(R.id.initials).getVisibility() == View.INVISIBLE);
        assertTrue(((ImageView) tile.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);

        // The search is cleared first so that choosing a category is the only filter left.
        search.setText("");
        row(a, R.id.categories, "Sports").performClick();
        step(() -> names(a).equals(List.of("Sport Plus")));
        View sport = row(a, R.id.channels, "Sport Plus");
        TestEnv.until(() -> text(sport, R.id.subtitle).equals(title("Sport Plus", "match", now)));
        assertEquals(title("Sport Plus", "match", now + SLOT), text(sport, R.id.next_title));
    }

    @Test public void longPressTogglesFavouriteListedByRailAndHome() {
        Activity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // A long press marks the channel as a favourite without opening it.
        row(a, R.id.channels, "Sport Plus").performLongClick();
        a.findViewById(R.id.nav_favorites).performClick();
        TestEnv.until(() -> names(a).equals(List.of("Sport Plus")));

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.action_favorites).performClick();
        // The home favourites action opens LiveActivity with an intent that lists favourites only.
        Activity fav = Robolectric.buildActivity(LiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestEnv.until(() -> names(fav).equals(List.of("Sport Plus")));
        row(fav, R.id.channels, "Sport Plus").performLongClick();
        // A second long press removes the favourite, leaving the list empty.
        TestEnv.until(() -> names(fav).isEmpty());
        assertEquals(a.getString(R.string.favorites_empty), ((TextView) fav.findViewById(R.id.empty)).getText().toString());
    }

    public static Player player(Activity a, int id) { return ((PlayerView) a.findViewById(id)).getPlayer(); }

    @Config(qualifiers = "w1280dp-h720dp-land")
    @Test public void widePreviewsFirstPressAndOpensPlayerOnSecondOrWatch() {
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity a = c.get();
        row(a, R.id.categories, "News").performClick();
        row(a, R.id.channels, "News One").performClick();
        TestEnv.until(() -> player(a, R.id.preview_player) != null);
        Player preview = player(a, R.id.preview_player);
        // The preview must play the live stream of the channel that was pressed, stream 101.
        assertTrue(preview.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/demo/s3cret%20pass/101.m3u8"));
        step(() -> preview.getPlaybackState() == Player.STATE_READY);

        row(a, R.id.channels, "News One").performClick();
        // A second press on the same channel releases the preview and opens PlayerActivity.
        assertNull(player(a, R.id.preview_player));
        Intent full = shadowOf(a).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        TestEnv.until(() -> text(player.getWindow().getDecorView(), R.id.ctl_title).equals("News One"));

        a.findViewById(R.id.info_watch).performClick();
        // The info panel's watch button also opens the full player.
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        row(a, R.id.channels, "Télé Première").performClick();
        TestEnv.until(() -> player(a, R.id.preview_player) != null);
        // Pausing the screen releases the preview player.
        c.pause();
        assertNull(player(a, R.id.preview_player));
    }

    @Test public void replayListsArchiveChannelsThenPastProgrammesThenPlaysTimeshift() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tile_replay).performClick();
        Activity live = Robolectric.buildActivity(LiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Opened from the replay tile, the screen lists only channels that have an archive.
        TestEnv.until(() -> names(live).equals(List.of("News One", "Télé Première")));
        row(live, R.id.channels, "News One").performClick();

        Activity replay = Robolectric.buildActivity(ReplayActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        long last = System.currentTimeMillis() / SLOT * SLOT;
        // The row for the programme four slots before the current slot start is looked up; with
        // the current slot at 10:30 that is 08:30.
        View first = row(replay, R.id.grid, title("News One", "news", last - 4 * SLOT));
        // The archive grid holds five programmes for this channel.
        assertEquals(5, ((RecyclerView) replay.findViewById(R.id.grid)).getAdapter().getItemCount());
        first.performClick();

        Activity vod = Robolectric.buildActivity(VodPlayerActivity.class, shadowOf(replay).getNextStartedActivity()).setup().get();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timeshift request carries a 30-minute length and a start formatted in UTC as
        // yyyy-MM-dd:HH-mm, followed by the stream id.
        String path = "/timeshift/demo/s3cret%20pass/30/" + f.format(last - 4 * SLOT) + "/101.ts";
        // The six-second recording plays to its end, which closes the player.
        step(vod::isFinishing);
        // The request log proves the player asked for the timeshift recording of the chosen
        // programme.
        assertTrue(p.requests.contains(path));
    }

    /** A failed refresh of a due schedule keeps showing it. */
    @Test public void failedRefreshKeepsCachedGuide() throws Exception {
        long now = System.currentTimeMillis();
        // A stored schedule on air for hours, fetched so long ago that it falls due in two seconds.
        CatalogDb.get(app).getWritableDatabase().execSQL("INSERT INTO epg_programmes (source_id, stream_id, start_ms, stop_ms, title) VALUES (?, '101', ?, ?, 'Cached')",
                new Object[]{sid, now - SLOT, now + 10 * 60 * 60_000L});
        CatalogDb.get(app).getWritableDatabase().execSQL("INSERT OR REPLACE INTO epg_fetches VALUES (?, '101', ?)",
                new Object[]{sid, now - 3 * 60 * 60_000L + 2000});
        EpgStore epg = EpgStore.get(app);
        int[] updates = new int[1];
        // The listener counts updates, so each request's completion can be awaited.
        epg.addListener((s, id) -> updates[0]++);
        epg.request(sid, "101", null);
        // The first request comes while the schedule is still fresh and reports one update.
        TestEnv.until(() -> updates[0] == 1);
        // With the server stopped, the refresh of the now-due schedule cannot succeed.
        p.stop();
        // 2.5 s is longer than the 2 s margin, so the stored schedule is due when it is requested
        // again.
        Thread.sleep(2500);
        epg.request(sid, "101", null);
        // The failed refresh still reports an update.
        TestEnv.until(() -> updates[0] == 2);
        // After the failure, peek still returns the stored programme.
        assertEquals("Cached", epg.peek(sid, "101").get(0).title);
    }
}
