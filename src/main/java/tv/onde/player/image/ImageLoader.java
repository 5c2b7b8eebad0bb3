package tv.onde.player.image;

import android.widget.ImageView;

/** SKELETON - to be replaced. */
public final class ImageLoader {
    public interface Callback { void done(boolean ok); }
    public static ImageLoader get() { throw new UnsupportedOperationException("skeleton"); }
    public void load(String url, ImageView target, int widthPx, Callback cb) { throw new UnsupportedOperationException("skeleton"); }
    public void clearMemory() { throw new UnsupportedOperationException("skeleton"); }
}
