/*
 * Lists saved sources and lets the user make one active, refresh, edit, delete or add one.
 * Database work runs on OndeApp.io(), and results come back through runOnMain, which checks
 * isDestroyed before touching the screen. A refresh is an ImportJob held in job, which is assigned
 * only on the main thread; while it is set it blocks further refreshes, and onUpdate rebinds the
 * rows to show its progress until it leaves RUNNING. On create, a running job tied to an existing
 * source is adopted so its progress survives recreation. When no sources remain, reload opens
 * WelcomeActivity on a cleared task.
 */
package tv.onde.player.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.ImportJob;
import tv.onde.player.data.OndeServer;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/** Source hub: inspect, switch, refresh, edit, delete or add a source. */
public class SourcesActivity extends OndeActivity implements ImportJob.Listener {
    private SourceRepository repo;
    /**
     * Non-null while a refresh runs; it disables every row's refresh button and marks the matching
     * row as refreshing.
     */
    private ImportJob job;
    private final Adapter adapter = new Adapter();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_sources); Ui.applyInsets(this, findViewById(R.id.root));
        repo = new SourceRepository(this);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.add).setOnClickListener(v -> startActivity(new Intent(this, AddSourceActivity.class)));
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        list.setItemAnimator(null); // status/progress updates must not animate item rebinds
        ImportJob running = ImportJob.current();
        // Only jobs tied to an existing source id are adopted; one with existingSourceId 0 is left
        // alone.
        if (running != null && running.existingSourceId != 0) { job = running; job.setListener(this); }
    }

    /**
     * Reloading on every resume picks up sources added or edited in other screens.
     */
    @Override protected void onResume() { super.onResume(); reload(); }
    /**
     * Detaches from the job so its updates no longer reach this instance; the job itself keeps
     * running.
     */
    @Override protected void onDestroy() { if (job != null) job.setListener(null); super.onDestroy(); }

    private void reload() { OndeApp.io().execute(() -> { List<Source> s = repo.sources(); OndeApp.runOnMain(() -> {
        if (isDestroyed()) return;
        // With no sources left there is nothing to manage, so the welcome screen replaces the
        // whole task.
        if (s.isEmpty()) { Intent i = new Intent(this, WelcomeActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); finish(); }
        else adapter.submit(s);
    }); }); }

    /**
     * The screen closes only after the new active source has been stored.
     */
    private void use(Source s) { OndeApp.io().execute(() -> { repo.setActive(s.id); OndeApp.runOnMain(this::finish); }); }

    private void refresh(Source s) {
        // A refresh already in progress makes the press a no-op.
        if (job != null) return;
        if (!Net.isOnline(this)) { Toast.makeText(this, R.string.err_offline, Toast.LENGTH_LONG).show(); return; }
        OndeApp.io().execute(() -> {
            OndeServer.sync(this); // off the main thread
            try {
                // A failed credential lookup throws XtreamException, which surfaces as a toast
                // with its error title.
                XtreamCredentials creds = repo.credentials(s.id);
                // The job is assigned on the main thread, where onUpdate compares against it.
                // An earlier press may have started one meanwhile; a closed screen starts it unheard.
                OndeApp.runOnMain(() -> { if (job != null) return; job = ImportJob.start(this, s.id, s.name, creds); if (!isDestroyed()) job.setListener(this); });
            } catch (XtreamException e) { OndeApp.runOnMain(() -> Toast.makeText(this, Ui.errorTitle(e.getCode()), Toast.LENGTH_LONG).show()); }
        });
    }

    private void confirmDelete(Source s) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.source_delete_title, s.name))
                .setMessage(R.string.source_delete_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.source_delete, (d, w) -> OndeApp.io().execute(() -> {
                    // The source's EPG data is forgotten before the source row is deleted, then
                    // the list reloads.
                    EpgStore.get(this).forgetSource(s.id);
                    repo.delete(s.id); OndeApp.runOnMain(this::reload); })).show();
    }

    @Override public void onUpdate(ImportJob j) {
        // Updates from any job other than the current one are ignored; each accepted update
        // rebinds every row so the status line shows the latest count.
        if (j != job) return; adapter.notifyDataSetChanged();
        if (j.state() == ImportJob.State.RUNNING) return;
        // Once the job has finished, failed or been cancelled, it is cleared so the refresh
        // buttons turn back on.
        ImportJob.clear(j); job = null;
        if (j.state() == ImportJob.State.DONE)
            Toast.makeText(this, getString(R.string.source_refresh_done, NumberFormat.getIntegerInstance().format(j.itemCount())), Toast.LENGTH_LONG).show();
        else if (j.error() != DiagnosticCode.CANCELLED)
            // Error title plus the diagnostic code name.
            Toast.makeText(this, getString(R.string.source_refresh_failed) + "\n"
                    + getString(Ui.errorTitle(j.error())) + " · " + j.error().name(), Toast.LENGTH_LONG).show();
        // Reloads so the row shows the new counts and refresh time.
        reload();
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        private final List<Source> items = new ArrayList<>();
        void submit(List<Source> s) { items.clear(); items.addAll(s); notifyDataSetChanged(); }
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_source, p, false));
        }
        @Override public void onBindViewHolder(@NonNull Holder h, int i) {
            Source s = items.get(i); NumberFormat nf = NumberFormat.getIntegerInstance();
            h.name.setText(s.name); h.host.setText(s.host());
            h.httpBadge.setVisibility(s.isCleartext() ? View.VISIBLE : View.GONE);
            h.activeBadge.setVisibility(s.active ? View.VISIBLE : View.GONE);
            StringBuilder stats = new StringBuilder(getString(R.string.source_stats, nf.format(s.channelCount), nf.format(s.categoryCount)));
            // The VOD line shows counts once VOD has synced or any count is above zero; otherwise
            // it says VOD comes later.
            stats.append('\n').append(s.vodSynced || s.movieCount + s.seriesCount > 0
                    ? getString(R.string.source_stats_vod, nf.format(s.movieCount), nf.format(s.seriesCount))
                    : getString(R.string.source_stats_vod_later));
            h.stats.setText(stats);
            // expirationEpochSec is in seconds, so it is multiplied by 1000 to get the
            // milliseconds Date expects; zero or less shows unlimited.
            StringBuilder acct = new StringBuilder(s.expirationEpochSec > 0
                    ? getString(R.string.source_expires, DateFormat.getMediumDateFormat(SourcesActivity.this).format(new Date(s.expirationEpochSec * 1000L)))
                    : getString(R.string.source_unlimited));
            if (s.maxConnections > 0) acct.append(" · ").append(getString(R.string.source_connections, nf.format(s.maxConnections)));
            h.account.setText(acct);
            // refreshedAt is passed to Date as is, so it is read as milliseconds; zero or less
            // leaves the line empty.
            h.refreshed.setText(s.refreshedAt > 0 ? getString(R.string.source_refreshed,
                    DateFormat.getMediumDateFormat(SourcesActivity.this).format(new Date(s.refreshedAt))
                            + " " + DateFormat.getTimeFormat(SourcesActivity.this).format(new Date(s.refreshedAt))) : "");
            // Only the row whose id matches the running job counts as refreshing.
            boolean refreshing = job != null && job.existingSourceId == s.id;
            h.status.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            if (refreshing) h.status.setText(job.itemCount() > 0
                    ? getString(R.string.step_channels_count, nf.format(job.itemCount())) : getString(R.string.source_refreshing));
            h.use.setVisibility(s.active ? View.GONE : View.VISIBLE);
            // Refresh is disabled on every row while any job runs; delete is disabled only on the
            // row being refreshed.
            h.refresh.setEnabled(job == null); h.delete.setEnabled(!refreshing);
            h.use.setOnClickListener(v -> use(s)); h.refresh.setOnClickListener(v -> refresh(s));
            h.delete.setOnClickListener(v -> confirmDelete(s));
            h.edit.setOnClickListener(v -> AddSourceActivity.edit(SourcesActivity.this, s.id));
        }
        @Override public int getItemCount() { return items.size(); }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name, host, stats, account, refreshed, status, httpBadge, activeBadge;
        final View use, refresh, delete, edit;
        Holder(View v) { super(v); name = v.findViewById(R.id.name); host = v.findViewById(R.id.host); stats = v.findViewById(R.id.stats);
            account = v.findViewById(R.id.account); refreshed = v.findViewById(R.id.refreshed); status = v.findViewById(R.id.status);
            httpBadge = v.findViewById(R.id.http_badge); activeBadge = v.findViewById(R.id.active_badge);
            use = v.findViewById(R.id.use); refresh = v.findViewById(R.id.refresh); delete = v.findViewById(R.id.delete); edit = v.findViewById(R.id.edit); }
    }
}
