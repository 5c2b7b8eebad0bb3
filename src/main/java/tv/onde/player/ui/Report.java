/*
 * Builds the players' dialogs in code. choice inflates a title and one focusable row per option
 * into a dialog without a title bar, and show feeds it the fixed list of report reasons. A picked
 * row dismisses the dialog and passes its index on. show maps that index back to a reason key,
 * sends the report on the app's io executor, then returns to the main thread to toast whether it
 * was sent or queued. Strings are read through the Activity, while the background work keeps only
 * the application context.
 */
package tv.onde.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.OndeServer;

/** Dialogs of the players: a choice among options, and a problem report. */
public class Report {

    /**
     * Receives the position of the picked option, counted from 0 in the order of the options
     * array.
     */
    public interface OnChoice { void chosen(int index); }

    /** Options in a dialog; a pick calls {@code onChoice}, leaving without one calls {@code onCancel}. */
    public static void choice(Activity a, String title, String[] options, OnChoice onChoice, Runnable onCancel) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inf = LayoutInflater.from(a);
        // Inflated without a parent; setContentView below gives it its layout params.
        View dialog = inf.inflate(R.layout.dialog_choice, null, false);
        ((TextView) dialog.findViewById(R.id.choice_title)).setText(title);
        LinearLayout list = dialog.findViewById(R.id.choice_list);
        for (int i = 0; i < options.length; i++) {
            // Inflated against list so the row gets list's layout params, but not attached yet;
            // addView attaches it.
            TextView option = (TextView) inf.inflate(R.layout.item_setting_choice, list, false);
            option.setText(options[i]);
            // Copy of the loop counter for the lambda: with three options the rows report 0, 1 and
            // 2.
            final int index = i;
            option.setOnClickListener(v -> {
                // dismiss does not fire the cancel listener.
                d.dismiss();
                onChoice.chosen(index);
            });
            list.addView(option);
        }
        // Back or a touch outside cancels the dialog and runs onCancel, which is called without a
        // null check and so must not be null.
        d.setOnCancelListener(x -> onCancel.run());
        d.setContentView(dialog);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Wrap content sizes the window to the inflated layout, and the transparent background
            // leaves the layout's own background visible.
            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // Focus goes to the first row after show, so a remote's D-pad starts there; options must
        // hold at least one entry, since getChildAt(0) is null otherwise.
        list.getChildAt(0).requestFocus();
    }

    /**
     * Asks what is wrong, then sends the report to the maker's server (type 1 movie, 2 episode);
     * one that cannot be sent now is queued. Leaving the question sends nothing.
     */
    public static void show(Activity a, int type, String name, String detail, String error) {
        // Keys sent to the server, in the same order as labels: index 1 is "buffering" and index 6
        // is "other".
        String[] reasons = {"start", "buffering", "picture", "sound", "subtitles", "info", "other"};
        int[] labels = {R.string.report_r_start, R.string.report_r_buffering, R.string.report_r_picture,
                R.string.report_r_sound, R.string.report_r_subtitles, R.string.report_r_info,
                R.string.report_r_other};
        String[] options = new String[labels.length];
        for (int i = 0; i < labels.length; i++) options[i] = a.getString(labels[i]);
        // Used by the background task and the toast, so neither holds on to the Activity.
        Context app = a.getApplicationContext();
        // The pick is handed to the io executor, so OndeServer.report runs off the main thread;
        // its boolean says whether the report was delivered.
        choice(a, a.getString(R.string.report_question), options, index -> OndeApp.io().execute(() -> {
            boolean sent = OndeServer.report(app, type, name, detail, error, reasons[index]);
            // Toasts are shown on the main thread, hence runOnMain; false picks the queued
            // message.
            OndeApp.runOnMain(() -> Toast.makeText(app,
                    sent ? R.string.report_sent : R.string.report_queued, Toast.LENGTH_LONG).show());
        }), () -> { });
    }
}
