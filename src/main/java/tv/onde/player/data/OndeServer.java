package tv.onde.player.data;

import android.content.Context;

import java.util.List;

/** SKELETON - to be replaced. */
public final class OndeServer {
    public static void sync(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void setResolvedListener(Runnable listener) { throw new UnsupportedOperationException("skeleton"); }
    public static List<String> peekResolved(Context context) { throw new UnsupportedOperationException("skeleton"); }
    public static void takeResolved(Context context) { throw new UnsupportedOperationException("skeleton"); }
}
