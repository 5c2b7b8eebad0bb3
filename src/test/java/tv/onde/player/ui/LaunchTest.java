/*
 * Checks where app launch leads. On a first run the launch screen opens the trial screen, whose
 * start button closes it and opens the welcome screen. Once the intro has been seen and a source
 * exists, launch goes directly to the start screen chosen in Settings.
 */
package tv.onde.player.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.onde.player.R;
import tv.onde.player.TestEnv;
import tv.onde.player.data.License;
import tv.onde.player.data.Settings;
import tv.onde.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Intent next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTrialThenWelcome() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent trial = next(launch);
        assertEquals(TrialActivity.class.getName(), trial.getComponent().getClassName());

        TrialActivity t = Robolectric.buildActivity(TrialActivity.class, trial).setup().get();
        t.findViewById(R.id.trial_start).performClick();
        // Pressing start finishes the trial screen and records the welcome screen as the next
        // activity.
        TestEnv.until(t::isFinishing);
        assertEquals(WelcomeActivity.class.getName(), next(t).getComponent().getClassName());
    }

    @Test
    public void laterRunOpensTheChosenStartScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderStub provider = ProviderStub.start(0);
        try {
            TestEnv.addSource(app, provider);
            // Marking the intro as seen, together with the source added just before, makes this
            // run count as a later one.
            new License(app).setIntroSeen();
            new Settings(app).setStartScreen(Settings.START_LIVE);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(LiveActivity.class.getName(), next(launch).getComponent().getClassName());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running.
            provider.stop();
        }
    }
}
