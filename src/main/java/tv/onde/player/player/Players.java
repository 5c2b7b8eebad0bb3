/*
 * Builds the ExoPlayer used by the live preview and the full-screen live player. It applies the
 * buffer and language settings with the two static helpers. It also resolves the live stream
 * extension from the settings and the source's default. The HTTP source sends the Xtream user
 * agent, with fixed timeouts and no redirects across protocols.
 */
package tv.onde.player.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import tv.onde.player.data.Settings;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.XtreamClient;

/** What the players share: buffering, track languages, and the live player with its stream format. */
final class Players {

    private Players() {}

    /** The media3 defaults for the normal buffer; the large one holds more before and while playing. */
    static LoadControl loadControl(Settings settings) {
        // Any buffer setting other than the large one keeps the media3 defaults.
        if (!Settings.BUFFER_LARGE.equals(settings.buffer())) return new DefaultLoadControl();
        // The arguments are the minimum buffer (60 s), the maximum buffer (120 s), the buffer
        // needed to start (5 s) and the buffer needed to resume after a rebuffer (10 s).
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(60_000, 120_000, 5_000, 10_000)
                .build();
    }

    /** Preferred audio and subtitle languages; subtitles are switched off when their setting is "off". */
    static void applyLanguages(ExoPlayer player, Settings settings) {
        // A null result means the subtitles setting is off, which disables the text track type
        // below.
        String text = Settings.resolve(settings.subtitleLanguage());
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(Settings.resolve(settings.audioLanguage()))
                .setPreferredTextLanguage(text)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, text == null)
                .build());
    }

    /** A player for live channels, built as VodPlayerActivity builds its own. */
    static ExoPlayer live(Context context, Settings settings) {
        // never follow redirects across protocols
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(XtreamClient.USER_AGENT)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(false);
        // With the true flag the player handles audio focus itself, and it pauses when the audio
        // output becomes noisy.
        ExoPlayer player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                        .setDataSourceFactory(http))
                .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                .build(),
                        true) // handleAudioFocus
                .setHandleAudioBecomingNoisy(true)
                .setLoadControl(loadControl(settings))
                .build();
        // Applied after build, since the track selection parameters live on the player.
        applyLanguages(player, settings);
        return player;
    }

    /**
     * Extension of the source's live streams as the live-format setting resolves it ("m3u8" or
     * "ts"). Reads the database, so never on the main thread.
     */
    static String liveExtension(Context context, long sourceId) {
        String sourceDefault = null;
        // Scans all sources; when none has the id, null goes to the settings as the source
        // default.
        for (Source s : new SourceRepository(context).sources()) {
            if (s.id == sourceId) sourceDefault = s.liveExtension;
        }
        return new Settings(context).liveExtension(sourceDefault);
    }
}
