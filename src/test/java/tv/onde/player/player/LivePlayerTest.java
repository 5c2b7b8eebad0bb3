package tv.onde.player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.Settings;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private ProviderStub p;
    private Application app;
    private long sid;

    @Before public void setUp() throws Exception {
        p = ProviderStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sid = TestEnv.addSource(app, p);
        android.media.MediaFormat f = new android.media.MediaFormat();
        f.setString(android.media.MediaFormat.KEY_MIME, "audio/mpeg");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName("test.mp3")
            .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("test.mp3", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(2048, 4608, (in, out) -> { in.position(in.limit()); out.put(new byte[4608]); }));
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
    }

    @After public void tearDown() { p.stop(); }

    static Player ready(Activity a) {
        long end = System.currentTimeMillis() + 20000;
        PlayerView v = a.findViewById(R.id.player_view);
        while (v.getPlayer() == null || v.getPlayer().getPlaybackState() != Player.STATE_READY) {
            if (v.getPlayer() != null && v.getPlayer().getPlaybackState() == 4) { System.out.println("TRACKS " + v.getPlayer().getCurrentTracks().getGroups().size()); for (androidx.media3.common.Tracks.Group g : v.getPlayer().getCurrentTracks().getGroups()) System.out.println(" G " + g.getMediaTrackGroup().getFormat(0) + " sel=" + g.isSelected() + " sup=" + g.getTrackSupport(0)); System.out.println("POS " + v.getPlayer().getCurrentPosition() + " dur " + v.getPlayer().getDuration()); throw new AssertionError("ended"); }
            if (System.currentTimeMillis() > end) throw new AssertionError("not ready: " + (v.getPlayer() == null ? "no player" : v.getPlayer().getPlaybackState() + " " + v.getPlayer().getPlayerError()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return v.getPlayer();
    }

    private void play(String format, String ext) {
        new Settings(app).setLiveFormat(format);
        Activity live = Robolectric.buildActivity(tv.onde.player.ui.LiveActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = live.findViewById(R.id.channels);
        TestEnv.until(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = shadowOf(live).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        Player pl = ready(a);
        for (androidx.media3.common.Tracks.Group g : pl.getCurrentTracks().getGroups()) System.out.println(" G " + g.getMediaTrackGroup().getFormat(0) + " sel=" + g.isSelected() + " sup=" + g.getTrackSupport(0));
        System.out.println("URI " + pl.getCurrentMediaItem().localConfiguration.uri + " reqs " + p.requests);
        assertTrue(pl.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/demo/s3cret%20pass/101." + ext));
    }

    @Test public void ts() { play("ts", "ts"); }
    @Test public void hls() { play("auto", "m3u8"); }
}
