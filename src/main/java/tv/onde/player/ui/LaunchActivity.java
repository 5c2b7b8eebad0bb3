/*
 * Picks the first real screen at launch, then closes itself. Until the licence records the intro
 * as seen, the trial screen opens; after that, the start-screen setting chooses live, movies or
 * series, and any other value chooses home.
 */
package tv.onde.player.ui;

import android.content.Intent;
import android.os.Bundle;

import tv.onde.player.OndeActivity;
import tv.onde.player.R;
import tv.onde.player.data.License;
import tv.onde.player.data.Settings;

/** Start screen: shows the wave, then opens the trial intro once, afterwards the chosen start screen. */
public class LaunchActivity extends OndeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        Class<?> next;
        if (!new License(this).introSeen()) {
            next = TrialActivity.class;
        } else {
            switch (new Settings(this).startScreen()) {
                case Settings.START_LIVE: next = LiveActivity.class; break;
                case Settings.START_MOVIES: next = MoviesActivity.class; break;
                case Settings.START_SERIES: next = SeriesActivity.class; break;
                default: next = HomeActivity.class;
            }
        }
        startActivity(new Intent(this, next));
        // Finishing removes the launch screen from the back stack, so Back from the next screen
        // does not return to it.
        finish();
    }
}
