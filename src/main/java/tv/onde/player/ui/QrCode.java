package tv.onde.player.ui;

import android.graphics.Bitmap;

/** SKELETON - to be replaced. */
final class QrCode {
    static Bitmap render(String text, int sizePx) { throw new UnsupportedOperationException("skeleton"); }
}
