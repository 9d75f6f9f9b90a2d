// Stand-in for AFreeChart's AFreeChart (org.afree.chart.AFreeChart): a titled XY plot drawn on an
// Android Canvas.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.afree.chart.plot.XYPlot;
import org.afree.graphics.geom.Font;

public class AFreeChart {

    private static final float PADDING = 8f;

    private final String title;
    private final Font titleFont = new Font("SansSerif", Typeface.BOLD, 18);
    private final XYPlot plot;

    public AFreeChart(String title, XYPlot plot) {
        this.title = title;
        this.plot = plot;
    }

    public XYPlot getPlot() {
        return plot;
    }

    /** Draws the chart on a white background filling area: title on top, the plot below it. */
    public void draw(Canvas canvas, Rect area) {
        Paint background = new Paint();
        background.setColor(Color.WHITE);
        canvas.drawRect(area, background);
        RectF rest = new RectF(area);
        rest.inset(PADDING, PADDING);
        if (title != null && title.length() > 0) {
            Paint paint = titleFont.createPaint();
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, rest.centerX(), rest.top - paint.ascent(), paint);
            rest.top += paint.descent() - paint.ascent() + PADDING;
        }
        plot.draw(canvas, rest);
    }
}
