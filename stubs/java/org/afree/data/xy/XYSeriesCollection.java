// Stand-in for AFreeChart's XYSeriesCollection (org.afree.data.xy.XYSeriesCollection): the series
// of one chart.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesCollection {

    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeries(int index) {
        return series.get(index);
    }
}
