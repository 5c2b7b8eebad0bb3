/*
 * Wraps the provider's movie detail call with an in-memory cache for the process. Screens first
 * call peek on the main thread to show cached details at once, then call load on a background
 * thread to fetch fresh ones.
 */
package tv.onde.player.data;

import android.content.Context;
import android.util.LruCache;

import tv.onde.player.xtream.MovieInfo;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;

/** Movie details fetched from the provider, kept in memory for the process. */
public final class MovieInfoCache {
    /**
     * Without a sizeOf override each entry counts as one, so up to 200 movies stay cached. The
     * least recently used is dropped first.
     */
    private static final LruCache<String, MovieInfo> memory = new LruCache<>(200);

    private MovieInfoCache() {
    }

    /** What is already in memory, or null; never fetches. */
    public static MovieInfo peek(long sourceId, String vodId) {
        return memory.get(key(sourceId, vodId));
    }

    /** Fetches the details (off the main thread), stores them and returns them. */
    public static MovieInfo load(Context context, long sourceId, String vodId) throws XtreamException {
        // Always goes to the provider, even when the movie is already cached. If it throws,
        // nothing is put and the old entry stays.
        MovieInfo info = new XtreamClient(new SourceRepository(context).credentials(sourceId)).movieInfo(vodId);
        memory.put(key(sourceId, vodId), info);
        return info;
    }

    private static String key(long sourceId, String vodId) {
        // Includes the source id, so the same vod id from two sources is kept apart, for example
        // "2:517" against "3:517".
        return sourceId + ":" + vodId;
    }
}
