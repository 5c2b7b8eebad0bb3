package tv.onde.player.epg;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

import tv.onde.player.R;
import tv.onde.player.xtream.Programme;

/**
 * Formatting helpers for the programme timeline.
 */
public final class EpgFormat {

    private EpgFormat() {}

    /** Wall-clock of a programme edge, respecting the user's 12/24-hour preference. */
    public static String time(Context context, long ms) {
        return DateFormat.getTimeFormat(context).format(ms);
    }

    /** Plain time for a start on the same day as {@code now}, the "tomorrow" label otherwise. */
    public static String startLabel(Context context, long startMs, long now) {
        String hhmm = time(context, startMs);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(startMs);
        // Day of year is compared together with the year, in the default time zone, so the same
        // date in another year does not count as today.
        boolean sameDay = c.get(Calendar.YEAR) == s.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == s.get(Calendar.DAY_OF_YEAR);
        return sameDay ? hhmm : context.getString(R.string.epg_tomorrow, hhmm);
    }

    public static String range(Context context, Programme programme) {
        return context.getString(R.string.epg_range, time(context, programme.startMs), time(context, programme.stopMs));
    }

    /** Remaining minutes, rounded up and never below one. */
    public static int minutesLeft(Programme programme, long now) {
        // Ninety seconds left gives ceil(1.5) = 2. A programme already past its stop time still
        // reports 1.
        return (int) Math.max(1, Math.ceil((programme.stopMs - now) / 60000d));
    }
}
