// Stand-in for the HOIN printer library's LibUtil (com.example.hoinprinterlib.utils.LibUtil):
// bitmap scaling.
package com.example.hoinprinterlib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class LibUtil {

    private LibUtil() {
    }

    /** Scales the oldW x oldH area of bm to newW x newH. */
    public static Bitmap setImgSize(Bitmap bm, int newW, int newH, int oldW, int oldH) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newW / oldW, (float) newH / oldH);
        return Bitmap.createBitmap(bm, 0, 0, oldW, oldH, matrix, true);
    }
}
