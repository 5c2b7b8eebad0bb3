/*
 * Runs at most one catalogue download per source and kind on the shared io pool. The work is done
 * by MediaRepository.sync with an XtreamClient built from the source's stored credentials.
 * Progress counts are recorded in a map that screens can poll, and they are also posted to
 * listeners on the main thread. The key is removed before onSyncDone is posted. A screen that was
 * away therefore reads isRunning and runningCount, and one that is listening gets the callbacks.
 */
package tv.onde.player.data;

import android.content.Context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.onde.player.OndeApp;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamException;

/**
 * Background catalogue sync of one (source, kind), independent of the screens. Screens listen while
 * they are resumed and read the running state and count when they come back.
 */
public final class CatalogSync {

    public interface Listener {
        void onSyncProgress(long sourceId, String kind, int count);
        void onSyncDone(long sourceId, String kind, XtreamException error);
    }

    private static CatalogSync instance;

    /**
     * Already the application context (see get), so the background worker holds no screen.
     */
    private final Context app;
    /** Running syncs by key, with the last count they reported. */
    private final Map<String, Integer> running = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so screens may add or remove themselves while a posted callback loops over
     * the set.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    private CatalogSync(Context ctx) {
        app = ctx;
    }

    /** Process-wide instance bound to the application context. */
    public static synchronized CatalogSync get(Context context) {
        if (instance == null) instance = new CatalogSync(context.getApplicationContext());
        return instance;
    }

    /** Starts a sync unless the same (source, kind) is already running; returns at once. */
    public void start(long sourceId, String kind) {
        String k = key(sourceId, kind);
        // The key is marked before the worker is queued, so isRunning is true as soon as this
        // returns, and a second start while it runs does nothing.
        if (running.putIfAbsent(k, 0) != null) return;
        // Credentials are read and the client is built on the worker, so a source that cannot be
        // read fails inside the try and not in the caller.
        OndeApp.io().execute(() -> {
            XtreamException error = null;
            try {
                new MediaRepository(app).sync(sourceId, kind,
                        new XtreamClient(new SourceRepository(app).credentials(sourceId)), count -> {
                            // Recorded before the callback is posted, so a screen that polls
                            // runningCount never lags behind the listeners.
                            running.put(k, count);
                            OndeApp.runOnMain(() -> {
                                for (Listener l : listeners) l.onSyncProgress(sourceId, kind, count);
                            });
                        });
            } catch (XtreamException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new XtreamException(DiagnosticCode.UNKNOWN, e);
            }
            // Cleared before the listeners hear it: onSyncDone reloads and reads isRunning.
            running.remove(k);
            // Copied to a final local so the posted lambda can capture it. It is null on success.
            XtreamException result = error;
            OndeApp.runOnMain(() -> {
                for (Listener l : listeners) l.onSyncDone(sourceId, kind, result);
            });
        });
    }

    public boolean isRunning(long sourceId, String kind) {
        // True from the moment start returns until just before onSyncDone is posted.
        return running.containsKey(key(sourceId, kind));
    }

    /** Items stored so far by the running sync, 0 when none reported yet or nothing runs. */
    public int runningCount(long sourceId, String kind) {
        Integer n = running.get(key(sourceId, kind));
        return n == null ? 0 : n;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private static String key(long sourceId, String kind) {
        // Example: source 3 and series give "3:series".
        return sourceId + ":" + kind;
    }
}
