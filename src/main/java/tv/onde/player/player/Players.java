package tv.onde.player.player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;

import tv.onde.player.data.Settings;

/** SKELETON - to be replaced. */
final class Players {
    static LoadControl loadControl(Settings settings) { throw new UnsupportedOperationException("skeleton"); }
    static void applyLanguages(ExoPlayer player, Settings settings) { throw new UnsupportedOperationException("skeleton"); }
}
