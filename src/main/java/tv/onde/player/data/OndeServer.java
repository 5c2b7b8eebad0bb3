/*
 * Talks to the app's own backend, whose address is read from private preferences; with no address
 * nothing goes out. Problem reports that cannot be sent are kept as form strings in a preference
 * set, and sync sends them again later. sync also stores the licence state through License and
 * appends newly fixed report titles to a stored JSON list. ResolvedAlert and the resolved listener
 * announce those titles, and peekResolved and takeResolved let screens read and dismiss them.
 * Writes to the queue and the resolved list are synchronized on the class.
 */
package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.onde.player.OndeApp;
import tv.onde.player.ui.ResolvedAlert;

/**
 * Client of the maker's server: problem reports, the licence state and the reports it has fixed.
 * Requests are form-encoded, answers JSON; the install is named by {@link Device#code}.
 * <ul>
 *   <li>{@code POST /reports} device, type, name, detail, error, reason → 2xx when accepted</li>
 *   <li>{@code GET /license?device=&trial_start=} → {@code {"purchased","days_left","label":{lang:text}}}</li>
 *   <li>{@code GET /resolved?device=} → {@code {"titles":[…]}}, each fixed report handed out once</li>
 * </ul>
 */
public final class OndeServer {
    private OndeServer() {}

    // Server address: prefs file "onde_server", key "base_url" (e.g. "http://127.0.0.1:8090"); empty = no server.
    private static final String PREFS = "onde_server";
    /**
     * Used for both connecting and reading, so a dead server holds a sync step for about 4 s per
     * phase, not longer.
     */
    private static final int TIMEOUT_MS = 4000;

    /**
     * Volatile, because a screen sets it while a sync thread may be running. It is read only
     * inside the posted runnable.
     */
    private static volatile Runnable resolvedListener;

    /**
     * Sends the queued reports, stores the licence state and keeps the newly resolved titles.
     * Blocking (call it off the main thread); each step fails quietly and nothing is thrown.
     */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        String base = prefs(app).getString("base_url", "");
        // With no server address nothing is sent, queued reports stay where they are, and the
        // licence and resolved state keep their last values.
        if (base.isEmpty()) return;
        String device = encode(Device.code(app));
        // 1. Queued reports; each accepted one leaves the queue.
        for (String report : new ArrayList<>(prefs(app).getStringSet("queue", Collections.emptySet()))) {
            try {
                request(base + "/reports", report);
                // Removal matches the exact form string. Identical reports were stored once in the
                // set, so one success clears them all.
                queue(app, report, false);
            } catch (Exception ignored) {
            }
        }
        // 2. The licence state, as the server sees it.
        try {
            License license = new License(app);
            // trial_start is sent as License.trialStart() returns it, with no encoding.
            JSONObject state = new JSONObject(request(base + "/license?device=" + device
                    + "&trial_start=" + license.trialStart(), null));
            // A missing purchased or days_left makes getBoolean or getInt throw, so nothing is
            // saved and the previous licence state stays. label may be absent, and then null is
            // passed.
            license.saveServerState(state.getBoolean("purchased"), state.getInt("days_left"),
                    state.optJSONObject("label"));
        } catch (Exception ignored) {
        }
        // 3. Reports fixed since the last sync.
        try {
            JSONArray titles = new JSONObject(request(base + "/resolved?device=" + device, null))
                    .getJSONArray("titles");
            // An empty answer ends the sync here, so no alert is posted and the listener is not
            // called.
            if (titles.length() == 0) return;
            // New titles are appended to those not yet dismissed, so the alert and the stored list
            // hold every pending title, not only the new ones.
            List<String> all = addResolved(app, titles);
            ResolvedAlert.post(app, all);
            // The listener is read on the main thread: the screen may have gone in between.
            OndeApp.runOnMain(() -> {
                Runnable listener = resolvedListener;
                if (listener != null) listener.run();
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends one problem report (type 1 movie, 2 episode). Returns whether the server took it;
     * otherwise, also with no server set, it is queued for the next {@link #sync}.
     */
    public static boolean report(Context context, int type, String name, String detail, String error,
                                 String reason) {
        Context app = context.getApplicationContext();
        // The form is built before the address is checked, so the same string can be queued and
        // sent unchanged later. Null fields become empty values.
        String form = "device=" + encode(Device.code(app)) + "&type=" + type + "&name=" + encode(name)
                + "&detail=" + encode(detail) + "&error=" + encode(error) + "&reason=" + encode(reason);
        String base = prefs(app).getString("base_url", "");
        try {
            if (!base.isEmpty()) {
                request(base + "/reports", form);
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached both when there is no server and when the request failed. The report then waits
        // for the next sync.
        queue(app, form, true);
        return false;
    }

    public static void setResolvedListener(Runnable listener) {
        resolvedListener = listener;
    }

    /** Resolved titles not yet dismissed; never null. */
    public static List<String> peekResolved(Context context) {
        List<String> titles = new ArrayList<>();
        try {
            // Unparseable stored text gives an empty list. A bad element stops the reading and
            // keeps the titles read before it.
            JSONArray stored = new JSONArray(prefs(context).getString("resolved", "[]"));
            for (int i = 0; i < stored.length(); i++) titles.add(stored.getString(i));
        } catch (JSONException ignored) {
        }
        return titles;
    }

    /** Dismisses every pending resolved title. */
    public static synchronized void takeResolved(Context context) {
        prefs(context).edit().remove("resolved").apply();
    }

    /**
     * Synchronized together with takeResolved and queue, so a dismissal cannot run between reading
     * the list and writing it back.
     */
    private static synchronized List<String> addResolved(Context app, JSONArray titles) throws JSONException {
        List<String> all = peekResolved(app);
        for (int i = 0; i < titles.length(); i++) all.add(titles.getString(i));
        prefs(app).edit().putString("resolved", new JSONArray(all).toString()).apply();
        return all;
    }

    private static synchronized void queue(Context app, String form, boolean add) {
        // The set returned by getStringSet is copied before it is changed, because Android
        // preferences must not be given back the same instance they handed out.
        Set<String> queue = new HashSet<>(prefs(app).getStringSet("queue", Collections.emptySet()));
        if (add) queue.add(form);
        else queue.remove(form);
        prefs(app).edit().putStringSet("queue", queue).apply();
    }

    /** GET, or POST of {@code form} when not null; the body of a 2xx answer, else IOException. */
    private static String request(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Any 2xx passes, for example 200 or 204. A redirect or error status such as 302 or
            // 500 throws, and callers treat that as not sent.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /**
     * Null becomes "", so an absent field is sent as an empty value rather than the text "null".
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always present on Java platforms, so this is not expected to be reached.
            throw new AssertionError(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
