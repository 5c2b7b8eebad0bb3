/*
 * Builds the app's settings screen as rows: choices that open a pick-one dialog, switches, and
 * action rows that open dialogs or other screens. It works in one of two layouts, picked by
 * whether the inflated layout has a section rail. With a rail, each header opens a section and its
 * rows are shown two per line; without one, headers and rows stack in a single list. build()
 * regenerates every row from the current Settings, Parental and License state, and each change
 * rebuilds the rows or restarts the task. PIN entry is a chain of dialogs, and slow work (source
 * lookup, clearing history and the HTTP cache) runs on the io executor before posting back to the
 * main thread.
 */
package tv.onde.player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.onde.player.Lang;
import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.Device;
import tv.onde.player.data.License;
import tv.onde.player.data.MediaRepository;
import tv.onde.player.data.Parental;
import tv.onde.player.data.Settings;
import tv.onde.player.data.Source;
import tv.onde.player.data.SourceRepository;
import tv.onde.player.epg.EpgStore;
import tv.onde.player.image.ImageLoader;

public class SettingsActivity extends OndeActivity {

    /**
     * Bundle key under which the index of the visible section survives recreation.
     */
    private static final String STATE_SECTION = "section";

    /** Subtitle/audio language codes offered besides the extremes (auto / off). */
    private static final String[] LANG_CODES = {"fr", "en", "ar", "es", "de", "it", "pt", "tr", "nl"};

    /**
     * Store read and written by every choice and toggle; its values are read again on each
     * build().
     */
    private Settings settings;
    private Parental parental;
    private License license;
    private Source source;
    /**
     * Container that build() and renderSection() empty and refill; in pane mode it holds only the
     * visible section's paired rows.
     */
    private LinearLayout list;
    private LayoutInflater inf;

