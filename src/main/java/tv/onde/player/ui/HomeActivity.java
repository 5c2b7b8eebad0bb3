/*
 * Builds the home screen from four section tiles and five action buttons, then fills in the tile
 * counts on a background executor each time the screen resumes. Two pieces of state tie the
 * methods together. load() sets source, which refresh() and refreshGuide() read. job holds the one
 * import this screen listens to, and onUpdate() clears it and reloads the counts once that import
 * stops running. A Back press, either as a key event or as the API 33+ back callback, opens
 * confirmExit(). While resumed, the screen listens to OndeServer and shows a banner for resolved
 * replays.
 */
package tv.onde.player.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.ImportJob;
import tv.onde.player.data.OndeServer;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.XmltvImport;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * Home screen: a large tile for each section plus a row of quick actions.
 */
public class HomeActivity extends OndeActivity implements ImportJob.Listener {

    /**
     * Created in onCreate and used from the io executor by load() and refresh().
     */
    private SourceRepository repo;
    /**
     * The source last shown by load(). It stays null until the first load finishes, and refresh()
     * and refreshGuide() do nothing while it is null.
     */
    private Source source;
    /**
     * The import job this screen listens to. While it is non-null, further refresh presses are
     * ignored; onUpdate() clears it once the job leaves RUNNING.
     */
    private ImportJob job;
    /**
     * Kept because its text changes between the idle label, the refreshing label and a running
     * item count.
     */
    private TextView refreshLabel;
    /**
     * Switched to the running label by refreshGuide() and restored by the guide import's callback.
     */
    private TextView guideLabel;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);
        Ui.applyInsets(this, findViewById(R.id.root), 0.04f, 0.02f);

        repo = new SourceRepository(this);

        // Each tile is given its icon, label, background, icon-box background, tint and click
        // action. The replay tile opens LiveActivity with the EXTRA_REPLAY flag set.
        tile(R.id.tile_live, R.drawable.ic_home_live,
                R.string.nav_live, R.drawable.bg_home_tile_live, R.drawable.bg_home_icon_live, getColor(R.color.section_live),
                () -> open(LiveActivity.class, null));
        tile(R.id.tile_movies, R.drawable.ic_home_movies,
                R.string.nav_movies, R.drawable.bg_home_tile_movies, R.drawable.bg_home_icon_movies, getColor(R.color.section_movies),
                () -> open(MoviesActivity.class, null));
        tile(R.id.tile_series, R.drawable.ic_home_series,
                R.string.nav_series, R.drawable.bg_home_tile_series, R.drawable.bg_home_icon_series, getColor(R.color.section_series),
                () -> open(SeriesActivity.class, null));
        tile(R.id.tile_replay, R.drawable.ic_home_replay,
                R.string.nav_replay, R.drawable.bg_home_tile_replay, R.drawable.bg_home_icon_replay, getColor(R.color.section_replay),
                () -> open(LiveActivity.class, Nav.EXTRA_REPLAY));

        // Favorites also opens LiveActivity, but with EXTRA_FAVORITES set. The refresh and guide
        // buttons are kept because their labels change while work runs.
        action(R.id.action_favorites, R.drawable.ic_home_star, R.string.nav_favorites,
                () -> open(LiveActivity.class, Nav.EXTRA_FAVORITES));
        refreshLabel = action(R.id.action_refresh, R.drawable.ic_home_refresh, R.string.home_refresh, this::refresh);
        guideLabel = action(R.id.action_guide, R.drawable.ic_home_guide,
                R.string.settings_refresh_guide, this::refreshGuide);
        action(R.id.action_sources, R.drawable.ic_home_playlists, R.string.nav_sources,
                () -> startActivity(new Intent(this, SourcesActivity.class)));
        action(R.id.action_settings, R.drawable.ic_home_settings, R.string.nav_settings,
                () -> startActivity(new Intent(this, SettingsActivity.class)));

        brand();
        limitCards();
        // A running import is adopted only when its existingSourceId is non-zero. This screen then
        // becomes its listener, so refresh presses stay blocked until it ends.
        ImportJob running = ImportJob.current();
        if (running != null && running.existingSourceId != 0) {
            job = running;
            job.setListener(this);
        }
        // The Live tile takes the initial focus so D-pad navigation starts on the first tile.
        findViewById(R.id.tile_live).requestFocus();

        // Back from Home closes the app, but only after asking first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up, Back arrives through this dispatcher callback; on older versions
            // onKeyDown handles it.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::confirmExit);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press opens the dialog. Repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
            return true;     // never fall through to the default finish
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {
        // Yes calls finishAffinity(), which finishes this activity and the ones below it with the
        // same affinity in the task. No passes a null listener, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, (d, w) -> finishAffinity())
                .setNegativeButton(R.string.no, null)
                .show();
        // getButton is read after show(), and the null check guards the case where the button is
        // absent.
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null) no.requestFocus();     // the safe choice is default
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The active source and the counts are reloaded on every resume, so a source changed on
        // another screen is picked up.
        load();
        // Show the "ready" banner as soon as a replay resolves while this screen is visible.
        OndeServer.setResolvedListener(this::showResolved);
        // This direct call covers titles that resolved while the screen was not visible, since the
        // listener only reports later changes.
        showResolved();
    }

    @Override
    protected void onPause() {
        // The listener registered in onResume is a reference to this activity held by OndeServer.
        // Clearing it stops resolved events from reaching the screen while it is paused.
        OndeServer.setResolvedListener(null);
        super.onPause();
    }

    private void showResolved() {
        // The listener can fire after the activity has started finishing, when its views should no
        // longer be touched.
        if (isFinishing() || isDestroyed()) return;
        View banner = findViewById(R.id.resolved_banner);
        // peekResolved reads the titles without consuming them; only takeResolved in the close
        // handler consumes them. The banner therefore returns on each resume until the user closes
        // it.
        List<String> titles = OndeServer.peekResolved(this);
        if (titles.isEmpty()) {
            banner.setVisibility(View.GONE);
            return;
        }
        TextView text = findViewById(R.id.resolved_text);
        text.setText(ResolvedAlert.text(this, titles));
        banner.setVisibility(View.VISIBLE);
        // Closing consumes the titles, cancels the alert and hides the banner. Focus then moves to
        // the Live tile because the close button disappears.
        findViewById(R.id.resolved_close).setOnClickListener(v -> {
            OndeServer.takeResolved(this);
            ResolvedAlert.cancel(this);
            banner.setVisibility(View.GONE);
            findViewById(R.id.tile_live).requestFocus();
        });
    }

    /**
     * Focus scales the tile up to 1.03 over 140 ms, and losing focus scales it back to 1.
     */
    private void tile(int id, int icon, int label, int tile, int box, int tint, Runnable onClick) {
        View v = findViewById(id);
        v.setBackgroundResource(tile);
        v.findViewById(R.id.tile_icon_box).setBackgroundResource(box);
        ImageView img = v.findViewById(R.id.tile_icon);
        img.setImageResource(icon);
        img.setImageTintList(ColorStateList.valueOf(tint));
        ((TextView) v.findViewById(R.id.tile_label)).setText(label);
        v.setContentDescription(getString(label));
        v.setOnClickListener(x -> onClick.run());
        v.setOnFocusChangeListener((x, f) -> x.animate()
                .scaleX(f ? 1.03f : 1f).scaleY(f ? 1.03f : 1f)
                .setDuration(140).start());
    }

    /**
     * The TextView is returned so callers can change the button's label later.
     */
    private TextView action(int id, int icon, int label, Runnable onClick) {
        TextView v = findViewById(id);
        v.setText(label);
        // mutate() gives this button its own drawable state, so setBounds does not affect other
        // uses of the same resource.
        Drawable d = getDrawable(icon).mutate();
        int px = getResources().getDimensionPixelSize(R.dimen.home_action_icon);
        d.setBounds(0, 0, px, px);
        v.setCompoundDrawablesRelative(null, d, null, null);
        // Centre the icon-above-label stack vertically, and recentre whenever
        // the button changes height. If it cannot fit, the top padding stays zero.
        v.addOnLayoutChangeListener((vv, l, t, r, b, ol, ot, orr, ob) -> {
            // Example: a 48 px icon, 8 px drawable padding and a 32 px line make a stack of 88. A
            // 140 px button then gets (140 − 88) / 2 = 26 px of top padding, while an 80 px button
            // gives −4, which is clamped to 0.
            int stack = px + v.getCompoundDrawablePadding() + v.getLineHeight();
            int pad = Math.max(0, (b - t - stack) / 2);
            // Padding is only touched when it differs, which ends the layout/listener cycle.
            // Bottom padding is always reset to 0, and the relayout is posted so it runs after the
            // current layout pass.
            if (v.getPaddingTop() != pad) {
                v.setPadding(v.getPaddingLeft(), pad, v.getPaddingRight(), 0);
                v.post(v::requestLayout);
            }
        });
        v.setOnClickListener(x -> onClick.run());
        return v;
    }

    /**
     * Bound the height of the cards row.
     *
     * The cap follows the tile width, but never exceeds the space left in the
     * body once the other children and margins are accounted for. It is
     * recomputed on every layout of the body, and the new params are applied
     * in a posted call rather than during the layout pass.
     */
    private void limitCards() {
        View body = findViewById(R.id.home_body);
        View cards = findViewById(R.id.home_cards);
        if (body == null || cards == null) return;
        body.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            View tile = findViewById(R.id.tile_live);
            // A zero width means the tiles have not been measured yet, so there is no basis for a
            // cap.
            if (tile.getWidth() == 0) return;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cards.getLayoutParams();
            int fixed = 0;        // height taken by the other children
            for (int i = 0; i < ((ViewGroup) body).getChildCount(); i++) {
                View child = ((ViewGroup) body).getChildAt(i);
                if (child == cards) continue;
                // Each child other than the cards row is assumed to carry margin layout params.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                fixed += child.getHeight() + mlp.topMargin + mlp.bottomMargin;
            }
            // Example: a 600 px body, 120 px of other children and 16 px card margins above and
            // below give a budget of 448. A 300 px tile gives a width cap of 306, so the cap is
            // 306.
            int budget = b - t - fixed - lp.topMargin - lp.bottomMargin;
            int cap = Math.min(budget, Math.round(tile.getWidth() * 1.02f));
            // When no positive space is left, the current params are left unchanged.
            if (cap <= 0) return;
            // Once the params already match, the listener returns without posting. Without this
            // check, each applied change would trigger another layout and another post.
            if (lp.weight == 0 && lp.height == cap) return;
            // Weight is set to 0 so the fixed height applies instead of a share of the leftover
            // space.
            lp.weight = 0;
            lp.height = cap;
            v.post(() -> cards.setLayoutParams(lp));
        });
    }

    private void brand() {
        TextView t = findViewById(R.id.home_brand);
        String name = getString(R.string.app_name);
        // A name without a space keeps the layout's own text. Otherwise the span colours the
        // characters after the last space: for "A B", sp is 1 and the span covers index 2 to the
        // end.
        int sp = name.lastIndexOf(' ');
        if (sp < 0) return;
        SpannableString s = new SpannableString(name);
        s.setSpan(new ForegroundColorSpan(0xFF7CC4FF), sp + 1, name.length(), 0);
        t.setText(s);
    }

    private void open(Class<?> target, String sectionExtra) {
        Intent i = new Intent(this, target);
        if (sectionExtra != null) i.putExtra(sectionExtra, true);
        // If the target is already in the task, CLEAR_TOP finishes the activities above it and
        // SINGLE_TOP delivers the intent to that instance instead of creating a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void load() {
        OndeApp.io().execute(() -> {
            // The repository is read on the io executor. The UI is updated afterwards through
            // runOnMain.
            Source s = repo.activeSource();
            int replays = s == null ? 0 : repo.replayCount(s.id);
            // Prefer the full source entry from the list over the active one.
            Source entry = null;
            // The whole list is scanned, and the last entry with a matching id wins.
            if (s != null) for (Source each : repo.sources()) if (each.id == s.id) entry = each;
            if (entry == null) entry = s;
            final Source shown = entry;
            OndeApp.runOnMain(() -> {
                // The screen may have been destroyed while the background read ran.
                if (isDestroyed()) return;
                if (shown == null) {
                    // With no active source, the back stack is replaced by WelcomeActivity through
                    // NEW_TASK with CLEAR_TASK, and this screen finishes.
                    Intent i = new Intent(this, WelcomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                    return;
                }
                source = shown;
                NumberFormat nf = NumberFormat.getIntegerInstance();
                // Live always shows its channel count, even zero. Movies and series show an empty
                // subline at zero, and replay shows the "none" string instead.
                count(R.id.tile_live, getString(R.string.channel_count, nf.format(shown.channelCount)));
                count(R.id.tile_movies, shown.movieCount > 0
                        ? getString(R.string.home_movies, nf.format(shown.movieCount)) : "");
                count(R.id.tile_series, shown.seriesCount > 0
                        ? getString(R.string.home_series, nf.format(shown.seriesCount)) : "");
                // The replay tile reuses the channel_count format, filled with the replay count.
                count(R.id.tile_replay, replays > 0
                        ? getString(R.string.channel_count, nf.format(replays))
                        : getString(R.string.home_replay_none));
            });
        });
    }

    /** Sets a tile's subline, with the first number highlighted in bold. */
    private void count(int tile, String text) {
        // The pattern matches either a run that starts and ends with a digit, with digits, spaces,
        // no-break or narrow no-break spaces, dots, commas or apostrophes in between, or a single
        // digit. For "12,345 movies" it matches "12,345" at 0–6.
        SpannableString s = new SpannableString(text);
        Matcher m = Pattern
                .compile("[0-9][0-9\\s\u00a0\u202f.,']*[0-9]|[0-9]").matcher(text);
        // Only the first match is styled, and text without digits is set unstyled.
        if (m.find()) {
            s.setSpan(new ForegroundColorSpan(0xFFF4F7FC), m.start(), m.end(), 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
        }
        ((TextView) findViewById(tile).findViewById(R.id.tile_count)).setText(s);
    }

    private void refresh() {
        // A tracked job or a missing source makes the press a no-op.
        if (job != null || source == null) return;
        if (!Net.isOnline(this)) {
            Toast.makeText(this, R.string.err_offline, Toast.LENGTH_LONG).show();
            return;
        }
        // The source is captured now, so a later load() cannot change which source this press
        // refreshes.
        Source s = source;
        refreshLabel.setText(R.string.source_refreshing);
        // The server sync and the credential read run off the main thread, in that order.
        OndeApp.io().execute(() -> {
            // Sync with the server before starting the import.
            OndeServer.sync(this);
            try {
                // If the credentials cannot be read, no job starts. The label is restored and the
                // error code's title is shown instead.
                XtreamCredentials creds = repo.credentials(s.id);
                OndeApp.runOnMain(() -> {
                    // If the screen is gone by now, or an earlier press started a job, no job is
                    // started.
                    if (isDestroyed() || job != null) return;
                    // The listener is attached right away, so onUpdate receives this job's
                    // progress and its end state.
                    job = ImportJob.start(this, s.id, s.name, creds);
                    job.setListener(this);
                });
            } catch (XtreamException e) {
                OndeApp.runOnMain(() -> {
                    refreshLabel.setText(R.string.home_refresh);
                    Toast.makeText(this, Ui.errorTitle(e.getCode()), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void refreshGuide() {
        // Nothing happens until load() has set a source.
        if (source == null) return;
        // Only one guide import runs at a time; a second press just shows a short notice.
        if (XmltvImport.isRunning()) {
            Toast.makeText(this, R.string.guide_refresh_running, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Net.isOnline(this)) {
            Toast.makeText(this, R.string.err_offline, Toast.LENGTH_LONG).show();
            return;
        }
        // The label stays in its running state until the import callback restores it.
        guideLabel.setText(R.string.home_guide_running);
        XmltvImport.start(this, source.id, (ok, count) -> {
            // Toasts outlive the screen; the label does not.
            Toast.makeText(getApplicationContext(),
                    ok ? getString(R.string.guide_refresh_done, count) : getString(R.string.guide_refresh_failed),
                    Toast.LENGTH_LONG).show();
            if (!isDestroyed()) guideLabel.setText(R.string.settings_refresh_guide);
        });
    }

    @Override
    public void onUpdate(ImportJob j) {
        // Updates from any job other than the tracked one are ignored.
        if (j != job) return;
        if (j.state() == ImportJob.State.RUNNING) {
            // The label shows the item count only once it is positive. Before that, it keeps the
            // refreshing text set by refresh().
            if (j.itemCount() > 0) {
                refreshLabel.setText(getString(R.string.home_refreshing,
                        NumberFormat.getIntegerInstance().format(j.itemCount())));
            }
            return;
        }
        // Any state other than RUNNING ends the job: it is cleared, the reference is dropped and
        // the label is reset, which allows the next refresh.
        ImportJob.clear(j);
        job = null;
        refreshLabel.setText(R.string.home_refresh);
        // A finished import reports its item count and then starts a guide import with no
        // callback.
        if (j.state() == ImportJob.State.DONE) {
            Toast.makeText(this, getString(R.string.source_refresh_done,
                    NumberFormat.getIntegerInstance().format(j.itemCount())), Toast.LENGTH_LONG).show();
            if (source != null) XmltvImport.start(this, source.id, null);
        } else if (j.error() != DiagnosticCode.CANCELLED) {
            Toast.makeText(this, getString(R.string.source_refresh_failed) + "\n"
                    + getString(Ui.errorTitle(j.error())), Toast.LENGTH_LONG).show();
        }
        // The counts are reloaded so the tiles reflect the refreshed data.
        load();
    }
}
