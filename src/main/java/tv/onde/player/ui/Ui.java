/*
 * Groups static UI helpers used across screens: detecting a TV-style device, turning window insets
 * into padding, a focus zoom, and mapping DiagnosticCode values to string resources. applyInsets
 * installs a listener that calls safeInsets and, on TV, adds an overscan margin. safeInsets calls
 * isTv again to decide on a landscape side minimum, and corner feeds it rounded-corner sizes. The
 * two error methods are independent lookups that pair up, one giving a title and the other a hint
 * for the same code. No state is kept in the class; everything lives in listeners installed on the
 * views passed in.
 */
package tv.onde.player.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import tv.onde.player.R;
import tv.onde.player.xtream.DiagnosticCode;

/**
 * Helpers de UI compartilhados. Foco do suporte D-pad, detecção de TV,
 * tratamento de insets seguros/overscan e tradução de diagnósticos para
 * strings localizadas.
 */
public final class Ui {

    private Ui() {}

    /** True se o app estiver rodando em um aparelho de TV ou sem tela de toque. */
    public static boolean isTv(Context ctx) {
        // Checks run from most to least direct: the system UI mode, then the resource
        // configuration's mode type, then the leanback feature; the first match returns true.
        UiModeManager uiMode = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        if ((ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = ctx.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }
        // Last resort: a device that reports neither a touchscreen nor fake touch is treated as
        // TV, so D-pad focus handling applies.
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && !pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH);
    }

    /**
     * Aplica os insets seguros (barras do sistema, recorte de câmera, teclado)
     * como padding no {@code root}, e adiciona overscan anti-corte na TV.
     */
    public static void applyInsets(Activity activity, View root) {
        applyInsets(activity, root, 0f, 0f);
    }

