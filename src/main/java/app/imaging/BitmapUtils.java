package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapUtils {
    /**
     * Longest side kept for a page image; larger photos are scaled down to it.
     */
    public static final int MAX_SIDE = 2048;

    /**
     * @return the bitmap scaled down so its longest side is at most MAX_SIDE, or the same bitmap.
     */
    public static Bitmap normalize(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE)
            return bitmap;
        float scale = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * @return a copy turned clockwise by the given degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
