/*
 * Every screen extends this class so it is built on a context that already carries the language
 * stored in Settings.
 */
package tv.onde.player;

import android.app.Activity;
import android.content.Context;

import tv.onde.player.data.Settings;

/** Base of every screen: applies the app language chosen in Settings. */
public class OndeActivity extends Activity {

    /**
     * attachBaseContext runs before onCreate, so every resource a screen loads is in the chosen
     * language. A changed setting applies to screens created after the change.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base, new Settings(base).appLanguage()));
    }
}
