package tv.onde.player.data;

import android.content.Context;

/** SKELETON - to be replaced. */
public final class Device {
    public static String code(Context context) { throw new UnsupportedOperationException("skeleton"); }
}
