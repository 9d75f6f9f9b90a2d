// Stand-in for AFreeChart's PlotOrientation (org.afree.chart.plot.PlotOrientation); only the
// vertical one (x to the right, y upwards) is drawn.
package org.afree.chart.plot;

public enum PlotOrientation {
    VERTICAL
}
