/*
 * Process start-up sets up what the rest of the app relies on. It keeps the application context,
 * installs the disk cache for HTTP responses, loads the parental flag and starts the automatic
 * guide refresh. It also holds the thread pool and main-thread handler that the data classes use
 * to work in the background and report back to screens. The static context() and io() only work
 * once onCreate has run.
 */
package tv.onde.player;

import android.app.Application;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.onde.player.data.Parental;
import tv.onde.player.epg.XmltvImport;

/** Application: shared background threads, the main-thread handler and the HTTP (image) disk cache. */
public class OndeApp extends Application {

    /**
     * A cached pool makes a new thread whenever all existing ones are busy, so long syncs and
     * imports do not hold up image fetches.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until onCreate runs, so classes that call context() need the application to
        // have started first.
        context = getApplicationContext();
        installHttpCache(this);
        // Loads the PIN state before any list query reads Parental.active().
        new Parental(this);
        XmltvImport.autoRefresh(this);
    }

    /** The application context, for classes that are called without one. */
    public static Context context() {
        return context;
    }

    /** Background threads; a whole import may run on one while screens keep reading. */
    public static ExecutorService io() {
        return IO;
    }

    /** Posts to the main thread, in order, also when called from it. */
    public static void runOnMain(Runnable r) {
        // The runnable is always posted, even on the main thread, so it runs after the current
        // main-thread work has finished and never within it.
        MAIN.post(r);
    }

    /** Installs the HTTP response cache that keeps fetched images on disk. */
    public static void installHttpCache(Context c) {
        try {
            // Keeps up to 64 MiB (64 × 1024 × 1024 bytes) in the "http" folder under the cache
            // directory. Every HttpURLConnection that allows caches goes through it.
            HttpResponseCache.install(new File(c.getCacheDir(), "http"), 64L * 1024 * 1024);
        } catch (IOException ignored) {
            // Without a cache images are simply fetched again.
        }
    }
}
