/*
 * Runs the whole app once under Robolectric against a local ProviderStub and MakerServerStub, then
 * reports the first screen a user would see. It points the app's server setting at MakerServerStub
 * and launches LaunchActivity. It then follows each started Intent by building that activity in
 * turn, until one starts nothing more. The last screen's visible texts are printed and its decor
 * view is drawn into a PNG; both servers are stopped in finally, even when a step fails.
 */
package tv.onde.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tv.onde.player.ui.LaunchActivity;
import tv.onde.stubs.MakerServerStub;
import tv.onde.stubs.ProviderStub;

/**
 * Starts the app under Robolectric (the host here), not a test: run by the README's start command.
 * Starts the stand-ins from stubs/ on 127.0.0.1 (the app's server setting points at the maker's), launches LaunchActivity as the launcher does,
 * follows it to the screen it lands on and prints that screen's activity and visible texts; a PNG of
 * it goes to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp {

    /**
     * A JUnit method only so the Robolectric runner can host it; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl returns the one chosen.
        ProviderStub provider = ProviderStub.start(0);
        MakerServerStub maker = MakerServerStub.start(0);
        // commit, not apply, so the value is stored before any activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("onde_server", 0).edit()
                .putString("base_url", maker.baseUrl()).commit();
        System.out.println("Provider stand-in: " + provider.baseUrl() + "  user " + ProviderStub.USER
                + "  password " + ProviderStub.PASS);
        System.out.println("Maker's server stand-in: " + maker.baseUrl());
        try {
            Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Each started activity may start another; the loop stops at the first screen that
            // starts none.
            while (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
                next = shadowOf(screen).getNextStartedActivity();
            }
            // The condition already holds, so this only runs the main looper's pending tasks once
            // and lets the last screen finish its setup.
            TestEnv.until(() -> true);
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getName());
            printTexts(root);
            // Sized from the laid-out decor view; drawing into it relies on the NATIVE graphics
            // mode set on the class.
            Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            // Written relative to the working directory, so target/ must already exist.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        } finally {
            maker.stop();
            provider.stop();
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
