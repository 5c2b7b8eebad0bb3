/*
 * Loads pictures into ImageView widgets on the main thread's terms. Work moves to the io pool for
 * downloading and decoding, then back to the main thread to set the bitmap. Decoded bitmaps are
 * shared in one memory LRU keyed by width and URL. The raw bytes are read with caching allowed, so
 * the installed HTTP response cache serves repeats from disk. Each view's tag holds the URL it
 * last asked for, and only that request may still change the view.
 */
package tv.onde.player.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.onde.player.OndeApp;
import tv.onde.player.xtream.XtreamClient;

/**
 * Posters, backdrops and logos into image views. Decoded bitmaps are kept in memory; the fetched
 * bytes go through the HTTP response cache that OndeApp installs, which is the disk cache.
 *
 * <p>The target view is tagged with its URL, so a view recycled for another image before its fetch
 * ends drops the late result.</p>
 */
public final class ImageLoader {

    public interface Callback { void done(boolean ok); }

    private static ImageLoader instance;

    /** Sized in kilobytes: an eighth of the heap. */
    private final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private ImageLoader() {
    }

    public static synchronized ImageLoader get() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /**
     * Shows the image at {@code url} in {@code target}, decoded to about {@code widthPx} wide. Call on
     * the main thread; {@code cb} runs there too, and only if the view still shows this URL. A null
     * URL clears the view and reports failure at once.
     */
    public void load(String url, ImageView target, int widthPx, Callback cb) {
        // The tag is set before the null check, so even a cleared view drops any fetch still
        // running for its old URL.
        target.setTag(url);
        if (url == null) {
            target.setImageDrawable(null);
            cb.done(false);
            return;
        }
        // The width is part of the key, so a small poster decode is never stretched into a hero.
        String key = widthPx + ":" + url;
        Bitmap cached = memory.get(key);
        if (cached != null) {
            target.setImageBitmap(cached);
            cb.done(true);
            return;
        }
        // The previous picture is removed at once, so a recycled view does not show another item's
        // image while it loads.
        target.setImageDrawable(null);
        OndeApp.io().execute(() -> {
            Bitmap bitmap = fetch(url, widthPx);
            // Stored from the io thread; LruCache methods are synchronized. The put happens even
            // when the view has moved on, so the next request for this image is served from
            // memory.
            if (bitmap != null) memory.put(key, bitmap);
            OndeApp.runOnMain(() -> {
                // The view was given another URL meanwhile; that load owns it now.
                if (!url.equals(target.getTag())) return;
                if (bitmap != null) target.setImageBitmap(bitmap);
                cb.done(bitmap != null);
            });
        });
    }

    /** Drops every decoded bitmap; the disk cache stays. */
    public void clearMemory() {
        memory.evictAll();
    }

    /** Null on any failure: HTTP error, network, or bytes that do not decode. */
    private static Bitmap fetch(String url, int widthPx) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Allows the installed HttpResponseCache to answer from disk and to store this
            // response.
            c.setUseCaches(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("User-Agent", XtreamClient.USER_AGENT);
            // Anything but 200 gives null, for example a redirect to another host or a 404.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Read whole, so the response is complete in the cache and can be decoded twice.
            byte[] bytes;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                bytes = out.toByteArray();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // Bytes that are not an image leave outWidth at -1. Returning here avoids a second,
            // useless decode.
            if (o.outWidth <= 0) return null;
            // Halves while the result stays at least widthPx wide: 2000 px for 600 gives 1000.
            int sample = 1;
            while (widthPx > 0 && o.outWidth / (sample * 2) >= widthPx) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
