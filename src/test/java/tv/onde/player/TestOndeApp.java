package tv.onde.player;

/** Robolectric uses this in place of OndeApp (its "Test" name): each test starts from clean singletons. */
public class TestOndeApp extends OndeApp {
    @Override
    public void onCreate() {
        TestEnv.reset();
        super.onCreate();
    }
}
