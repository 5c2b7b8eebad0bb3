/*
 * Test application: clears the singleton state left by earlier tests before OndeApp's own startup.
 * It then gives the active network the internet capability, so code that checks connectivity sees
 * itself online.
 */
package tv.onde.player;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric uses this in place of OndeApp (its "Test" name): each test starts from clean singletons,
 * on a network with internet access (Robolectric's default network has no capabilities).
 */
public class TestOndeApp extends OndeApp {
    @Override
    public void onCreate() {
        TestEnv.reset();
        // reset runs first so OndeApp's startup builds its state from scratch.
        super.onCreate();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
