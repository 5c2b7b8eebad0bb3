/*
 * Wraps the provider's series detail call (seasons and episodes) with an in-memory cache for the
 * process. Screens call peek to show at once what is known, and call load off the main thread to
 * refresh it.
 */
package tv.onde.player.data;

import android.content.Context;
import android.util.LruCache;

import tv.onde.player.xtream.SeriesInfo;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;

/** Series details (seasons and episodes) fetched from the provider, kept in memory for the process. */
public final class SeriesInfoCache {
    /**
     * Each entry counts as one, so at most 100 series stay cached, and the least recently used
     * goes first.
     */
    private static final LruCache<String, SeriesInfo> memory = new LruCache<>(100);

    private SeriesInfoCache() {
    }

    /** What is already in memory, or null; never fetches. */
    public static SeriesInfo peek(long sourceId, String seriesId) {
        return memory.get(key(sourceId, seriesId));
    }

    /**
     * Fetches the details (off the main thread), stores them and returns them. A failure throws and
     * leaves any cached result in place.
     */
    public static SeriesInfo load(Context context, long sourceId, String seriesId) throws XtreamException {
        // Fetches every time, even when an entry exists. The put runs only after a successful
        // fetch.
        SeriesInfo info = new XtreamClient(new SourceRepository(context).credentials(sourceId)).seriesInfo(seriesId);
        memory.put(key(sourceId, seriesId), info);
        return info;
    }

    private static String key(long sourceId, String seriesId) {
        // Includes the source id, so "1:42" and "2:42" stay separate entries.
        return sourceId + ":" + seriesId;
    }
}
