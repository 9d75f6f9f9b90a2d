// Stand-in for AFreeChart's ChartFactory (org.afree.chart.ChartFactory): builds the XY line chart.
package org.afree.chart;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYSeriesCollection;

public final class ChartFactory {

    private ChartFactory() {
    }

    /** Lines only, no shapes. This stand-in draws no legend and has no tooltips or URLs. */
    public static AFreeChart createXYLineChart(String title, String xAxisLabel, String yAxisLabel,
            XYSeriesCollection dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setBaseShapesVisible(false);
        XYPlot plot = new XYPlot(dataset, new NumberAxis(xAxisLabel), new NumberAxis(yAxisLabel), renderer);
        return new AFreeChart(title, plot);
    }
}
