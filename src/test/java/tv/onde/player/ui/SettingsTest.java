package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.onde.player.ui.SourcesTest.text;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.Parental;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestEnv.until(() -> ((ViewGroup) a.findViewById(R.id.settings_list)).getChildCount() > 0);
        return a;
    }

    private static View row(SettingsActivity a, int title) {
        ViewGroup list = a.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.setting_title);
            if (t != null && t.getText().toString().equals(a.getString(title))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + a.getString(title));
    }

    /** Picks an option in a choice row's dialog (or flips a switch row); the row then shows it. */
    private static void pick(SettingsActivity a, int title, String label) {
        row(a, title).performClick();
        if (label == null) {
            assertFalse(((Switch) row(a, title).findViewById(R.id.setting_switch)).isChecked());
            return;
        }
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
        for (int i = 0; i < options.getChildCount(); i++)
            if (((TextView) options.getChildAt(i)).getText().toString().equals(label)) options.getChildAt(i).performClick();
        assertEquals(label, text(row(a, title), R.id.setting_value));
    }

    private static void done(SettingsActivity a, int title, boolean confirm) {
        ShadowToast.reset();
        row(a, title).performClick();
        if (confirm) SourcesTest.confirm();
        TestEnv.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.settings_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyRowStoresAndShowsItsChoice() {
        SettingsActivity a = open();
        pick(a, R.string.settings_start_screen, a.getString(R.string.nav_live));
        pick(a, R.string.settings_aspect, a.getString(R.string.aspect_zoom));
        pick(a, R.string.settings_resume, null);
        pick(a, R.string.settings_autoplay, null);
        pick(a, R.string.settings_audio_lang, "English");
        pick(a, R.string.settings_sub_lang, "Français");
        pick(a, R.string.settings_buffer, a.getString(R.string.settings_buffer_large));
        pick(a, R.string.settings_live_format, "MPEG-TS");
        pick(a, R.string.settings_epg_list, null);
        pick(a, R.string.settings_epg_offset, "+2 h");
        Settings s = new Settings(app);
        assertEquals("live true false false en fr large ts false 2", s.startScreen() + " " + s.zoom() + " "
                + s.resumePlayback() + " " + s.autoplayNext() + " " + s.audioLanguage() + " " + s.subtitleLanguage()
                + " " + s.buffer() + " " + s.liveFormat() + " " + s.epgInList() + " " + s.epgOffsetHours());
        done(a, R.string.settings_clear_guide, false);
        done(a, R.string.settings_clear_history, true);
        done(a, R.string.settings_clear_images, false);
        row(a, R.string.settings_disclaimer_title).performClick();
        assertEquals(a.getString(R.string.settings_disclaimer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The app language restarts the screens so the new language applies.
        row(a, R.string.settings_app_language).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(1).performClick();
        assertTrue(a.isFinishing());
        SettingsActivity b = open();
        assertEquals("en", s.appLanguage());
        assertEquals("English", text(row(b, R.string.settings_app_language), R.id.setting_value));
        assertFalse("version shown", text(row(b, R.string.settings_version), R.id.setting_value).isEmpty());
    }

    /** Types a PIN in the open PIN dialog; returns its error, or null once it closed. */
    private static String pin(String value) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.pin_input)).setText(value);
        d.findViewById(R.id.pin_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d.isShowing() ? text(d.getWindow().getDecorView(), R.id.pin_error) : null;
    }

    /** Adult live category shown, live channels, adult movie category shown, movies. */
    private String lists(long id) {
        MediaRepository media = new MediaRepository(app);
        SourceRepository repo = new SourceRepository(app);
        return repo.liveCategories(id).stream().anyMatch(c -> "Adult XXX".equals(c.name)) + " "
                + repo.liveChannels(id, "__all__", null).size() + " "
                + media.categories(id, "movie").stream().anyMatch(c -> "Adult XXX".equals(c.name)) + " "
                + media.items(id, "movie", "__all__", null, MediaRepository.Sort.DEFAULT, 0).size();
    }

    @Test
    public void parentalPinOnChangeOffHidesAdultCategories() throws Exception {
        ProviderStub p = ProviderStub.start(0);
        try {
            long id = TestEnv.addSource(app, p);
            new MediaRepository(app).sync(id, "movie", new XtreamClient(new SourceRepository(app).credentials(id)), n -> { });
            assertEquals("true 5 true 4", lists(id));

            SettingsActivity a = open();
            row(a, R.string.parental).performClick();
            assertEquals(a.getString(R.string.pin_four_digits), pin("12"));
            assertNull(pin("1234"));
            assertNull(pin("1234"));
            assertTrue(Parental.active());
            assertTrue(a.isFinishing());
            assertEquals("false 4 false 3", lists(id));

            SettingsActivity b = open();
            assertEquals(b.getString(R.string.settings_on), text(row(b, R.string.parental), R.id.setting_value));
            row(b, R.string.parental_change).performClick();
            assertEquals(b.getString(R.string.pin_wrong), pin("0000"));
            assertNull(pin("1234"));
            assertNull(pin("5678"));
            assertNull(pin("5678"));
            assertTrue(new Parental(app).check("5678"));

            row(b, R.string.parental).performClick();
            assertEquals(b.getString(R.string.pin_wrong), pin("1234"));
            assertNull(pin("5678"));
            assertFalse(Parental.active());
            assertEquals("true 5 true 4", lists(id));
        } finally {
            p.stop();
        }
    }
}
