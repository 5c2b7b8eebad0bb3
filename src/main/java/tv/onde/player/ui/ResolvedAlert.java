package tv.onde.player.ui;

import android.content.Context;

import java.util.List;

/** SKELETON - to be replaced. */
public final class ResolvedAlert {
    static CharSequence text(Context context, List<String> titles) { throw new UnsupportedOperationException("skeleton"); }
    static void cancel(Context context) { throw new UnsupportedOperationException("skeleton"); }
}
