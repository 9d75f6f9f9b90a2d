// Stand-in for AFreeChart's XYPlot (org.afree.chart.plot.XYPlot): the data area of an XY chart with
// its two axes, gridlines, series lines and text annotations.
package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.afree.chart.annotations.XYTextAnnotation;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;

public class XYPlot {

    private final XYSeriesCollection dataset;
    private final NumberAxis domainAxis;
    private final NumberAxis rangeAxis;
    private XYLineAndShapeRenderer renderer;
    private final List<XYTextAnnotation> annotations = new ArrayList<>();
    /**
     * Gridlines here default to solid 1-pixel lines, whereas the library plot draws dashed
     * gridlines 0.5 wide by default.
     */
    private float domainGridlineStroke = 1f;
    private float rangeGridlineStroke = 1f;
    private SolidColor domainGridlinePaint = new SolidColor(Color.LTGRAY);
    private SolidColor rangeGridlinePaint = new SolidColor(Color.LTGRAY);

    public XYPlot(XYSeriesCollection dataset, NumberAxis domainAxis, NumberAxis rangeAxis, XYLineAndShapeRenderer renderer) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
        this.renderer = renderer;
    }

    public NumberAxis getDomainAxis() {
        return domainAxis;
    }

    public NumberAxis getRangeAxis() {
        return rangeAxis;
    }

    public void setDomainGridlineStroke(float width) {
        domainGridlineStroke = width;
    }

    public void setRangeGridlineStroke(float width) {
        rangeGridlineStroke = width;
    }

    public void setDomainGridlinePaintType(SolidColor paint) {
        domainGridlinePaint = paint;
    }

    public void setRangeGridlinePaintType(SolidColor paint) {
        rangeGridlinePaint = paint;
    }

    /** This stand-in draws no crosshairs. */
    public void setDomainCrosshairVisible(boolean visible) {
    }

    /** This stand-in draws no crosshairs. */
    public void setRangeCrosshairVisible(boolean visible) {
    }

    public void setRenderer(XYLineAndShapeRenderer renderer) {
        this.renderer = renderer;
    }

    public void addAnnotation(XYTextAnnotation annotation) {
        annotations.add(annotation);
    }

    public void draw(Canvas canvas, RectF area) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeries(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = minY = 0.0;
            maxX = maxY = 1.0;
        }
        domainAxis.autoRange(minX, maxX);
        rangeAxis.autoRange(minY, maxY);

        float bottom = domainAxis.space(false, area.width());
        float left = rangeAxis.space(true, area.height() - bottom);
        RectF dataArea = new RectF(area.left + left, area.top, area.right, area.bottom - bottom);

        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(domainGridlinePaint.getColor());
        grid.setStrokeWidth(domainGridlineStroke);
        for (double tick : domainAxis.ticks(dataArea.width())) {
            float x = domainAxis.toScreen(tick, dataArea.left, dataArea.right);
            canvas.drawLine(x, dataArea.top, x, dataArea.bottom, grid);
        }
        grid.setColor(rangeGridlinePaint.getColor());
        grid.setStrokeWidth(rangeGridlineStroke);
        for (double tick : rangeAxis.ticks(dataArea.height())) {
            float y = rangeAxis.toScreen(tick, dataArea.bottom, dataArea.top);
            canvas.drawLine(dataArea.left, y, dataArea.right, y, grid);
        }

        canvas.save();
        canvas.clipRect(dataArea);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            renderer.drawSeries(canvas, dataArea, dataset.getSeries(s), s, domainAxis, rangeAxis);
        }
        for (XYTextAnnotation annotation : annotations) {
            annotation.draw(canvas, dataArea, domainAxis, rangeAxis);
        }
        canvas.restore();

        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.GRAY);
        canvas.drawRect(dataArea, outline);
        domainAxis.draw(canvas, dataArea, false);
        rangeAxis.draw(canvas, dataArea, true);
    }
}
