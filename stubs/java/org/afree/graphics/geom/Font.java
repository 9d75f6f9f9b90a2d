// Stand-in for AFreeChart's Font (org.afree.graphics.geom.Font): family name, style
// (0 plain, 1 bold, 2 italic) and size in pixels.
package org.afree.graphics.geom;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

    private final String name;
    private final int style;
    private final int size;

    public Font(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    /** An anti-aliased paint for text in this font. */
    public Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(name, style));
        paint.setTextSize(size);
        return paint;
    }
}
