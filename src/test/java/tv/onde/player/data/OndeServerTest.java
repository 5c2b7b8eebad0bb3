/*
 * Drives the app against MakerServerStub and ProviderStub: setUp starts both on free ports and
 * points the app's server setting at MakerServerStub, and tearDown stops them. Tests go through
 * real activities, with helpers that click Home's refresh and wait for it to end, pick a report
 * reason in the player's dialog and wait for its toast, and find a Settings row by title once
 * built. They cover the device code and its QR, the licence row before and after trials end,
 * report delivery and queuing, the resolved banner and notification, and missing or broken server
 * URLs.
 */
package tv.onde.player.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.epg.XmltvImport;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.player.ui.HomeActivity;
import tv.onde.player.ui.SettingsActivity;
import tv.onde.stubs.MakerServerStub;
import tv.onde.stubs.ProviderStub;

/** Device code, licence row, problem reports and their "fixed" banner, against the maker's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OndeServerTest {
    /**
     * Used as the movie name in reports and expected back in the banner text.
     */
    private static final String MOVIE = "Le Dernier Train (2019)";
    private final Application app = RuntimeEnvironment.getApplication();
    private MakerServerStub maker;
    private ProviderStub provider;

    @Before
    public void setUp() throws Exception {
        maker = MakerServerStub.start(0);
        provider = ProviderStub.start(0);
        // Stored with commit, so it holds before any activity or sync reads it.
        point(maker.baseUrl());
    }

    @After
    public void tearDown() {
        maker.stop();
        provider.stop();
    }

    @Test
    public void deviceCodeDialogShowsTheSameCodeWithItsQr() throws Exception {
        // Read once and compared on both rounds, so reopening the dialog must show the same code.
        String code = Device.code(app);
        for (int i = 0; i < 2; i++) {
            row(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.device_code).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(code, ((TextView) d.findViewById(R.id.device_code)).getText().toString());
            // The QR image's pixels are read out and decoded with ZXing; the text must be
            // "ONDETV:" followed by the code.
            Bitmap qr = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.device_qr)).getDrawable()).getBitmap();
            int[] px = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            assertEquals("ONDETV:" + code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
            // Closed before the next round opens a new dialog from a new Settings activity.
            d.dismiss();
        }
    }

    @Test
    public void licenceRowShowsTheTrialThenWhatTheServerSaidAfterARefresh() {
        TestEnv.addSource(app, provider);
        // Before any server answer the row shows the trial with 7 days left, in the plural form
        // chosen for 7.
        assertEquals(app.getResources().getQuantityString(R.plurals.license_days_left, 7, 7), licenceRow());
        // MakerServerStub now ends trials; a Home refresh must bring that answer into the licence
        // row.
        maker.endTrials();
        refresh(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(app.getString(R.string.license_trial_over), licenceRow());
        // A finished trial does not count as a purchase.
        assertFalse(new License(app).purchased());
    }

    @Test
    public void playerReportReachesTheServerOrWaitsForTheNextSync() throws Exception {
        long source = TestEnv.addSource(app, provider);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VodPlayerActivity.startMovie(host, source, "501", MOVIE, null, "mkv", 0);
        // The player is built from the Intent startMovie fired, as the system would start it.
        Activity player = Robolectric.buildActivity(VodPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Row 1 is buffering in Report's reason list; the report goes through and the toast says
        // sent.
        report(player, 1, R.string.report_sent);
        Map<String, String> sent = maker.reports.get(0);
        assertEquals(Device.code(app), sent.get("device"));
        // One string checks the name, type 1 for a movie and the reason key at once.
        assertEquals(MOVIE + "|1|buffering", sent.get("name") + "|" + sent.get("type") + "|" + sent.get("reason"));

        // With the server down, row 6 ("other") can't be delivered, so it is queued and the toast
        // says so.
        maker.stop();
        report(player, 6, R.string.report_queued);
        // maker now refers to a new server on a new port, so the checks below read only what that
        // one received.
        maker = MakerServerStub.start(0);
        point(maker.baseUrl());
        // Two syncs: the first delivers the queued report and the second must not send it again,
        // hence exactly one.
        OndeServer.sync(app);
        OndeServer.sync(app);
        assertEquals(1, maker.reports.size());
        assertEquals("other", maker.reports.get(0).get("reason"));
    }

    @Test
    public void resolvedReportShowsInHomesBannerUntilClosed() {
        TestEnv.addSource(app, provider);
        // Sent directly; resolve(0) then marks the first report on the server as resolved.
        assertTrue(OndeServer.report(app, 1, MOVIE, null, null, "start"));
        maker.resolve(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View banner = home.findViewById(R.id.resolved_banner);
        // The banner shows only after the refresh's sync has fetched the resolved report.
        refresh(home);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.resolved_body, MOVIE),
                ((TextView) home.findViewById(R.id.resolved_text)).getText().toString());
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        // One notification is posted alongside the banner.
        assertEquals(1, notes.size());

        // Closing the banner hides it and clears the notification; a later sync and a new Home
        // must not bring it back, so the close is remembered.
        home.findViewById(R.id.resolved_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, notes.size());
        OndeServer.sync(app);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.resolved_banner).getVisibility());
    }

    @Test
    public void withoutAReachableServerSyncDoesNothingAndNeverThrows() {
        // An empty URL: report returns false and sync sends nothing.
        point("");
        assertFalse(OndeServer.report(app, 2, "Les Ombres · Pilote", null, "ERROR_CODE_IO_BAD_HTTP_STATUS", "sound"));
        OndeServer.sync(app);
        assertTrue(maker.reports.isEmpty());
        // Then a stopped server and a string that is not a URL; sync must return normally in each
        // case.
        maker.stop();
        point(maker.baseUrl());
        OndeServer.sync(app);
        point("not a url");
        OndeServer.sync(app);
        // No check time is stored after these failed syncs, and no resolved titles are waiting.
        assertFalse(app.getSharedPreferences("license", 0).contains("server_checked_at"));
        assertTrue(OndeServer.peekResolved(app).isEmpty());
    }

    private void point(String url) {
        app.getSharedPreferences("onde_server", 0).edit().putString("base_url", url).commit();
    }

    /** Home's refresh action: sync, then the import; waits for both (and the guide after it). */
    private void refresh(HomeActivity home) {
        // Waits for the live tile's count, so Home has finished loading before refresh is clicked.
        TextView live = home.findViewById(R.id.tile_live).findViewById(R.id.tile_count);
        TestEnv.until(() -> live.length() > 0);
        TextView label = home.findViewById(R.id.action_refresh);
        label.performClick();
        // The label switches to source_refreshing as soon as it is clicked; the wait then needs it
        // back at home_refresh and the guide import ended.
        assertEquals(app.getString(R.string.source_refreshing), label.getText().toString());
        TestEnv.until(() -> label.getText().toString().equals(app.getString(R.string.home_refresh))
                && !XmltvImport.isRunning());
    }

    /** Presses the player's report button, picks a reason and waits for the toast. */
    private void report(Activity player, int reason, int toast) {
        player.findViewById(R.id.vctl_report).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(reason).performClick();
        // Compared as text because the latest toast is null before one is shown, which
        // String.valueOf turns into "null".
        TestEnv.until(() -> app.getString(toast).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private String licenceRow() {
        return ((TextView) row(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.license)
                .findViewById(R.id.setting_value)).getText().toString();
    }

    /** The Settings row titled {@code title}, once the rows are built. */
    private View row(Activity settings, int title) {
        ViewGroup list = settings.findViewById(R.id.settings_list);
        View[] found = new View[1];
        // The rows may not exist right after setup, so the search is repeated on each until round;
        // the last matching row wins.
        TestEnv.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.setting_title);
                if (t != null && t.getText().toString().equals(app.getString(title))) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
