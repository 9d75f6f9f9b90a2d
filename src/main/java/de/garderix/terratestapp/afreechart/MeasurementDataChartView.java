/*
 * Builds an AFreeChart line chart from a MeasurementData's measurements and hands it to the
 * DemoView base class through setChart. The constructor stores the data and the print flag, then
 * createChart calls createDataset, which turns each non-null Measurement's scaled values into one
 * XY series, and then styles the plot. When isForPrint is true the chart has no title, axis labels
 * or tick labels, and uses grey gridlines and black lines, so the same data can be drawn in a
 * plain print layout.
 */
package de.garderix.terratestapp.afreechart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import de.garderix.terratestapp.R;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;

import java.util.ArrayList;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.annotations.XYTextAnnotation;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;
import org.afree.ui.TextAnchor;

public class MeasurementDataChartView extends DemoView {

    private static final String TAG = "MeasurementDataGraphView";

    private MeasurementData measurementData;
    private XYSeriesCollection settlementXYSC;
    private AFreeChart chart;
    /**
     * Read only by createChart, which runs once from the constructor.
     */
    private boolean isForPrint;

    public MeasurementDataChartView(Context context, MeasurementData measurementData, boolean isForPrint) {
        super(context);
        this.measurementData = measurementData;
        this.isForPrint = isForPrint;
        // The chart is built here, so the measurement data and the print flag must already be
        // stored above.
        this.chart = createChart();
        if (!(this.chart == null)) {
            setChart(this.chart);
        } else {
            Log.e(TAG, "chart invalid");
        }
    }

    /**
     * Creates one series per non-null measurement, in list order; a null list or null entries give
     * fewer or no series, and an empty collection is still returned.
     */
    private XYSeriesCollection createDataset() {
        Log.v(TAG, "createDataset");
        ArrayList<Measurement> measurements = measurementData.getMeasurements();
        XYSeriesCollection dataset = new XYSeriesCollection();
        if (measurements != null) {
            for (int key = 0; key < measurements.size(); key++) {
                Measurement measurement = measurements.get(key);
                if (measurement != null) {
                    // The series name is the settlement string plus key + 3, so the first list
                    // entry gets the suffix 3; true sorts points by x and false rejects duplicate
                    // x values.
                    XYSeries xySeries = new XYSeries(getResources().getString(R.string.settlement) + Integer.valueOf(key+3).toString(), true, false);
                    float[] values = measurement.getScaledChartValues();
                    int len = values.length;
                    for (int i = 0; i < len; i++) {
                        // Points are spaced 0.2 apart on x, so 120 values span x from 0 to 23.8,
                        // and y is negated so larger values plot lower.
                        xySeries.add(i * 0.2f, -values[i]);
                    }
                    dataset.addSeries(xySeries);
                }
            }
        }
        return dataset;
    }

    private AFreeChart createChart() {
        Log.v(TAG, "createChart");
        this.settlementXYSC = createDataset();
        if (!(this.settlementXYSC == null)) {
            Log.v(TAG, "settlementXYSC count: " + this.settlementXYSC.getSeriesCount());
        } else {
            Log.e(TAG, "settlementXYSC invalid");
        }

        String chartTitle = getResources().getString(R.string.chart_title);
        String xAxisLabel = getResources().getString(R.string.chart_axis_x);
        String yAxisLabel = getResources().getString(R.string.chart_axis_y);
        boolean showLegend = false;

        // for print
        if (isForPrint) {
            chartTitle = "";
            xAxisLabel = "";
            yAxisLabel = "";
            showLegend = false;
        }

        // create a chart for the settlement data
        AFreeChart chart = ChartFactory.createXYLineChart(
                chartTitle, xAxisLabel,
                yAxisLabel, settlementXYSC,
                PlotOrientation.VERTICAL, showLegend, true, false
        );

        // ChartFactory.createXYLineChart builds an XYPlot with NumberAxis axes, which makes these
        // casts hold.
        XYPlot xyPlot = (XYPlot) chart.getPlot();
        NumberAxis domainAxis = (NumberAxis) xyPlot.getDomainAxis();
        double margin = 0.2;
        // Adds 20 percent of the axis range beyond the largest x value, leaving room to the right
        // of the curves.
        domainAxis.setUpperMargin(margin);

        if (isForPrint) {
            xyPlot.setDomainGridlineStroke(3.5f);
            xyPlot.setRangeGridlineStroke(3.5f);
            xyPlot.setDomainGridlinePaintType(new SolidColor(Color.GRAY));
            xyPlot.setRangeGridlinePaintType(new SolidColor(Color.GRAY));
            xyPlot.setDomainCrosshairVisible(false);
            xyPlot.setRangeCrosshairVisible(false);

            // A fresh renderer replaces the factory's one; only the first three series are given
            // black paint, and point shapes are hidden so only lines show.
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            renderer.setSeriesPaintType(0, new SolidColor(Color.BLACK));
            renderer.setSeriesPaintType(1, new SolidColor(Color.BLACK));
            renderer.setSeriesPaintType(2, new SolidColor(Color.BLACK));
            renderer.setBaseShapesVisible(false);
            xyPlot.setRenderer(renderer);

            domainAxis.setAxisLineVisible(false);
            domainAxis.setTickMarksVisible(false);
            domainAxis.setTickLabelsVisible(false);
            // Tick labels are hidden just above, so these insets only change the space reserved
            // around them.
            domainAxis.setTickLabelInsets(new RectangleInsets(0.0, 30.0, 0.0, 30.0));

            NumberAxis rangeAxis = (NumberAxis) xyPlot.getRangeAxis();
            rangeAxis.setAxisLineVisible(false);
            rangeAxis.setTickMarksVisible(false);
            rangeAxis.setTickLabelsVisible(false);
            rangeAxis.setTickLabelInsets(new RectangleInsets(30.0, 0.0, 30.0, 0.0));
        }

        // Font for annotation
        Font font = new Font("SansSerif", 0, 12);
        // Places one label per series at x 96, with y stepping down by 5: 57 for the first, 52 for
        // the second and 47 for the third. The label number is i + 4, so the first label ends in
        // 4.
        for (int i = 0; i < settlementXYSC.getSeriesCount(); i++) {
            XYTextAnnotation xyta = new XYTextAnnotation(
                    getResources().getString(R.string.settlement) + " " + (i+4),96.0d, 57-i*5);
            xyta.setFont(font);
            // The first series label is green, the second blue and any later one red.
            if (i == 0) {
                xyta.setPaintType(new SolidColor(Color.GREEN));
            } else if (i == 1) {
                xyta.setPaintType(new SolidColor(Color.BLUE));
            } else {
                xyta.setPaintType(new SolidColor(Color.RED));
            }
            xyta.setTextAnchor(TextAnchor.HALF_ASCENT_LEFT);
            xyPlot.addAnnotation(xyta);
        }

        return chart;
    }

    /**
     * Only stores the flag; the chart built in the constructor is not rebuilt.
     */
    public void setForPrint(boolean isForPrint) {
        this.isForPrint = isForPrint;
    }
}
