package tv.onde.player.data;

import android.content.Context;

import tv.onde.player.OndeApp;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * Importation Xtream exécutée en arrière-plan, indépendamment des écrans. Les écrans s'abonnent à cette
 * tâche pour afficher la progression. Une seule importation à la fois (la dernière gagne).
 */
public final class ImportJob {
    public interface Listener { void onUpdate(ImportJob job); }

    private static ImportJob current;

    public enum State {RUNNING, DONE, FAILED}

    /** id de source existant qu'on rafraîchit, 0 pour un ajout. */
    public final long existingSourceId;
    private final XtreamClient client;

    private volatile State state = State.RUNNING;
    private volatile int step;
    private volatile int itemCount;
    private volatile DiagnosticCode error;
    private volatile long sourceId;
    private Listener listener;

    private ImportJob(long existingSourceId, XtreamClient client) {
        this.existingSourceId = existingSourceId;
        this.client = client;
    }

    /** L'importation en cours, ou null si aucune. */
    public static synchronized ImportJob current() {
        return current;
    }

    /** Lance l'importation (annule une éventuelle précédente) et la retourne. */
    public static synchronized ImportJob start(Context context, long existingSourceId, String name,
                                               XtreamCredentials creds) {
        // Only a job still RUNNING is cancelled, through its client, so its worker can stop by
        // itself. A finished job is simply replaced as current.
        if (current != null && current.state == State.RUNNING) current.cancel();
        XtreamClient client = new XtreamClient(creds);
        ImportJob job = new ImportJob(existingSourceId, client);
        current = job;
        SourceRepository repo = new SourceRepository(context.getApplicationContext());
        EpgStore epg = EpgStore.get(context);
        // The job is returned before the import runs. A screen that subscribes later still gets
        // the state replayed by setListener.
        OndeApp.io().execute(() -> {
            try {
                job.sourceId = repo.addOrRefreshXtream(existingSourceId, name, creds, client, (step, count) -> {
                    job.step = step;
                    job.itemCount = count;
                    job.notifyListener();
                });
                // New credentials: the guide must not keep fetching with the old account.
                if (existingSourceId != 0) epg.forgetSource(existingSourceId);
                // The final state is written before the last notifyListener, so the listener sees
                // DONE or FAILED, never a stale RUNNING.
                job.state = State.DONE;
            } catch (XtreamException e) {
                job.error = e.getCode();
                job.state = State.FAILED;
            } catch (RuntimeException e) {
                job.error = DiagnosticCode.UNKNOWN;
                job.state = State.FAILED;
            }
            job.notifyListener();
        });
        return job;
    }

    /** Oublie la tâche courante si c'est celle-ci. */
    public static synchronized void clear(ImportJob job) {
        // Compares identity, so an older job cannot clear a newer one that replaced it.
        if (current == job) current = null;
    }

    public void cancel() {
        client.cancel();
    }

    public void setListener(Listener l) {
        listener = l;
        // Replays the current state on the main thread, so a screen that subscribes mid-import or
        // after the end is updated at once.
        if (l != null) OndeApp.runOnMain(() -> {
            if (listener != null) listener.onUpdate(this);
        });
    }

    private void notifyListener() {
        OndeApp.runOnMain(() -> {
            if (listener != null) listener.onUpdate(this);
        });
    }

    public State state() {
        return state;
    }

    public int step() {
        return step;
    }

    public int itemCount() {
        return itemCount;
    }

    public DiagnosticCode error() {
        return error;
    }

    public long sourceId() {
        return sourceId;
    }
}
