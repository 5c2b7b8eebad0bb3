/*
 * Shows the welcome screen: insets padding on the root, three feature rows filled from one shared
 * row layout, a fade-and-rise entry for the content, and a button that opens AddSourceActivity.
 * Focus is placed on that button, so the first D-pad press acts on it.
 */
package tv.onde.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import tv.onde.player.OndeActivity;
import tv.onde.player.R;

/**
 * Tela de boas-vindas: três recursos em destaque + botão para adicionar uma fonte.
 */
public class WelcomeActivity extends OndeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Ui.applyInsets(this, findViewById(R.id.root));

        feature(R.id.feature_live, R.drawable.ic_tv, R.string.feature_live);
        feature(R.id.feature_search, R.drawable.ic_search, R.string.feature_search);
        feature(R.id.feature_screens, R.drawable.ic_aspect, R.string.feature_screens);

        View content = findViewById(R.id.content);
        content.setAlpha(0f);
        // The content starts 16 dp lower and fully transparent, then slides up while fading in
        // over 420 ms.
        content.setTranslationY(16 * getResources().getDisplayMetrics().density);
        content.animate().alpha(1f).translationY(0f).setDuration(420)
                .setInterpolator(new DecelerateInterpolator(2f)).start();

        View add = findViewById(R.id.add_source);
        add.setOnClickListener(v -> startActivity(new Intent(this, AddSourceActivity.class)));
        add.requestFocus();
    }

    /**
     * Each row holds views with the ids feature_icon and feature_text, and the lookup is scoped to
     * the row so those shared ids do not clash between rows.
     */
    private void feature(int rowId, int iconRes, int textRes) {
        View row = findViewById(rowId);
        ((ImageView) row.findViewById(R.id.feature_icon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.feature_text)).setText(textRes);
    }
}
