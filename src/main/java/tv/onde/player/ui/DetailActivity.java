/*
 * Builds the shared detail screen that subclasses fill with data. onCreate inflates the layout,
 * draws it edge to edge behind transparent system bars, binds every view to a protected field, and
 * reads the source and item ids from the launching intent. Subclasses then call the setters below,
 * each of which shows or hides its section depending on whether the value is present. The backdrop
 * starts fully transparent and only becomes visible when showImage's load reports success.
 */
package tv.onde.player.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tv.onde.player.OndeActivity;
import tv.onde.player.R;
import tv.onde.player.image.ImageLoader;

/** Shared hero detail scene for movies and series: full-bleed backdrop, metadata line,
 *  primary actions, overview. Subclasses fill the fields above and load their own data. */
abstract class DetailActivity extends OndeActivity {
    protected static final String EXTRA_SOURCE = "source_id";
    protected static final String EXTRA_ID = "id";
    protected static final String EXTRA_AUTOPLAY = "autoplay";

    protected ImageView backdrop;
    protected TextView title;
    protected TextView meta;
    protected Button play;
    protected Button library;
    protected View trailer;
    protected View resumeBox;
    protected ProgressBar resumeBar;
    protected TextView resumeText;
    protected View restart;
    protected TextView plot;
    protected TextView credits;
    protected View loading;
    protected TextView error;

    /**
     * Set from the intent in onCreate: sourceId is -1 when the extra is absent, and a missing id
     * closes the screen before any further setup.
     */
    protected long sourceId;
    protected String id;

    /**
     * Last URL passed to showImage, so calling it again with the same URL neither reloads nor
     * re-fades the backdrop.
     */
    private String shownImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        View root = findViewById(R.id.root);
        View back = findViewById(R.id.back);
        // Full-bleed hero: content draws edge-to-edge; the scroll is padded for the system bars and
        // the back chip is offset below them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The returned array is read as left, top, right and bottom insets in that order.
            int[] m = Ui.safeInsets(v, insets, false);
            View scroll = findViewById(R.id.detail_scroll);
            // Top padding stays 0 so the backdrop can run under the status bar, while the bottom
            // padding keeps the content clear of the navigation bar.
            scroll.setPadding(m[0], 0, m[2], m[3]);
            ((ViewGroup.MarginLayoutParams) back.getLayoutParams()).topMargin =
                    m[1] + Math.round(8 * getResources().getDisplayMetrics().density);
            ((ViewGroup.MarginLayoutParams) back.getLayoutParams()).leftMargin =
                    m[0] + Math.round(12 * getResources().getDisplayMetrics().density);
            // The margins are changed in place on the existing layout params, so a layout pass
            // must be requested for them to apply. For example, at density 2.0 with a 48 px status
            // bar, the back chip's top margin becomes 48 + 16 = 64 px.
            back.requestLayout();
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
        // On API 30 and newer the window flag gives the edge-to-edge layout; older versions get
        // the same effect through the deprecated system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        else
            //noinspection deprecation
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Transparent bars let the backdrop show through behind both system bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        backdrop = findViewById(R.id.detail_backdrop);
        title = findViewById(R.id.detail_title);
        meta = findViewById(R.id.detail_meta);
        play = findViewById(R.id.detail_play);
        library = findViewById(R.id.detail_library);
        trailer = findViewById(R.id.detail_trailer);
        resumeBox = findViewById(R.id.detail_resume);
        resumeBar = findViewById(R.id.detail_resume_bar);
        resumeText = findViewById(R.id.detail_resume_text);
        restart = findViewById(R.id.detail_restart);
        plot = findViewById(R.id.detail_plot);
        credits = findViewById(R.id.detail_credits);
        loading = findViewById(R.id.detail_loading);
        error = findViewById(R.id.detail_error);

        back.setOnClickListener(v -> finish());
        // Tapping the overview shows the full text in a dialog.
        plot.setOnClickListener(v -> {
            // An empty overview opens no dialog.
            if (plot.getText().length() == 0) return;
            new AlertDialog.Builder(this)
                    .setTitle(title.getText())
                    .setMessage(plot.getText())
                    .setPositiveButton(R.string.close, null)
                    .show();
        });

        sourceId = getIntent().getLongExtra(EXTRA_SOURCE, -1);
        id = getIntent().getStringExtra(EXTRA_ID);
        // Without an item id there is nothing to show, so the activity closes and skips the
        // backdrop and focus setup below.
        if (id == null) {
            finish();
            return;
        }
        // Hidden at first so that showImage's fade runs from 0 to 1.
        backdrop.setAlpha(0f);
        // Initial focus goes to Play, so a D-pad user can press it straight away.
        play.requestFocus();
    }

    /** Fades the hero backdrop in once loaded; a failed load leaves it hidden. */
    protected void showImage(String url) {
        if (url == null || url.equals(shownImage)) return;
        shownImage = url;
        // Decode width is the screen width capped at 1280 px: a 1920 px wide screen loads at 1280,
        // and a 1080 px phone loads at 1080.
        int px = getResources().getDisplayMetrics().widthPixels;
        // On failure the alpha animates to 0, so the backdrop stays invisible instead of showing a
        // broken image.
        ImageLoader.get().load(url, backdrop, Math.min(px, 1280), ok -> backdrop.animate()
                .alpha(ok ? 1f : 0f).setDuration(320).start());
    }

    /** "In your list" toggle: swaps the glyph, selection state and description. */
    protected void setLibrary(boolean inLibrary) {
        library.setCompoundDrawablesRelativeWithIntrinsicBounds(
                inLibrary ? R.drawable.ic_check : R.drawable.ic_add, 0, 0, 0);
        library.setSelected(inLibrary);
        library.setContentDescription(getString(inLibrary ? R.string.vod_remove_from_list : R.string.vod_add_to_list));
    }

    /** Offers the YouTube trailer button only when the metadata names one. */
    protected void setTrailer(String youtubeId) {
        // The listener is set even when the id is null, but the button is then GONE and cannot be
        // tapped.
        trailer.setVisibility(youtubeId == null ? View.GONE : View.VISIBLE);
        trailer.setOnClickListener(v -> {
            // With no app that can handle the watch URL, a short toast is shown instead of
            // crashing.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + youtubeId)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.vod_trailer_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void setCredits(String directors, String cast) {
        // Both values are trimmed, and the cast line goes below the directors line only when both
        // are present. If both are null or blank, the view is hidden.
        StringBuilder b = new StringBuilder();
        if (directors != null && !directors.trim().isEmpty())
            b.append(getString(R.string.vod_director, directors.trim()));
        if (cast != null && !cast.trim().isEmpty()) {
            if (b.length() > 0) b.append('\n');
            b.append(getString(R.string.vod_cast, cast.trim()));
        }
        credits.setText(b);
        credits.setVisibility(b.length() == 0 ? View.GONE : View.VISIBLE);
    }

    protected void setPlot(String overview) {
        // A null overview is stored as an empty string. Whitespace-only text is kept in the view
        // but hides it, so the dialog on tap is never reachable then.
        plot.setText(overview == null ? "" : overview);
        plot.setVisibility(overview == null || overview.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** "★ 8.4" or null when there is no rating. */
    protected String ratingText(double rating) {
        // A null from the formatter passes straight through, so callers can leave the rating out
        // of the metadata line.
        String r = VodText.rating(rating);
        return r == null ? null : "★ " + r;
    }
}
