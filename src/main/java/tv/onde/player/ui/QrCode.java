/*
 * Encodes text as a QR matrix with ZXing and turns each module into an opaque black or white ARGB
 * pixel of a bitmap.
 */
package tv.onde.player.ui;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Renders a QR code. */
final class QrCode {
    private QrCode() {}

    /** A black-on-white square of {@code sizePx}, or null if the text cannot be encoded. */
    static Bitmap render(String text, int sizePx) {
        BitMatrix m;
        try {
            // Encoding failure returns null, so callers must handle a missing bitmap.
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
        } catch (WriterException e) {
            return null;
        }
        // The bitmap takes the matrix's own width and height.
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, at index y * w + x.
            for (int x = 0; x < w; x++) pixels[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
