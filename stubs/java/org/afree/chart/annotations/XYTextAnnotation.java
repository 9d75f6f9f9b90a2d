// Stand-in for AFreeChart's XYTextAnnotation (org.afree.chart.annotations.XYTextAnnotation): a text
// placed at data coordinates of a plot.
package org.afree.chart.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.NumberAxis;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.TextAnchor;

public class XYTextAnnotation {

    private final String text;
    private final double x;
    private final double y;
    private Font font = new Font("SansSerif", 0, 10);
    private SolidColor paint = new SolidColor(Color.BLACK);
    private TextAnchor textAnchor = TextAnchor.CENTER;

    /**
     * A null text is stored here without complaint, whereas the library constructor rejects it
     * with an IllegalArgumentException.
     */
    public XYTextAnnotation(String text, double x, double y) {
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setPaintType(SolidColor paint) {
        this.paint = paint;
    }

    public void setTextAnchor(TextAnchor anchor) {
        this.textAnchor = anchor;
    }

    public void draw(Canvas canvas, RectF dataArea, NumberAxis domainAxis, NumberAxis rangeAxis) {
        Paint p = font.createPaint();
        p.setColor(paint.getColor());
        float sx = domainAxis.toScreen(x, dataArea.left, dataArea.right);
        float sy = rangeAxis.toScreen(y, dataArea.bottom, dataArea.top);
        if (textAnchor == TextAnchor.HALF_ASCENT_LEFT) {
            sy -= p.ascent() / 2;
        } else {
            p.setTextAlign(Paint.Align.CENTER);
            sy -= (p.ascent() + p.descent()) / 2;
        }
        canvas.drawText(text, sx, sy, p);
    }
}
