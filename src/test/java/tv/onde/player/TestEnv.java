/*
 * Helpers shared by the Robolectric tests. reset clears the static state of the app's singletons
 * between tests. until drives the main looper while polling a condition. addSource imports
 * ProviderStub's account through ImportJob and waits on it with until.
 */
package tv.onde.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.LruCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tv.onde.player.data.ImportJob;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.stubs.ProviderStub;

/** Shared test helpers. */
public final class TestEnv {
    private TestEnv() {}

    /** Classes whose static state outlives a test in Robolectric's sandbox. */
    private static final String[] SINGLETONS = {
            "tv.onde.player.data.CatalogDb", "tv.onde.player.epg.EpgStore", "tv.onde.player.data.ImportJob",
            "tv.onde.player.epg.XmltvImport", "tv.onde.player.data.CatalogSync", "tv.onde.player.data.MovieInfoCache",
            "tv.onde.player.data.SeriesInfoCache", "tv.onde.player.image.ImageLoader", "tv.onde.player.data.OndeServer",
    };

    /** Drops every singleton and cache a previous test left (called by TestOndeApp before each test). */
    static void reset() {
        // Classes are looked up by name, so a renamed class surfaces as ClassNotFoundException and
        // fails the reset with an AssertionError.
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    // Primitive statics are left alone since they can't be nulled; every other
                    // static field is handled, private ones included after setAccessible.
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    // An open database helper is closed so the next test opens a fresh database;
                    // the checks below still run, and they null the field when it isn't final.
                    if (v instanceof android.database.sqlite.SQLiteOpenHelper) ((android.database.sqlite.SQLiteOpenHelper) v).close();
                    // Containers are emptied in place, which also covers final ones; other values
                    // are set to null only when the field isn't final, so final ones keep their
                    // value.
                    if (v instanceof LruCache) ((LruCache<?, ?>) v).evictAll();
                    else if (v instanceof Map) ((Map<?, ?>) v).clear();
                    else if (v instanceof Collection) ((Collection<?>) v).clear();
                    else if (!Modifier.isFinal(f.getModifiers())) f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs main-looper tasks until the condition holds; fails after 15 s. */
    public static void until(BooleanSupplier condition) {
        // A deadline of 15 seconds of wall time, checked before each round.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // One round runs everything queued on the main looper, then sleeps 10 ms so background
            // threads can post more work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle after the condition holds runs what is still queued, so callers see a
        // settled main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Imports the stub's account as a new source, as AddSourceActivity does; returns its id. */
    public static long addSource(Context context, ProviderStub provider) {
        ImportJob job = ImportJob.start(context, 0, "Demo",
                new XtreamCredentials(provider.baseUrl(), ProviderStub.USER, ProviderStub.PASS));
        // The wait ends when the job leaves RUNNING, on success or failure; any end other than
        // DONE fails with the job's error.
        until(() -> job.state() != ImportJob.State.RUNNING);
        if (job.state() != ImportJob.State.DONE) throw new AssertionError("import failed: " + job.error());
        return job.sourceId();
    }
}