    /**
     * The fractions are added to the 5% TV overscan margin on each axis and are ignored off TV;
     * with a 1920 px wide root and extraHFraction 0.02, extraH = max(tv_overscan_h, round(1920 *
     * 0.07)) = max(tv_overscan_h, 134).
     */
    public static void applyInsets(Activity activity, View root,
                                   float extraHFraction, float extraVFraction) {
        // The padding already on root is captured once, so every insets pass adds to these
        // original values instead of stacking on the previous pass.
        final int baseLeft = root.getPaddingLeft();
        final int baseTop = root.getPaddingTop();
        final int baseRight = root.getPaddingRight();
        final int baseBottom = root.getPaddingBottom();
        // isTv runs once here and the listener reuses the result.
        final boolean tv = isTv(activity);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] safe = safeInsets(v, insets, true);
            int extraH = 0;
            int extraV = 0;
            if (tv) {
                DisplayMetrics dm = v.getResources().getDisplayMetrics();
                // Before the first layout the root view reports zero size, so the display metrics
                // are used instead.
                int w = v.getRootView().getWidth() > 0 ? v.getRootView().getWidth()
                        : dm.widthPixels;
                int h = v.getRootView().getHeight() > 0 ? v.getRootView().getHeight()
                        : dm.heightPixels;
                int minH = v.getResources().getDimensionPixelSize(R.dimen.tv_overscan_h);
                int minV = v.getResources().getDimensionPixelSize(R.dimen.tv_overscan_v);
                extraH = Math.max(minH, Math.round(w * (0.05f + extraHFraction)));
                extraV = Math.max(minV, Math.round(h * (0.05f + extraVFraction)));
            }
            // Each side takes the larger of the safe inset and the overscan margin, not their sum,
            // so a system bar taller than the margin adds nothing extra.
            v.setPadding(baseLeft + Math.max(safe[0], extraH), baseTop + Math.max(safe[1], extraV),
                    baseRight + Math.max(safe[2], extraH), baseBottom + Math.max(safe[3], extraV));
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a fresh insets dispatch so the listener runs even when the view is already
        // attached.
        root.requestApplyInsets();
        if (tv) {
            // The overscan margin depends on the root size, so on TV any change in width or height
            // triggers another insets pass, posted rather than requested from inside the layout
            // callback.
            root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if ((r - l) != (or - ol) || (b - t) != (ob - ot)) v.post(v::requestApplyInsets);
            });
        }
    }

    /** Insets combinados seguros/esquinas/cutout/ime, como array {left,top,right,bottom}. */
    public static int[] safeInsets(View v, WindowInsets insets, boolean includeIme) {
        // All four sides start at zero and only grow: every later source is combined with
        // Math.max.
        int l = 0, t = 0, r = 0, b = 0;
        // API 30 and up: system bars and the display cutout come from a single Insets query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            l = systemBars.left; t = systemBars.top; r = systemBars.right; b = systemBars.bottom;
            // The keyboard only affects the bottom edge, and only when includeIme is set;
            // applyInsets always passes true.
            if (includeIme) {
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                b = Math.max(b, ime.bottom);
            }
        } else {
            // Older APIs use the system window insets, widened by the cutout's safe insets on API
            // 28 and 29 when a cutout is present.
            l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
            r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                l = Math.max(l, cutout.getSafeInsetLeft());
                t = Math.max(t, cutout.getSafeInsetTop());
                r = Math.max(r, cutout.getSafeInsetRight());
                b = Math.max(b, cutout.getSafeInsetBottom());
            }
        }
        // API 31 and up: rounded screen corners are folded in; a corner touches two edges, so left
        // takes the bigger of the two left corners, top the bigger of the two top corners, and so
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int tl = corner(insets, RoundedCorner.POSITION_TOP_LEFT);
            int tr = corner(insets, RoundedCorner.POSITION_TOP_RIGHT);
            int bl = corner(insets, RoundedCorner.POSITION_BOTTOM_LEFT);
            int br = corner(insets, RoundedCorner.POSITION_BOTTOM_RIGHT);
            l = Math.max(l, Math.max(tl, bl));
            r = Math.max(r, Math.max(tr, br));
            t = Math.max(t, Math.max(tl, tr));
            b = Math.max(b, Math.max(bl, br));
        }

        // On a non-TV device in landscape, left and right get at least 12 dp; at density 2.75 that
        // is round(33.0) = 33 px.
        Context ctx = v.getContext();
        if (!isTv(ctx)
                && ctx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            int min = Math.round(12 * ctx.getResources().getDisplayMetrics().density);
            l = Math.max(l, min);
            r = Math.max(r, min);
        }
        return new int[]{l, t, r, b};
    }

    /**
     * Returns 30% of the corner radius, rounded, or 0 below API 31 or when the display reports no
     * corner at that position; a 100 px radius gives 30.
     */
    private static int corner(WindowInsets insets, int position) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0;
        RoundedCorner c = insets.getRoundedCorner(position);
        return c == null ? 0 : Math.round(c.getRadius() * 0.3f);
    }

    /** Aumenta levemente o view quando focado. */
    public static void scaleOnFocus(View view, float scale) {
        // Replaces any focus listener already on the view; gaining focus animates both axes to
        // scale over 120 ms, losing it animates back to 1.
        view.setOnFocusChangeListener((v, hasFocus) ->
                v.animate().scaleX(hasFocus ? scale : 1f)
                        .scaleY(hasFocus ? scale : 1f)
                        .setDuration(120).start());
    }

    /** Título localizado que combina com o diagnóstico categorizado. */
    public static int errorTitle(DiagnosticCode code) {
        // Several codes share a title: both timeouts map to one string, and AUTH_FAILED, HTTP_401
        // and HTTP_403 to another. Any code not listed gets err_unknown, and a null code throws
        // NullPointerException from the switch.
        switch (code) {
            case OFFLINE: return R.string.err_offline;
            case DNS_UNRESOLVED: return R.string.err_dns;
            case CONNECT_TIMEOUT:
            case READ_TIMEOUT: return R.string.err_timeout;
            case TLS_INVALID: return R.string.err_tls;
            case CONNECTION_FAILED: return R.string.err_connection;
            case AUTH_FAILED:
            case HTTP_401:
            case HTTP_403: return R.string.err_auth;
            case HTTP_404: return R.string.err_404;
            case HTTP_429: return R.string.err_429;
            case HTTP_5XX: return R.string.err_5xx;
            case INVALID_URL: return R.string.err_invalid_url;
            case INVALID_JSON: return R.string.err_invalid_json;
            case ACCOUNT_EXPIRED: return R.string.err_expired;
            case ACCOUNT_DISABLED: return R.string.err_disabled;
            case EMPTY_CATALOG: return R.string.err_empty;
            case LIMIT_EXCEEDED: return R.string.err_limit;
            case STORAGE_ERROR: return R.string.err_storage;
            default: return R.string.err_unknown;
        }
    }

    /** Dica localizada exibida abaixo do título de um erro. */
    public static int errorHint(DiagnosticCode code) {
        // Groups here are coarser than in errorTitle: address problems (DNS, 404, bad URL),
        // transient failures (timeouts, connection, 5xx, 429), credentials, and account state.
        // EMPTY_CATALOG, LIMIT_EXCEEDED and STORAGE_ERROR have their own title but fall to
        // hint_generic here.
        switch (code) {
            case OFFLINE: return R.string.hint_offline;
            case DNS_UNRESOLVED:
            case HTTP_404:
            case INVALID_URL: return R.string.hint_check_address;
            case CONNECT_TIMEOUT:
            case READ_TIMEOUT:
            case CONNECTION_FAILED:
            case HTTP_5XX:
            case HTTP_429: return R.string.hint_retry_later;
            case TLS_INVALID: return R.string.hint_tls;
            case AUTH_FAILED:
            case HTTP_401:
            case HTTP_403: return R.string.hint_check_credentials;
            case INVALID_JSON: return R.string.hint_not_xtream;
            case ACCOUNT_EXPIRED:
            case ACCOUNT_DISABLED: return R.string.hint_contact_provider;
            default: return R.string.hint_generic;
        }
    }
}
