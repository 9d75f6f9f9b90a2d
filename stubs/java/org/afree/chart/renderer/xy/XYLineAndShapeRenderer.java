// Stand-in for AFreeChart's XYLineAndShapeRenderer (org.afree.chart.renderer.xy.XYLineAndShapeRenderer):
// draws each series as a coloured polyline, with a small square at each item while shapes are on.
package org.afree.chart.renderer.xy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;

import org.afree.chart.axis.NumberAxis;
import org.afree.data.xy.XYSeries;
import org.afree.graphics.SolidColor;

public class XYLineAndShapeRenderer {

    private static final int[] DEFAULT_COLORS = {
            Color.RED, Color.BLUE, Color.GREEN, Color.rgb(255, 160, 0), Color.MAGENTA, Color.CYAN, Color.DKGRAY
    };
    /**
     * Series lines here are 2 pixels wide, while the library renderer's default series stroke is 1
     * wide.
     */
    private static final float LINE_WIDTH = 2f;
    private static final float SHAPE_SIZE = 3f;

    private final SparseArray<SolidColor> seriesPaints = new SparseArray<>();
    private boolean baseShapesVisible = true;

    public void setSeriesPaintType(int series, SolidColor paint) {
        seriesPaints.put(series, paint);
    }

    public void setBaseShapesVisible(boolean visible) {
        baseShapesVisible = visible;
    }

    public void drawSeries(Canvas canvas, RectF dataArea, XYSeries series, int index, NumberAxis domainAxis, NumberAxis rangeAxis) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setStrokeJoin(Paint.Join.ROUND);
        SolidColor color = seriesPaints.get(index);
        paint.setColor(color != null ? color.getColor() : DEFAULT_COLORS[index % DEFAULT_COLORS.length]);
        Path path = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = domainAxis.toScreen(series.getX(i), dataArea.left, dataArea.right);
            float y = rangeAxis.toScreen(series.getY(i), dataArea.bottom, dataArea.top);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            if (baseShapesVisible) {
                // The squares are stroked outlines here, whereas the library renderer fills series
                // shapes by default.
                canvas.drawRect(x - SHAPE_SIZE, y - SHAPE_SIZE, x + SHAPE_SIZE, y + SHAPE_SIZE, paint);
            }
        }
        canvas.drawPath(path, paint);
    }
}
