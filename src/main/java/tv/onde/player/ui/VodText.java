/*
 * Formats VOD metadata into short display strings: runtime, rating, genres, remaining time and a
 * playback clock, with meta joining the optional pieces into one line. Most formatters return null
 * for missing or non-positive input, which meta then drops.
 */
package tv.onde.player.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.onde.player.R;

final class VodText {

    private VodText() { }

    /** Localised runtime, or null if unknown. */
    static String duration(Context c, long seconds) {
        // Seconds are rounded to whole minutes: 5430 s becomes 91 min, which is shown as 1 hour
        // with the minutes padded to "31".
        if (seconds <= 0) return null;
        long m = Math.round(seconds / 60.0);
        if (m < 60) return c.getString(R.string.vod_minutes, m);
        return c.getString(R.string.vod_hours_minutes, m / 60, String.format(Locale.ROOT, "%02d", m % 60));
    }

    static String rating(double coverRating) {
        if (coverRating <= 0) return null;
        // Uses the default locale, so the decimal separator follows the device: 7.84 shows as 7.8
        // or 7,8.
        return String.format(Locale.getDefault(), "%.1f", coverRating);
    }

    /** First two genres only, normalised ("Drama, Thriller"). */
    static String genres(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        // Commas, slashes and pipes all count as separators, and spaces around them are removed;
        // blank pieces are skipped and do not count toward the two kept.
        String[] parts = raw.split("\\s*[,/|]\\s*");
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            String t = p.trim();
            if (t.isEmpty()) continue;
            if (n > 0) out.append(", ");
            out.append(t);
            if (++n == 2) break;
        }
        return out.length() == 0 ? null : out.toString();
    }

    /** Joins the values with a middle dot, skipping whatever is missing. */
    static String meta(String... parts) {
        List<String> kept = new ArrayList<>();
        for (String p : parts) if (p != null && !p.trim().isEmpty()) kept.add(p.trim());
        return String.join("  ·  ", kept);
    }

    static String remaining(Context c, long positionMs, long durationMs) {
        if (durationMs <= 0 || positionMs <= 0) return null;
        // Remaining time is rounded to minutes but never shown below 1, so a position at or past
        // the duration also yields 1.
        long min = Math.max(1, Math.round((durationMs - positionMs) / 60000.0));
        return c.getString(R.string.vod_remaining, min);
    }

    /** H:MM:SS / M:SS from milliseconds. */
    static String clock(long ms) {
        // Negative input clamps to 0:00, and hours appear only from 3600 s; for example 3725000 ms
        // gives 1:02:05.
        long s = Math.max(0, ms / 1000);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }
}