    // Two-pane layout: a section rail drives one visible section.
    private LinearLayout sectionsView;
    private TextView sectionTitle;
    /**
     * True only when the layout has the settings_sections rail; it decides whether header() opens
     * a section and which row layout row() inflates.
     */
    private boolean panes;
    /**
     * Index into sectionNames/sectionRows; restored from the saved state and clamped to 0 in
     * renderSections() if it falls out of range.
     */
    private int currentSection;
    /**
     * Parallel to sectionRows: entry i is the title of section i, both filled by header() during
     * build().
     */
    private final List<String> sectionNames = new ArrayList<>();
    /**
     * Rows of each section in pane mode; row() appends to the last list, so a row added before any
     * header would hit index -1.
     */
    private final List<List<View>> sectionRows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Ui.applyInsets(this, findViewById(R.id.root));
        settings = new Settings(this);
        parental = new Parental(this);
        license = new License(this);
        list = findViewById(R.id.settings_list);
        sectionsView = findViewById(R.id.settings_sections);
        sectionTitle = findViewById(R.id.settings_section_title);
        panes = sectionsView != null;
        // Only the section index is restored here; the rows themselves are not built until
        // onResume().
        if (savedInstanceState != null) currentSection = savedInstanceState.getInt(STATE_SECTION, 0);
        inf = LayoutInflater.from(this);
        Nav.bind(this, Nav.SETTINGS, item -> item == Nav.SETTINGS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the section so a recreated activity reopens on the same pane.
        outState.putInt(STATE_SECTION, currentSection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Nav.select(this, Nav.SETTINGS);
        // Active source lookup runs off the main thread; build() runs on resume so a source
        // changed in SourcesActivity shows when the user comes back.
        OndeApp.io().execute(() -> {
            Source active = new SourceRepository(this).activeSource();
            OndeApp.runOnMain(() -> {
                // The activity may be gone by the time the lookup finishes, so its views are not
                // touched then.
                if (isDestroyed()) return;
                source = active;
                build();
            });
        });
    }

    /** (Re)build every setting row so option labels reflect the current state. */
    private void build() {
        // Focus is noted before the views are removed so that a rebuild after a choice leaves the
        // cursor on the same row rather than jumping to the top.
        View focused = getCurrentFocus();
        int focusIndex = -1;
        // In pane mode the index is the position among the section's rows; in list mode it is a
        // child index that also counts header views.
        if (panes) {
            // Remember the position within the visible section, across rebuilds.
            if (currentSection < sectionRows.size())
                focusIndex = sectionRows.get(currentSection).indexOf(focused);
        } else {
            focusIndex = focused != null ? list.indexOfChild(focused) : -1;
        }
        list.removeAllViews();
        sectionNames.clear();
        sectionRows.clear();

        // ── General ──
        header(R.string.settings_general);
        // App language options: slot 0 is "system", then each Lang code shifted by one, so with N
        // codes the arrays hold N+1 entries.
        String[] langCodes = new String[Lang.CODES.length + 1];
        String[] langNames = new String[Lang.CODES.length + 1];
        langCodes[0] = "system";
        langNames[0] = getString(R.string.settings_lang_auto);
        for (int i = 0; i < Lang.CODES.length; i++) {
            langCodes[i + 1] = Lang.CODES[i];
            langNames[i + 1] = Lang.displayName(Lang.CODES[i]);
        }
        // Changing the app language restarts the task rather than only rebuilding, so the new
        // language reaches the whole stack.
        choice(R.string.settings_app_language, 0, langCodes, langNames, settings.appLanguage(),
                v -> { settings.setAppLanguage(v); restart(); });
        choice(R.string.settings_start_screen, 0,
                new String[]{"home", "live", "movies", "series"},
                new String[]{getString(R.string.nav_home), getString(R.string.nav_live),
                        getString(R.string.nav_movies), getString(R.string.nav_series)},
                settings.startScreen(), settings::setStartScreen);
        // Shows the active source; opens the source list.
        row(getString(R.string.nav_sources), source == null ? null : source.name, null,
                () -> startActivity(new Intent(this, SourcesActivity.class)));

        // ── Playback ──
        header(R.string.settings_playback);
        // The store holds a boolean, so it is mapped to the codes "fit"/"zoom" for display and
        // back with "zoom".equals(v).
        choice(R.string.settings_aspect, 0, new String[]{"fit", "zoom"},
                new String[]{getString(R.string.aspect_fit), getString(R.string.aspect_zoom)},
                settings.zoom() ? "zoom" : "fit", v -> settings.setZoom("zoom".equals(v)));
        toggle(R.string.settings_resume, R.string.settings_resume_hint,
                settings.resumePlayback(), settings::setResumePlayback);
        toggle(R.string.settings_autoplay, R.string.settings_autoplay_hint,
                settings.autoplayNext(), settings::setAutoplayNext);
        // Audio options are "system" plus LANG_CODES; subtitles add "off" in front (see
        // langCodes).
        choice(R.string.settings_audio_lang, 0, langCodes(false), langNames(false),
                settings.audioLanguage(), settings::setAudioLanguage);
        choice(R.string.settings_sub_lang, 0, langCodes(true), langNames(true),
                settings.subtitleLanguage(), settings::setSubtitleLanguage);
        choice(R.string.settings_buffer, R.string.settings_buffer_hint,
                new String[]{"normal", "large"},
                new String[]{getString(R.string.settings_buffer_normal), getString(R.string.settings_buffer_large)},
                settings.buffer(), settings::setBuffer);
        choice(R.string.settings_live_format, R.string.settings_live_format_hint,
                new String[]{"auto", "m3u8", "ts"},
                new String[]{getString(R.string.settings_auto), "HLS (m3u8)", "MPEG-TS"},
                settings.liveFormat(), settings::setLiveFormat);

        // ── Parental ──
        header(R.string.settings_content);
        // The change-PIN row exists only while parental control is on.
        boolean locked = parental.isEnabled();
        row(getString(R.string.parental), getString(R.string.parental_hint),
                getString(locked ? R.string.settings_on : R.string.settings_off), this::toggleParental);
        if (locked) row(getString(R.string.parental_change), null, null, this::changePin);

        // ── Programme guide ──
        toggle(R.string.settings_epg_list, R.string.settings_epg_list_hint,
                settings.epgInList(), settings::setEpgInList);
        // 25 slots for offsets -12..12 h; slot is h + 12, so -12 maps to 0, 0 to 12 and +3 to 15
        // with label "+3 h".
        String[] offsetCodes = new String[25], offsetNames = new String[25];
        for (int h = -12; h <= 12; h++) {
            offsetCodes[h + 12] = String.valueOf(h);
            offsetNames[h + 12] = h == 0 ? getString(R.string.settings_offset_none)
                    : String.format(Locale.getDefault(), "%+d h", h);   // explicit +/- sign
        }
        // The current value is matched as a string; a stored offset outside -12..12 matches no
        // code and choice() then shows the first label.
        choice(R.string.settings_epg_offset, R.string.settings_epg_offset_hint, offsetCodes,
                offsetNames, String.valueOf(settings.epgOffsetHours()),
                v -> {
                    int h = Integer.parseInt(v);
                    settings.setEpgOffsetHours(h);
                    // The new offset is given to the EPG store as well as to settings.
                    EpgStore.get(this).setOffsetHours(h);
                });
        row(getString(R.string.settings_clear_guide), null, null, () -> {
            EpgStore.get(this).clearAll();
            toast(R.string.settings_done);
        });

        // ── History ──
        row(getString(R.string.settings_clear_history), getString(R.string.settings_clear_history_hint),
                null, this::confirmClearHistory);

        // ── Images: clear the in-memory bitmap cache and the on-disk HTTP cache. ──
        row(getString(R.string.settings_clear_images), null, null, this::clearImages);

        // ── Device & license ──
        header(R.string.settings_device);
        // Device code is shown as the row value and again, with a QR code, in showDevice().
        String code = Device.code(this);
        row(getString(R.string.device_code), getString(R.string.device_code_summary), code, this::showDevice);
        int leftDays = license.daysLeft();
        // Same three-way status as showLicense(): purchased label, days-left plural if more than 0
        // days remain, otherwise trial over.
        String licenseValue;
        if (license.purchased()) licenseValue = license.fullLabel(this);
        else if (leftDays > 0) licenseValue = getResources().getQuantityString(
                R.plurals.license_days_left, leftDays, leftDays);
        else licenseValue = getString(R.string.license_trial_over);
        row(getString(R.string.license), getString(R.string.license_summary), licenseValue, this::showLicense);
        // No click handler, so the version row is display-only; versionName() gives "" if the
        // package lookup fails.
        row(getString(R.string.settings_version), null, versionName(), null);
        row(getString(R.string.settings_disclaimer_title), getString(R.string.settings_disclaimer), null,
                () -> new AlertDialog.Builder(this)
                        .setTitle(R.string.settings_disclaimer_title)
                        .setMessage(R.string.settings_disclaimer)
                        .setPositiveButton(R.string.close, null).show());

        // renderSections() must run first: it clamps currentSection, which the next two steps use
        // as an index.
        if (panes) {
            renderSections();
            renderSection();
            // Restore focus to the same row position within the section.
            List<View> rows = sectionRows.get(currentSection);
            // The saved index is checked against the rebuilt section, since a section can lose
            // rows, as the content section does when parental control is turned off.
            if (focusIndex >= 0 && focusIndex < rows.size()) rows.get(focusIndex).requestFocus();
        } else if (focusIndex >= 0 && focusIndex < list.getChildCount()) {
            list.getChildAt(focusIndex).requestFocus();
        }
    }

    /** Pane layout: fills the section rail; clicking an entry shows that section's rows. */
    private void renderSections() {
        sectionsView.removeAllViews();
        // A saved index larger than the current section count, e.g. 4 when only 3 sections exist,
        // falls back to the first section.
        if (currentSection >= sectionNames.size()) currentSection = 0;
        for (int i = 0; i < sectionNames.size(); i++) {
            View item = inf.inflate(R.layout.item_category, sectionsView, false);
            ((TextView) item.findViewById(R.id.name)).setText(sectionNames.get(i));
            item.findViewById(R.id.count).setVisibility(View.GONE);
            item.setSelected(i == currentSection);
            final int index = i;
            item.setOnClickListener(v -> {
                if (index == currentSection) return;
                currentSection = index;
                for (int j = 0; j < sectionsView.getChildCount(); j++)
                    sectionsView.getChildAt(j).setSelected(j == index);
                renderSection();
            });
            sectionsView.addView(item);
        }
    }

    /** Lays a section's compact rows out as two columns. */
    private void renderSection() {
        // Rows are re-parented, not re-inflated, so switching sections keeps the views built by
        // build().
        list.removeAllViews();
        sectionTitle.setText(sectionNames.get(currentSection));
        List<View> rows = sectionRows.get(currentSection);
        // 4dp margin around each cell; at density 2.0 that is 8 px.
        int gap = Math.round(4 * getResources().getDisplayMetrics().density);
        // Rows are paired two per line; the last row of an odd count sits alone. With 5 rows the
        // lines hold rows 0-1, 2-3 and 4.
        for (int i = 0; i < rows.size(); i += 2) {
            LinearLayout pair = new LinearLayout(this);
            pair.setOrientation(LinearLayout.HORIZONTAL);
            pair.setBaselineAligned(false);
            // Upper bound is i + 1 only for the final odd row, so k never reaches rows.size().
            for (int k = i; k < (i == rows.size() - 1 ? i + 1 : i + 2); k++) {
                View cell = rows.get(k);
                // A row still attached to a previous pair must be detached first, or addView would
                // throw because the view already has a parent.
                if (cell.getParent() != null) ((ViewGroup) cell.getParent()).removeView(cell);
                // Zero width with weight 1 splits each line evenly, so a lone last row takes the
                // full width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(gap, gap, gap, gap);
                pair.addView(cell, lp);
            }
            list.addView(pair, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Restarts the task as home with settings on top, so a setting that needs a fresh activity applies. */
    private void restart() {
        // CLEAR_TASK with NEW_TASK empties the current task; startActivities then stacks Home
        // under a fresh settings screen, and this instance finishes.
        Intent next = new Intent(this, HomeActivity.class);
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivities(new Intent[]{next, new Intent(this, SettingsActivity.class)});
        finish();
    }

    // ── Parental control ───────────────────────────────────────────────────

    /** Asks for a 4-digit PIN; {@code onPin} returns null to accept or an error to retry. */
    private void askPin(int title, OnPin onPin) {
        // Custom dialog without a window title; its look comes from the dialog_pin layout on a
        // transparent window.
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View pin = inf.inflate(R.layout.dialog_pin, null, false);
        ((TextView) pin.findViewById(R.id.pin_title)).setText(title);
        EditText input = pin.findViewById(R.id.pin_input);
        TextView error = pin.findViewById(R.id.pin_error);
        // Shared by the OK button and the keyboard action. Input that is not exactly four digits
        // never reaches onPin; any non-null result keeps the dialog open, shows the message and
        // clears the field.
        Runnable submit = () -> {
            String value = input.getText().toString();
            String result = value.matches("\\d{4}") ? onPin.entered(value)
                    : getString(R.string.pin_four_digits);
            if (result == null) d.dismiss();
            else { error.setText(result); error.setVisibility(View.VISIBLE); input.setText(""); }
        };
        pin.findViewById(R.id.pin_ok).setOnClickListener(v -> submit.run());
        pin.findViewById(R.id.pin_cancel).setOnClickListener(v -> d.dismiss());
        // Fires for any editor action and consumes it, so the keyboard's done key submits like OK.
        input.setOnEditorActionListener((v, actionId, event) -> { submit.run(); return true; });
        d.setContentView(pin);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Show the keyboard together with the dialog.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        d.show();
        // Focus goes to the field after show() so the visible soft keyboard types into it.
        input.requestFocus();
    }

    /**
     * Turning off needs the current PIN; turning on goes through newPin. Either path ends with
     * restart() so the rest of the app is rebuilt for the new state.
     */
    private void toggleParental() {
        if (parental.isEnabled()) {
            askPin(R.string.pin_enter, pin -> {
                // Returning the message keeps the PIN dialog open for another try.
                if (!parental.check(pin)) return getString(R.string.pin_wrong);
                parental.disable();
                toast(R.string.parental_off_done);
                restart();
                return null;
            });
        } else {
            newPin(() -> {
                toast(R.string.parental_on_done);
                restart();
            });
        }
    }

    /**
     * After the current PIN is accepted, newPin is posted so it opens only after this callback
     * returns and its dialog is dismissed.
     */
    private void changePin() {
        askPin(R.string.pin_enter, pin -> {
            if (!parental.check(pin)) return getString(R.string.pin_wrong);
            list.post(() -> newPin(() -> toast(R.string.settings_done)));
            return null;
        });
    }

    /** Asks a 4-digit PIN twice; calls {@code done} once it is stored. */
    private void newPin(Runnable done) {
        askPin(R.string.pin_new, first -> {
            // Posting defers the confirm dialog until the first dialog has been dismissed by its
            // null result.
            list.post(() -> askPin(R.string.pin_confirm, second -> {
                if (!second.equals(first)) return getString(R.string.pin_mismatch);
                // The PIN is stored only after both entries match; done then runs, e.g. a toast or
                // a restart.
                parental.enable(second);
                done.run();
                return null;
            }));
            return null;
        });
    }

    // ── Device code ────────────────────────────────────────────────────────

    /** Shows the device code, with a QR code of it. */
    private void showDevice() {
        String code = Device.code(this);
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inf.inflate(R.layout.dialog_device, null, false);
        ((TextView) view.findViewById(R.id.device_code)).setText(code);
        // 152dp square QR; at density 1.5 that is 228 px per side.
        int side = Math.round(152 * getResources().getDisplayMetrics().density);
        Bitmap qr = QrCode.render("ONDETV:" + code, side);
        ImageView qrView = view.findViewById(R.id.device_qr);
        // QrCode.render may return null, in which case the image view is hidden and only the text
        // code is shown.
        if (qr != null) qrView.setImageBitmap(qr);
        else qrView.setVisibility(View.GONE);
        View close = view.findViewById(R.id.device_close);
        close.setOnClickListener(v -> d.dismiss());
        d.setContentView(view);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // Focus goes to close so a remote's OK press dismisses the dialog.
        close.requestFocus();
    }

    /** Shows the license status and details. */
    private void showLicense() {
        // Same status logic as the license row in build(), shown with the details text below it.
        int leftDays = license.daysLeft();
        String status;
        if (license.purchased()) status = license.fullLabel(this);
        else if (leftDays > 0) status = getResources().getQuantityString(
                R.plurals.license_days_left, leftDays, leftDays);
        else status = getString(R.string.license_trial_over);
        new AlertDialog.Builder(this)
                .setTitle(R.string.license)
                .setMessage(status + "\n\n" + getString(R.string.license_details))
                .setPositiveButton(R.string.close, null)
                .show();
    }

    // ── Rows ───────────────────────────────────────────────────────────────

    /** Opens a new section in the pane layout; otherwise adds a header row to the list. */
    private void header(int title) {
        // In pane mode nothing is added to the list; the section appears in the rail when
        // renderSections() runs.
        if (panes) {
            sectionNames.add(getString(title));
            sectionRows.add(new ArrayList<>());
            return;
        }
        TextView view = (TextView) inf.inflate(R.layout.item_setting_header, list, false);
        view.setText(title);
        list.addView(view);
    }

    /**
     * Adds a setting row. With {@code onClick} the whole row is one focus
     * stop; without it the row is display-only (no focus, no click, no chevron).
     */
    private View row(String title, String summary, String value, Runnable onClick) {
        // Pane mode uses the compact row layout; rows are kept in sectionRows, and list is filled
        // later by renderSection().
        View view = inf.inflate(panes ? R.layout.item_setting_compact : R.layout.item_setting, list, false);
        ((TextView) view.findViewById(R.id.setting_title)).setText(title);
        TextView sum = view.findViewById(R.id.setting_summary);
        sum.setText(summary);
        sum.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        TextView val = view.findViewById(R.id.setting_value);
        val.setText(value == null ? "" : value);
        if (onClick == null) {
            // Removing the compound drawables hides the value's chevron on display-only rows.
            val.setCompoundDrawablesRelative(null, null, null, null);
            view.setClickable(false);
            view.setFocusable(false);
        } else {
            view.setOnClickListener(v -> onClick.run());
        }
        // In pane mode hide the summary of clickable rows and the empty value.
        if (panes) {
            if (onClick != null) sum.setVisibility(View.GONE);
            if (value == null) val.setVisibility(View.GONE);
            // Appended to the section of the most recent header() call.
            sectionRows.get(sectionRows.size() - 1).add(view);
        } else {
            list.addView(view);
        }
        // Returned so toggle() can add its switch to the same view.
        return view;
    }

    /**
     * codes and labels are parallel arrays. The row shows the label whose code equals current, or
     * labels[0] when none matches. For audio with current "de", "de" is at index 5 of the codes,
     * so labels[5] is shown.
     */
    private void choice(int title, int hint, String[] codes, String[] labels, String current,
                        OnChoice onChoice) {
        String display = labels[0];
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(current)) display = labels[i];
        row(getString(title), hint == 0 ? null : getString(hint), display,
                () -> showChoice(getString(title), codes, labels, current, v -> {
                    // After the setting is changed the whole screen is rebuilt so the row's
                    // displayed label matches the new value.
                    onChoice.chosen(v);
                    build();
                }));
    }

    /**
     * Built as a display-only row, then made focusable and clickable again with the switch as its
     * state.
     */
    private void toggle(int title, int hint, boolean checked, OnToggle onToggle) {
        View view = row(getString(title), hint == 0 ? null : getString(hint), null, null);
        view.findViewById(R.id.setting_value).setVisibility(View.GONE);
        // In pane mode keep just the title next to the switch.
        if (panes) view.findViewById(R.id.setting_summary).setVisibility(View.GONE);
        Switch sw = view.findViewById(R.id.setting_switch);
        sw.setVisibility(View.VISIBLE);
        sw.setChecked(checked);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            // The switch is flipped here and its new state is passed on; the row is not rebuilt,
            // so the switch alone shows the change.
            sw.setChecked(!sw.isChecked());
            onToggle.toggled(sw.isChecked());
        });
    }

    /** Shows the options in a dialog, the current one check-marked. */
    private void showChoice(String title, String[] codes, String[] labels, String current,
                            OnChoice onChoice) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialog = inf.inflate(R.layout.dialog_choice, null, false);
        ((TextView) dialog.findViewById(R.id.choice_title)).setText(title);
        LinearLayout options = dialog.findViewById(R.id.choice_list);
        View checkedView = null;
        // One option per code; the option equal to current gets the check icon and the selected
        // state.
        for (int i = 0; i < codes.length; i++) {
            TextView option = (TextView) inf.inflate(R.layout.item_setting_choice, options, false);
            option.setText(labels[i]);
            boolean sel = codes[i].equals(current);
            option.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, sel ? R.drawable.ic_check : 0, 0);
            option.setSelected(sel);
            // Local: it is read inside the listener below.
            final String code = codes[i];
            option.setOnClickListener(v -> {
                d.dismiss();
                // Picking the option already current only closes the dialog, so no setting is
                // written and no rebuild happens.
                if (!code.equals(current)) onChoice.chosen(code);
            });
            options.addView(option);
            if (sel) checkedView = option;
        }
        d.setContentView(dialog);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Wrap so the dialog sizes to its content.
            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // Focus is requested in a post after show() so the dialog's views are laid out; in a long
        // list this scrolls the current option into view.
        if (checkedView != null) {
            View focus = checkedView;
            focus.post(() -> {
                focus.requestFocus();
                // Ask the parent to bring the selected option into view.
                focus.getParent().requestChildFocus(focus, focus);
            });
        }
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_clear_history)
                .setMessage(R.string.settings_clear_history_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings_clear, (d, w) -> OndeApp.io().execute(() -> {
                    new MediaRepository(this).clearAllProgress();
                    OndeApp.runOnMain(() -> toast(R.string.settings_done));
                }))
                .show();
    }

    /** Drops every cached bitmap in memory and the on-disk HTTP cache. */
    private void clearImages() {
        // Memory cache is cleared at once on the main thread; the disk work runs on the io
        // executor.
        ImageLoader.get().clearMemory();
        // Delete the HTTP response cache and re-install it so new responses
        // are cached again from here on.
        OndeApp.io().execute(() -> {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                // A failed delete is ignored, and the cache is installed again either way.
                try { cache.delete(); } catch (IOException ignored) { }
            }
            OndeApp.installHttpCache(getApplicationContext());
            OndeApp.runOnMain(() -> toast(R.string.settings_done));
        });
    }

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Falls back to an empty string, which still shows as an empty value on the version row.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String[] langCodes(boolean forSubtitles) {
        // Length is LANG_CODES.length plus 1, or plus 2 for subtitles: 10 or 11 entries here, with
        // "off" first, then "system", then the codes in order.
        String[] codes = new String[LANG_CODES.length + (forSubtitles ? 2 : 1)];
        int i = 0;
        if (forSubtitles) codes[i++] = "off";
        codes[i++] = "system";
        for (String code : LANG_CODES) codes[i++] = code;
        return codes;
    }

    /**
     * Labels line up index for index with langCodes(forSubtitles).
     */
    private String[] langNames(boolean forSubtitles) {
        String[] names = new String[LANG_CODES.length + (forSubtitles ? 2 : 1)];
        int i = 0;
        if (forSubtitles) names[i++] = getString(R.string.settings_subtitles_off);
        names[i++] = getString(R.string.settings_lang_auto);
        for (String code : LANG_CODES) {
            Locale locale = Locale.forLanguageTag(code);
            // Each language is named in its own locale, not the device's.
            String name = locale.getDisplayLanguage(locale);
            // First letter upper-cased with that locale's rules; an empty display name falls back
            // to the raw code.
            names[i++] = name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        return names;
    }

    /** Callback from {@link #askPin}; returns an error message to retry, or null to accept. */
    private interface OnPin { String entered(String pin); }

    /**
     * Receives the picked code; showChoice calls it only for a code different from the current
     * one.
     */
    private interface OnChoice { void chosen(String code); }

    /**
     * Receives the switch state after a row click has flipped it.
     */
    private interface OnToggle { void toggled(boolean checked); }
}
