package tv.onde.player.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;

import java.text.NumberFormat;
import java.util.Locale;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.ImportJob;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.xtream.DiagnosticCode;
import tv.onde.player.xtream.XtreamCredentials;
import tv.onde.player.xtream.XtreamException;

/**
 * Add source, also reused to edit an existing source: four form fields, a
 * paste handler that unpacks full <code>get.php?…</code> URLs, an insecure-http
 * advisory, then a progress view driven by the process-scoped {@link ImportJob}.
 *
 * <p>Edit mode ({@link #EXTRA_SOURCE_ID}) prefills the URL/username/password,
 * names the action "Save", and on success finishes the screen. The
 * {@link ImportJob} lives above the activity, so a run that outlives a config
 * change is picked up again when the activity is recreated.
 */
public class AddSourceActivity extends OndeActivity implements ImportJob.Listener {

    /** Extra carrying the source id to edit; absent means add-new. */
    public static final String EXTRA_SOURCE_ID = "source_id";

    private EditText urlField;
    private EditText userField;
    private EditText passwordField;
    private EditText nameField;
    private ImageButton togglePassword;
    private View cleartextNotice;
    private TextView formError;
    private View formPanel;
    private View progressPanel;
    private View errorPanel;

    private boolean passwordVisible;
    private ImportJob job;
    /** Non-zero when editing an existing source; zero for add-new. */
    private long editId;

