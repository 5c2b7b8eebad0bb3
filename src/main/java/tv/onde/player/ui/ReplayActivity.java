/*
 * Lists a channel's catch-up programmes and opens the VOD player on a timeshift URL. onCreate
 * reads the source, the stream and the name from the intent. load fetches the credentials and the
 * archive EPG on the IO executor. On the main thread it keeps only archived programmes that have
 * already started, then shows them or an error or empty text. A press builds the URL from the
 * saved credentials and the programme's start and length.
 */
package tv.onde.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.EpgFormat;
import tv.onde.player.player.VodPlayerActivity;
import tv.onde.player.xtream.Programme;
import tv.onde.player.xtream.XtreamClient;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/** The past programmes of one channel's archive; a press plays one through its timeshift URL. */
public class ReplayActivity extends OndeActivity {
    private static final String EXTRA_SOURCE = "source_id";
    private static final String EXTRA_STREAM = "stream_id";
    private static final String EXTRA_NAME = "name";

    /**
     * Writes the three extras that onCreate reads back.
     */
    static void start(Context context, long sourceId, String streamId, String channelName) {
        Intent i = new Intent(context, ReplayActivity.class);
        i.putExtra(EXTRA_SOURCE, sourceId);
        i.putExtra(EXTRA_STREAM, streamId);
        i.putExtra(EXTRA_NAME, channelName);
        context.startActivity(i);
    }

    private long sourceId;
    private String streamId;
    private String channelName;
    /**
     * Set only after load returns; null if the credentials failed.
     */
    private XtreamCredentials creds;
    /**
     * Filled once by load, and read by the adapter.
     */
    private final List<Programme> items = new ArrayList<>();
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        Ui.applyInsets(this, findViewById(R.id.root));
        sourceId = getIntent().getLongExtra(EXTRA_SOURCE, -1);
        streamId = getIntent().getStringExtra(EXTRA_STREAM);
        channelName = getIntent().getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.grid_title)).setText(channelName);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        list = findViewById(R.id.grid);
        // A vertical list, even though the layout is the shared grid screen.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new Adapter());
        load();
    }

    private void load() {
        OndeApp.io().execute(() -> {
            List<Programme> past = new ArrayList<>();
            XtreamException error = null;
            XtreamCredentials c = null;
            try {
                c = new SourceRepository(this).credentials(sourceId);
                // A single now for the whole filter keeps the cutoff the same for every programme.
                long now = System.currentTimeMillis();
                // Only programmes that have started can be replayed.
                for (Programme p : new XtreamClient(c).archiveEpg(streamId)) {
                    // Example: a programme with an archive that started 10 minutes ago is kept;
                    // one starting in 5 minutes is dropped, as is any without an archive.
                    if (p.hasArchive && p.startMs < now) past.add(p);
                }
            } catch (XtreamException e) {
                error = e;
            }
            // Effectively final copies for the lambda, since c and error are assigned inside the
            // try.
            XtreamCredentials resolved = c;
            XtreamException failure = error;
            OndeApp.runOnMain(() -> {
                // The activity may be gone when the IO task finishes; its views are not touched
                // then.
                if (isDestroyed()) return;
                findViewById(R.id.grid_loading).setVisibility(View.GONE);
                creds = resolved;
                // On failure past is empty, so the list stays empty and the error text shows.
                items.addAll(past);
                list.getAdapter().notifyDataSetChanged();
                TextView empty = findViewById(R.id.grid_empty);
                // An error shows the replay error plus a title for its code; with no error, an
                // empty list shows the empty text.
                empty.setText(failure != null
                        ? getString(R.string.replay_error) + "\n" + getString(Ui.errorTitle(failure.getCode()))
                        : getString(R.string.replay_empty));
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // Focus goes to the list so the remote can pick a programme at once.
                if (!items.isEmpty()) list.requestFocus();
            });
        });
    }

    private void play(Programme p) {
        // Only listed programmes call this, and the list fills only after the credentials load, so
        // creds is set here. The length is whole minutes: a 90-minute programme gives 5,400,000 ms
        // / 60000 = 90.
        String url = creds.timeshiftUrl(streamId, p.rawStart, (int) ((p.stopMs - p.startMs) / 60000));
        // Without a usable start time there is no timeshift URL to play.
        if (url == null) return;
        VodPlayerActivity.startReplay(this, sourceId, p.title, channelName, url);
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_programme, parent, false);
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
            Programme p = items.get(position);
            View v = h.itemView;
            ((TextView) v.findViewById(R.id.prog_time)).setText(
                    DateFormat.getMediumDateFormat(ReplayActivity.this).format(p.startMs)
                            + "  " + EpgFormat.range(ReplayActivity.this, p));
            ((TextView) v.findViewById(R.id.prog_title)).setText(p.title);
            TextView desc = v.findViewById(R.id.prog_desc);
            // A description of only blanks counts as none and hides the field.
            boolean hasDesc = p.description != null && !p.description.trim().isEmpty();
            desc.setText(hasDesc ? p.description.trim() : "");
            desc.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
            // Captures this programme, so a recycled row plays the one it now shows.
            v.setOnClickListener(x -> play(p));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
