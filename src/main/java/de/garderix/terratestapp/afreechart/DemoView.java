/*
 * Paints the chart given to setChart across the view's full current width and height. setChart
 * asks for a redraw, and until a chart is set the view draws nothing of its own.
 */
package de.garderix.terratestapp.afreechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.afree.chart.AFreeChart;

/**
 * A view that draws one chart over its whole size.
 */
public class DemoView extends View {

    private AFreeChart chart;

    public DemoView(Context context) {
        super(context);
    }

    public void setChart(AFreeChart chart) {
        this.chart = chart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chart != null) {
            chart.draw(canvas, new Rect(0, 0, getWidth(), getHeight()));
        }
    }
}
