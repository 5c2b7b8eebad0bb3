package tv.onde.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.onde.player.R;

/** Static description of the left rail's entries and navigation between them. */
final class Nav {
    /**
     * Indices into IDS, ICONS and LABELS, so the three arrays must keep this order. SETTINGS sits
     * on the nav_sources view.
     */
    static final int LIVE = 0, MOVIES = 1, SERIES = 2, FAVORITES = 3, SETTINGS = 4, REPLAY = 5;

    private static final int[] IDS = {
            R.id.nav_live, R.id.nav_movies, R.id.nav_series,
            R.id.nav_favorites, R.id.nav_sources, R.id.nav_replay};
    private static final int[] ICONS = {
            R.drawable.ic_tv, R.drawable.ic_movie, R.drawable.ic_series,
            R.drawable.ic_star, R.drawable.ic_settings, R.drawable.ic_history};
    private static final int[] LABELS = {
            R.string.nav_live, R.string.nav_movies, R.string.nav_series,
            R.string.nav_favorites, R.string.nav_settings, R.string.nav_replay};

    /** Intent extras opening Live directly on favorites or replay. */
    static final String EXTRA_FAVORITES = "open_favorites";
    static final String EXTRA_REPLAY = "open_replay";

    private Nav() {}

    /**
     * Lets the active Activity claim some rail entries for itself.
     * Returning true from {@link #handle} consumes the click; false falls
     * through to the default navigation.
     */
    interface LocalHandler {
        boolean handle(int index);
    }

    static void bind(Activity act, int active, LocalHandler local) {
        // Very short screens hide the rail logo.
        View logo = act.findViewById(R.id.rail_logo);
        if (logo != null && act.getResources().getConfiguration().screenHeightDp < 420) {
            logo.setVisibility(View.GONE);
        }
        for (int i = 0; i < IDS.length; i++) {
            View v = act.findViewById(IDS[i]);
            // A screen may omit rail entries; missing ones are skipped.
            if (v == null) continue;
            ((ImageView) v.findViewById(R.id.nav_icon)).setImageResource(ICONS[i]);
            ((TextView) v.findViewById(R.id.nav_label)).setText(LABELS[i]);
            v.setContentDescription(act.getString(LABELS[i]));
            v.setSelected(i == active);
            final int index = i;
            v.setOnClickListener(x -> {
                if (local != null && local.handle(index)) return;
                go(act, index, active);
            });
        }
    }

    /** Marks {@code active} as the current section from inside an Activity. */
    static void select(Activity act, int active) {
        for (int i = 0; i < IDS.length; i++) {
            View v = act.findViewById(IDS[i]);
            if (v != null) v.setSelected(i == active);
        }
    }

    private static void go(Activity from, int index, int active) {
        if (index == active) return;   // already here
        Intent i;
        switch (index) {
            case LIVE:
            case FAVORITES:
            case REPLAY:
                i = new Intent(from, LiveActivity.class);
                // Both extras are always put, with at most one true.
                i.putExtra(EXTRA_FAVORITES, index == FAVORITES);
                i.putExtra(EXTRA_REPLAY, index == REPLAY);
                break;
            case MOVIES: i = new Intent(from, MoviesActivity.class); break;
            case SERIES: i = new Intent(from, SeriesActivity.class); break;
            // Covers SETTINGS and any unknown index.
            default:     i = new Intent(from, SettingsActivity.class); break;
        }
        // An existing instance is brought forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        from.startActivity(i);
    }
}
