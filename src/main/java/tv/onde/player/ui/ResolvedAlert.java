/*
 * Turns the titles of resolved reports into one sentence and shows it as a notification on a fixed
 * channel and id. Because the id never changes, a newer post replaces the older notification and
 * cancel removes whichever is showing. text is also used for Home's banner, so both carry the same
 * wording.
 */
package tv.onde.player.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import tv.onde.player.R;

/** Tells that reported problems were fixed: the sentence of Home's banner and a notification. */
public final class ResolvedAlert {
    private ResolvedAlert() {}

    /**
     * Channel id; the channel is created on every post, and creating one that already exists does
     * not duplicate it.
     */
    private static final String CHANNEL = "reports";
    /**
     * The single notification id shared by post and cancel.
     */
    private static final int ID = 1;

    /** One title names it; more name the first and count the others. */
    static CharSequence text(Context context, List<String> titles) {
        // titles must hold at least one entry; a null or empty first title gives the generic
        // sentence whatever the count.
        String first = titles.get(0);
        if (first == null || first.isEmpty()) return context.getString(R.string.resolved_body_generic);
        if (titles.size() == 1) return context.getString(R.string.resolved_body, first);
        // Example: three titles give the first title with the number 2 for the others.
        return context.getString(R.string.resolved_body_short, first, titles.size() - 1);
    }

    /** Posts (or replaces) the notification; dropped by the system when notifications are not allowed. */
    public static void post(Context context, List<String> titles) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.notif_channel_reports), NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_check)
                .setContentTitle(context.getString(R.string.resolved_title))
                .setContentText(text(context, titles))
                .setAutoCancel(true)
                .build());
    }

    /**
     * Removes the notification posted by post, whatever its text.
     */
    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(ID);
    }
}
