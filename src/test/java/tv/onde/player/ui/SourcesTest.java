package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.CatalogDb;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.epg.XmltvImport;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ProviderStub p;

    @After public void stop() { p.stop(); }

    /** Robolectric's default network lacks the internet capability Net.isOnline asks for. */
    @Before public void start() throws Exception {
        p = ProviderStub.start(0);
    }

    private static void type(Activity a, int field, String s) { ((TextView) a.findViewById(field)).setText(s); }
    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private long count(String table, long id) {
        return DatabaseUtils.longForQuery(CatalogDb.get(app).getReadableDatabase(),
                "SELECT COUNT(*) FROM " + table + " WHERE source_id = " + id, null);
    }

    /** Waits until the list shows n rows (layout passes run on the main looper's clock). */
    private static void rows(RecyclerView list, int n) {
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getChildCount() == n;
        });
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long requests(String part) { return p.requests.stream().filter(r -> r.contains(part)).count(); }

    @Test
    public void listSwitchRefreshAndDelete() {
        long first = TestEnv.addSource(app, p);
        long second = TestEnv.addSource(app, p);
        SourceRepository repo = new SourceRepository(app);
        SourcesActivity s = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        RecyclerView list = s.findViewById(R.id.list);
        rows(list, 2);
        View top = list.getChildAt(0);
        assertEquals(View.VISIBLE, top.findViewById(R.id.active_badge).getVisibility());
        assertEquals(s.getString(R.string.source_stats, "5", "4") + "\n" + s.getString(R.string.source_stats_vod_later),
                text(top, R.id.stats));
        list.getChildAt(1).findViewById(R.id.use).performClick();
        TestEnv.until(s::isFinishing);
        assertEquals(first, repo.activeSource().id);

        SourcesActivity s2 = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        RecyclerView list2 = s2.findViewById(R.id.list);
        rows(list2, 2);
        list2.getChildAt(0).findViewById(R.id.refresh).performClick();
        TestEnv.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(s2.getString(R.string.source_refresh_done, "5"), ShadowToast.getTextOfLatestToast());
        assertEquals(3, requests("get_live_streams"));

        list2.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm();
        rows(list2, 1);
        assertEquals(second, repo.activeSource().id);

        // The guide caches the account; once the source is gone it must not fetch with it again.
        EpgStore epg = EpgStore.get(app);
        epg.request(second, "101", null);
        TestEnv.until(() -> epg.peek(second, "101") != null);
        list2.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm();
        TestEnv.until(() -> shadowOf(s2).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
        epg.request(second, "102", null);
        TestEnv.until(() -> epg.peek(second, "102") != null);
        assertEquals(0, requests("stream_id=102"));
    }

    @Test
    public void homeCountsRefreshGuideAndBack() throws Exception {
        long id = TestEnv.addSource(app, p);
        new MediaRepository(app).sync(id, "movie", new XtreamClient(new SourceRepository(app).credentials(id)), n -> { });
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String live = h.getString(R.string.channel_count, "5");
        TestEnv.until(() -> live.equals(text(h.findViewById(R.id.tile_live), R.id.tile_count)));
        assertEquals(h.getString(R.string.home_movies, "4"), text(h.findViewById(R.id.tile_movies), R.id.tile_count));
        assertEquals(h.getString(R.string.channel_count, "2"), text(h.findViewById(R.id.tile_replay), R.id.tile_count));

        h.findViewById(R.id.action_guide).performClick();
        TestEnv.until(() -> ShadowToast.getLatestToast() != null);
        assertNotEquals(h.getString(R.string.guide_refresh_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(count("epg_programmes", id) > 0);

        ShadowToast.reset();
        h.findViewById(R.id.action_refresh).performClick();
        TestEnv.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(h.getString(R.string.source_refresh_done, "5"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests("get_live_streams"));
        // A refreshed source also reloads its guide, silently.
        TestEnv.until(() -> requests("xmltv.php") == 2 && !XmltvImport.isRunning());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        h.dispatchKeyEvent(back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.exit_confirm), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(h.isFinishing());
        h.dispatchKeyEvent(back);
        confirm();
        assertTrue(h.isFinishing());
    }

    @Test
    public void pastedLinkFillsTheFormAndAddsAnEncryptedActiveSource() throws Exception {
        AddSourceActivity a = Robolectric.buildActivity(AddSourceActivity.class).setup().get();
        type(a, R.id.field_url, p.baseUrl() + "/get.php?username=demo&password=s3cret%20pass&type=m3u_plus");
        assertEquals(p.baseUrl(), text(a, R.id.field_url));
        assertEquals(ProviderStub.USER, text(a, R.id.field_user));
        assertEquals(ProviderStub.PASS, text(a, R.id.field_password));
        type(a, R.id.field_name, "Mine");
        a.findViewById(R.id.connect).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_panel).getVisibility());
        TestEnv.until(a::isFinishing);
        for (String call : new String[]{"username=demo", "get_live_categories", "get_live_streams"})
            assertTrue(call, p.requests.stream().anyMatch(r -> r.contains(call)));

        assertEquals("Mine 0 0 1", DatabaseUtils.stringForQuery(CatalogDb.get(app).getReadableDatabase(),
                "SELECT name || ' ' || (username_enc = ?) || ' ' || (password_enc = ?) || ' ' || is_active FROM sources",
                new String[]{ProviderStub.USER, ProviderStub.PASS}));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        String five = h.getString(R.string.channel_count, "5");
        TestEnv.until(() -> five.equals(text(h.findViewById(R.id.tile_live), R.id.tile_count)));
    }

    @Test
    public void emptyUrlAndWrongPasswordAreReported() {
        AddSourceActivity a = Robolectric.buildActivity(AddSourceActivity.class).setup().get();
        a.findViewById(R.id.connect).performClick();
        assertEquals(a.getString(R.string.required_url), text(a, R.id.form_error));

        type(a, R.id.field_url, p.baseUrl());
        type(a, R.id.field_user, ProviderStub.USER);
        type(a, R.id.field_password, "wrong");
        a.findViewById(R.id.connect).performClick();
        TestEnv.until(() -> a.findViewById(R.id.error_panel).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.err_auth), text(a, R.id.error_title));
        assertEquals(a.getString(R.string.hint_check_credentials), text(a, R.id.error_hint));
        assertEquals(0, new SourceRepository(app).sourceCount());
    }

    /** A new host drops the source's VOD and guide, and the guide then asks the new host. */
    @Test
    public void editingTheHostDropsVodAndGuideAndRefetchesWithTheNewAccount() throws Exception {
        long id = TestEnv.addSource(app, p);
        MediaRepository media = new MediaRepository(app);
        XtreamClient client = new XtreamClient(new SourceRepository(app).credentials(id));
        media.sync(id, "movie", client, n -> { });
        media.sync(id, "series", client, n -> { });
        EpgStore epg = EpgStore.get(app);
        epg.request(id, "101", null);
        TestEnv.until(() -> epg.peek(id, "101") != null);
        assertTrue(count("epg_programmes", id) > 0);

        ProviderStub moved = ProviderStub.start(0);
        try {
            AddSourceActivity a = Robolectric.buildActivity(AddSourceActivity.class,
                    new Intent(app, AddSourceActivity.class).putExtra(AddSourceActivity.EXTRA_SOURCE_ID, id)).setup().get();
            TestEnv.until(() -> p.baseUrl().equals(text(a, R.id.field_url)));
            type(a, R.id.field_url, moved.baseUrl());
            a.findViewById(R.id.connect).performClick();
            TestEnv.until(a::isFinishing);
            for (String table : new String[]{"vod_items", "vod_sync", "epg_programmes", "epg_fetches"})
                assertEquals(table, 0, count(table, id));
            assertEquals(5L, count("channels", id));

            epg.request(id, "102", null);
            TestEnv.until(() -> epg.peek(id, "102") != null);
            assertTrue(moved.requests.stream().anyMatch(r -> r.contains("get_short_epg")));
        } finally {
            moved.stop();
        }
    }
}
