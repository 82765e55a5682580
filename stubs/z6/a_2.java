// Stand-in for ML Kit's input image, under the name the callers use: a bitmap turned upright by its rotation.
package z6;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class a_2 {
    public final Bitmap bitmap;

    private a_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static a_2 a(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return new a_2(bitmap);
    }
}