    /** Open this screen to edit the source with the given id. */
    public static void edit(Context context, long sourceId) {
        context.startActivity(new Intent(context, AddSourceActivity.class)
                .putExtra(EXTRA_SOURCE_ID, sourceId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_source);
        // Zero doubles as the add-new marker, so an add-new screen also matches a running import
        // whose existingSourceId is 0.
        editId = getIntent().getLongExtra(EXTRA_SOURCE_ID, 0);
        Ui.applyInsets(this, findViewById(R.id.root));

        urlField = findViewById(R.id.field_url);
        userField = findViewById(R.id.field_user);
        passwordField = findViewById(R.id.field_password);
        nameField = findViewById(R.id.field_name);
        togglePassword = findViewById(R.id.toggle_password);
        cleartextNotice = findViewById(R.id.cleartext_notice);
        formError = findViewById(R.id.form_error);
        formPanel = findViewById(R.id.form_panel);
        progressPanel = findViewById(R.id.progress_panel);
        errorPanel = findViewById(R.id.error_panel);

        // Xtream is the source type in use; mark it selected.
        findViewById(R.id.type_xtream).setSelected(true);

        findViewById(R.id.back).setOnClickListener(v -> handleBack());
        // On Android 13+ route system back through handleBack as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBack);
        }
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        findViewById(R.id.cancel).setOnClickListener(v -> cancelJob());
        findViewById(R.id.error_retry).setOnClickListener(v -> connect());
        findViewById(R.id.error_edit).setOnClickListener(v -> showForm());
        togglePassword.setOnClickListener(v -> setPasswordVisible(!passwordVisible));

        // Any editor action on the name field triggers connect.
        nameField.setOnEditorActionListener((v, actionId, event) -> {
            connect();
            return true;
        });

        // Paste handler: unpack a full get.php URL into the three fields.
        urlField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                onUrlChanged(s.toString());
            }
        });

        setStepLabels();
        if (savedInstanceState != null) {
            passwordVisible = savedInstanceState.getBoolean("pw_visible");
        }
        setPasswordVisible(passwordVisible);

        if (editId != 0) {
            ((TextView) findViewById(R.id.add_source_heading)).setText(R.string.edit_source_title);
            ((TextView) findViewById(R.id.add_source_sub)).setText(R.string.edit_source_subtitle);
            ((TextView) findViewById(R.id.connect)).setText(R.string.edit_source_save);
        }

        // If an import for this same source id is already running, reattach to it
        // instead of starting a duplicate or prefilling the form.
        job = ImportJob.current();
        // Reattach only when the running job targets the same id (0 for add-new). A job for any
        // other source is left running and not cancelled, and this screen shows its own form.
        if (job != null && job.existingSourceId == editId) {
            job.setListener(this);
        } else {
            job = null;
            // Prefill only on a fresh start, so a recreation does not overwrite what the form
            // already holds.
            if (editId != 0 && savedInstanceState == null) prefill();
            urlField.requestFocus();
        }
    }

    /** Prefill the form from the stored account, for editing. */
    private void prefill() {
        final long id = editId;
        // Repository reads run on the io executor. The result is posted back and dropped if the
        // screen is finishing or destroyed by then.
        OndeApp.io().execute(() -> {
            SourceRepository repo = new SourceRepository(this);
            String name = null;
            for (Source s : repo.sources()) {
                // No break, so the last source with this id wins. With no match the name stays
                // null and the name field is left as it is.
                if (s.id == id) name = s.name;
            }
            final String n = name;
            XtreamCredentials c = null;
            // A credentials read that throws is treated like missing credentials, and the screen
            // closes.
            try { c = repo.credentials(id); } catch (XtreamException ignored) { }
            final XtreamCredentials creds = c;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (creds == null) {
                    // No stored credentials, so there is nothing to edit.
                    finish();
                    return;
                }
                urlField.setText(creds.baseUrl);
                userField.setText(creds.username);
                passwordField.setText(creds.password);
                if (n != null) nameField.setText(n);
                urlField.setSelection(urlField.length());
            });
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("pw_visible", passwordVisible);
    }

    @Override
    protected void onDestroy() {
        // Detaches only; the job keeps running so a recreated activity can pick it up through
        // ImportJob.current().
        if (job != null) job.setListener(null);
        super.onDestroy();
    }

    /** Single source of "go back" so every path (arrow, key, gesture) agrees. */
    private void handleBack() {
        // Order matters: a running import takes precedence over the error panel, and only the
        // plain form closes the screen.
        if (progressPanel.getVisibility() == View.VISIBLE) {
            // While an import runs, BACK acts as Cancel.
            cancelJob();
        } else if (errorPanel.getVisibility() == View.VISIBLE) {
            // From the error state, BACK returns to the form to fix it.
            showForm();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Consume a single BACK press; the repeat-count check ignores held keys.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Paste detection: if the pasted text is a full Xtream URL with embedded
     * credentials, split it into base URL + username + password at once.
     */
    private void onUrlChanged(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // Lower-casing is used only for detection; parse gets the original text so the case of
        // credentials is kept.
        if (lower.contains("username=") && lower.contains("password=")) {
            try {
                // Empty defaults mean a URL missing a value leaves that field's current text
                // untouched.
                XtreamCredentials c = XtreamCredentials.parse(text, "", "");
                if (!c.username.isEmpty()) userField.setText(c.username);
                if (!c.password.isEmpty()) passwordField.setText(c.password);
                // Setting the text re-runs this watcher on the base URL, and that nested call
                // updates the cleartext notice. The return keeps this outer call from then judging
                // the pasted text.
                urlField.setText(c.baseUrl);
                urlField.setSelection(urlField.length());
                return;
            } catch (XtreamException ignored) { /* fall through to http check */ }
        }
        String t = text.trim().toLowerCase(Locale.ROOT);
        // Advisory only — we never block. Show when the URL is non-empty and not
        // https:// (bare-host or http:// are sent in plain text).
        boolean secure = t.startsWith("https://");
        cleartextNotice.setVisibility(t.isEmpty() || secure ? View.GONE : View.VISIBLE);
    }

    private void setPasswordVisible(boolean visible) {
        passwordVisible = visible;
        // getSelectionEnd gives -1 with no selection. Clamping into [0, length] keeps setSelection
        // in range after the input type changes.
        int sel = passwordField.getSelectionEnd();
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                           : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordField.setSelection(Math.max(0, Math.min(sel, passwordField.length())));
        togglePassword.setImageResource(visible
                ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
        togglePassword.setContentDescription(getString(
                visible ? R.string.hide_password : R.string.show_password));
    }

    private void connect() {
        formError.setVisibility(View.GONE);
        String rawUrl = urlField.getText().toString().trim();
        String user = userField.getText().toString().trim();
        // Not trimmed: leading or trailing spaces in a password are kept as typed.
        String pass = passwordField.getText().toString();

        // Checked in field order; only the first missing field gets the message and focus.
        if (rawUrl.isEmpty()) { showFormError(R.string.required_url, urlField); return; }
        if (user.isEmpty()) { showFormError(R.string.required_user, userField); return; }
        if (pass.isEmpty()) { showFormError(R.string.required_password, passwordField); return; }

        XtreamCredentials creds;
        try {
            creds = XtreamCredentials.parse(rawUrl, user, pass);
        } catch (XtreamException e) {
            showFormError(R.string.err_invalid_url, urlField);
            return;
        }

        // The connectivity check comes after validation, so form mistakes are reported before the
        // offline error.
        if (!Net.isOnline(this)) {
            showError(DiagnosticCode.OFFLINE);
            return;
        }

        String name = nameField.getText().toString().trim();
        // A blank name falls back to the host from the parsed credentials.
        if (name.isEmpty()) name = creds.host();
        job = ImportJob.start(this, editId, name, creds);
        // Step 1 is shown right away, before any update from the job arrives.
        showProgress(SourceRepository.STEP_AUTH, 0);
        job.setListener(this);
    }

    private void cancelJob() {
        if (job != null) {
            job.cancel();
            job.setListener(null);
            // Clearing the job means a later ImportJob.current() no longer returns it, so a
            // recreated screen will not reattach to a cancelled run.
            ImportJob.clear(job);
            job = null;
        }
        showForm();
    }

    @Override
    public void onUpdate(@NonNull ImportJob updated) {
        // Identity check: updates from a job this screen no longer holds are ignored.
        if (updated != job) return; // stale listener from a cancelled run
        switch (updated.state()) {
            case RUNNING:
                showProgress(updated.step(), updated.itemCount());
                break;
            case DONE:
                // Cleared before leaving, so no new instance of this screen reattaches to a
                // finished job.
                ImportJob.clear(updated);
                job = null;
                if (editId != 0) {
                    // Edit-save: acknowledge and close rather than jumping to Home.
                    Toast.makeText(this, R.string.edit_source_done, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    startActivity(new Intent(this, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }
                break;
            case FAILED:
                ImportJob.clear(updated);
                job = null;
                // A cancelled run returns to the form quietly instead of showing an error code.
                if (updated.error() == DiagnosticCode.CANCELLED) {
                    showForm();
                } else {
                    showError(updated.error());
                }
                break;
            default:
                break;
        }
    }

    private void showForm() {
        formPanel.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
        findViewById(R.id.connect).requestFocus();
    }

    private void showFormError(int messageRes, View focusTarget) {
        formError.setText(messageRes);
        formError.setVisibility(View.VISIBLE);
        focusTarget.requestFocus();
    }

    private void showProgress(int step, int channels) {
        // Focus moves to Cancel only when the panel first appears. Repeated RUNNING updates then
        // do not pull focus back.
        boolean wasHidden = progressPanel.getVisibility() != View.VISIBLE;
        formPanel.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.VISIBLE);

        int[] rows = {R.id.step_auth, R.id.step_categories,
                R.id.step_channels, R.id.step_saving};
        for (int i = 0; i < rows.length; i++) {
            int stepNumber = i + 1;
            View row = findViewById(rows[i]);
            ProgressBar spinner = row.findViewById(R.id.step_spinner);
            ImageView icon = row.findViewById(R.id.step_icon);
            TextView label = row.findViewById(R.id.step_text);

            // Steps are 1-based. For step 3: rows 1–2 are done, row 3 spins and rows 1–3 have
            // full-colour labels. Any step above 4 marks every row done.
            boolean done = stepNumber < step;
            boolean active = stepNumber == step;
            // Spinner only on the active row; the rest show their icon, tinted
            // by whether the step has completed.
            spinner.setVisibility(active ? View.VISIBLE : View.GONE);
            icon.setVisibility(active ? View.GONE : View.VISIBLE);
            icon.setColorFilter(getColor(done
                    ? R.color.onde_success : R.color.onde_text_disabled));
            label.setTextColor(getColor((done || active)
                    ? R.color.onde_text : R.color.onde_text_disabled));
            // The channels step shows the running channel count.
            if (stepNumber == SourceRepository.STEP_CHANNELS && channels > 0 && active) {
                label.setText(getString(R.string.step_channels_count,
                        NumberFormat.getIntegerInstance().format(channels)));
            }
        }

        if (wasHidden) findViewById(R.id.cancel).requestFocus();
    }

    private void setStepLabels() {
        ((TextView) findViewById(R.id.step_auth).findViewById(R.id.step_text))
                .setText(R.string.step_auth);
        ((TextView) findViewById(R.id.step_categories).findViewById(R.id.step_text))
                .setText(R.string.step_categories);
        ((TextView) findViewById(R.id.step_channels).findViewById(R.id.step_text))
                .setText(R.string.step_channels);
        ((TextView) findViewById(R.id.step_saving).findViewById(R.id.step_text))
                .setText(R.string.step_saving);
    }

    private void showError(@NonNull DiagnosticCode code) {
        formPanel.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.error_title)).setText(Ui.errorTitle(code));
        ((TextView) findViewById(R.id.error_hint)).setText(Ui.errorHint(code));
        ((TextView) findViewById(R.id.error_code))
                .setText(getString(R.string.error_code, code.name()));
        // Retryable codes focus Retry; the rest focus Edit, since retrying the same input would
        // not help.
        boolean retryable = code.isRetryable();
        View focus = findViewById(retryable ? R.id.error_retry : R.id.error_edit);
        focus.requestFocus();
    }
}
