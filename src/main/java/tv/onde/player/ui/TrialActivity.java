/*
 * Shows the first-run trial intro: a title pluralised for 7, three feature rows, a fade-and-slide
 * entrance, and one primary button. Pressing it records that the intro was seen, counts sources
 * off the main thread, then opens home if any exist or welcome otherwise, and finishes.
 */
package tv.onde.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import tv.onde.player.OndeActivity;
import tv.onde.player.OndeApp;
import tv.onde.player.R;
import tv.onde.player.data.License;
import tv.onde.player.data.SourceRepository;

/** First-run trial intro with one primary action. */
public class TrialActivity extends OndeActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_trial);
        Ui.applyInsets(this, findViewById(R.id.root));
        ((TextView) findViewById(R.id.trial_title))
                .setText(getResources().getQuantityString(R.plurals.trial_title, 7, 7));
        feature(R.id.feature_trial, R.drawable.ic_gift, R.string.trial_feature_free);
        feature(R.id.feature_buy, R.drawable.ic_shop, R.string.trial_feature_buy);
        feature(R.id.feature_device, R.drawable.ic_devices, R.string.trial_feature_device);
        View card = findViewById(R.id.content);
        // The card starts 16 dp below its place, converted to pixels (32 px at density 2), and
        // slides up while fading in.
        card.setAlpha(0); card.setTranslationY(16 * getResources().getDisplayMetrics().density);
        card.animate().alpha(1f).translationY(0).setDuration(420L)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        View primary = findViewById(R.id.trial_start);
        primary.setOnClickListener(v -> begin());
        // Focus starts on the button so a D-pad can press it right away.
        primary.requestFocus();
    }

    private void begin() {
        // Stored before the source count, so it is kept even if the screen closes before the query
        // returns.
        new License(this).setIntroSeen();
        OndeApp.io().execute(() -> {
            int sources = new SourceRepository(this).sourceCount();
            OndeApp.runOnMain(() -> {
                // Nothing is started if the screen was destroyed while counting.
                if (isDestroyed()) return;
                startActivity(new Intent(this, sources > 0 ? HomeActivity.class : WelcomeActivity.class));
                finish();
            });
        });
    }

    /**
     * Each feature row reuses the same child ids, so the lookups are scoped to that row.
     */
    private void feature(int id, int icon, int text) {
        View row = findViewById(id);
        ((ImageView) row.findViewById(R.id.feature_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.feature_text)).setText(text);
    }
}
