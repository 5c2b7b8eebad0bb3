/*
 * Plays live and replay streams from ProviderStub through the real player activities, with
 * LiveTest's helpers to find rows, read texts and step the looper. setUp imports the account and
 * registers an MP3 decoder so playback can reach READY under Robolectric. One test checks the .ts
 * URL, the channel number and name, and zapping with D-pad and channel keys, including the wrap
 * from first to last. The other makes replay and live playback fail and checks that neither the
 * error shown nor the log holds the user or password.
 */
package tv.onde.player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.onde.player.ui.LiveTest.player;
import static tv.onde.player.ui.LiveTest.row;
import static tv.onde.player.ui.LiveTest.step;
import static tv.onde.player.ui.LiveTest.text;

import android.app.Activity;
import android.app.Application;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;


import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.Settings;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.ui.LiveActivity;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private ProviderStub p;
    private Application app;
    /**
     * Id of the imported source, used to build the replay URL.
     */
    private long sid;

    @Before public void setUp() throws Exception {
        p = ProviderStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sid = TestEnv.addSource(app, p);
        // Robolectric has no MP3 decoder: this one turns each frame into 1152 silent stereo samples.
        MediaFormat mp3 = new MediaFormat();
        // A codec advertising audio/mpeg, registered so ExoPlayer's decoder lookup finds it.
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // Buffers of 2048 bytes in and 4608 out: 1152 stereo 16-bit samples are 1152 × 2 × 2 =
        // 4608 bytes; each call consumes the whole input and writes zeros.
        ShadowMediaCodec.addDecoder("test.mp3", new ShadowMediaCodec.CodecConfig(2048, 4608, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[4608]);
        }));
        // Decoder lookups are cached, so the cache is cleared for the new codec to be seen.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @After public void tearDown() { p.stop(); }

    @Test public void tsChannelPlaysFullScreenShowsNumberAndNameAndZaps() {
        // Live streams are requested as .ts, which the URL checks below expect.
        new Settings(app).setLiveFormat("ts");
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        row(live, R.id.channels, "Télé Première").performClick();
        // The player is built from the Intent LiveActivity started when the row was clicked.
        Activity a = Robolectric.buildActivity(PlayerActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        // Stream URLs carry the user and password in the path, the password percent-encoded.
        String base = p.baseUrl() + "/live/demo/s3cret%20pass/";
        step(() -> player(a, R.id.player_view) != null && player(a, R.id.player_view).getPlaybackState() == Player.STATE_READY);
        assertEquals(base + "102.ts", player(a, R.id.player_view).getCurrentMediaItem().localConfiguration.uri.toString());
        // Télé Première shows as number 2 and plays stream 102.
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.ctl_number));
        assertEquals("Télé Première", text(a.getWindow().getDecorView(), R.id.ctl_title));

        // Up moves on to Sport Plus, stream 103.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("Sport Plus", text(a.getWindow().getDecorView(), R.id.ctl_title));
        step(() -> player(a, R.id.player_view).getPlaybackState() == Player.STATE_READY);
        assertEquals(base + "103.ts", player(a, R.id.player_view).getCurrentMediaItem().localConfiguration.uri.toString());
        // Channel down then D-pad down step back twice, from Sport Plus to News One.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("News One", text(a.getWindow().getDecorView(), R.id.ctl_title));
        // Down from the first channel wraps to the last.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("Nuit Rouge XXX", text(a.getWindow().getDecorView(), R.id.ctl_title));
        assertEquals(base + "105.ts", player(a, R.id.player_view).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /**
     * True when a text holds neither the stub's user nor the start of its password, so a partial
     * leak also fails.
     */
    static boolean clean(String s) { return !s.contains(ProviderStub.USER) && !s.contains("s3cret"); }

    @Test public void playbackErrorsShowNoCredentials() throws Exception {
        // A catch-up of a channel without archive: the provider answers 404.
        String url = new SourceRepository(app).credentials(sid).timeshiftUrl("103", "2026-01-01 10:00:00", 30);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        VodPlayerActivity.startReplay(from, sid, "Match", "Sport Plus", url);
        Activity vod = Robolectric.buildActivity(VodPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        TextView vodError = vod.findViewById(R.id.player_error);
        // Expected text: the network error message filled with ExoPlayer's error code name.
        String shown = app.getString(R.string.player_error_network, "ERROR_CODE_IO_BAD_HTTP_STATUS");
        step(() -> vodError.getText().toString().equals(shown));
        // Every log line under the OndeVod tag must be free of the credentials.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("OndeVod")) assertTrue(l.msg, clean(l.msg));

        // Live: the provider goes away once the channel list is read.
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        row(live, R.id.channels, "News One").performClick();
        // Stopped after the channel list is read but before the player starts, so connecting to
        // the stream fails.
        p.stop();
        Activity a = Robolectric.buildActivity(PlayerActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        TextView error = a.findViewById(R.id.player_error);
        step(() -> error.getVisibility() == View.VISIBLE);
        String text = error.getText().toString();
        // startsWith, because the message goes on with the player's own error text.
        assertTrue(text, text.startsWith(app.getString(R.string.player_error_network, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED")));
        assertTrue(text, clean(text));
        // The player's own message follows, redacted.
        assertTrue(text, text.contains("ConnectException"));
    }
}
