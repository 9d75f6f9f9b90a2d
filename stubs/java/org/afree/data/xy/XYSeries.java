// Stand-in for AFreeChart's XYSeries (org.afree.data.xy.XYSeries): a named list of (x, y) items.
package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String key;
    private final boolean autoSort;
    private final boolean allowDuplicateXValues;
    private final List<double[]> items = new ArrayList<>();

    public XYSeries(String key, boolean autoSort, boolean allowDuplicateXValues) {
        this.key = key;
        this.autoSort = autoSort;
        this.allowDuplicateXValues = allowDuplicateXValues;
    }

    /** Appends the item, or inserts it in x order when the series sorts itself. */
    public void add(double x, double y) {
        int index = items.size();
        if (autoSort) {
            while (index > 0 && items.get(index - 1)[0] > x) {
                index--;
            }
        }
        if (!allowDuplicateXValues) {
            for (double[] item : items) {
                if (item[0] == x) {
                    throw new IllegalArgumentException("series " + key + " already has x " + x);
                }
            }
        }
        items.add(index, new double[]{x, y});
    }

    public int getItemCount() {
        return items.size();
    }

    public double getX(int index) {
        return items.get(index)[0];
    }

    public double getY(int index) {
        return items.get(index)[1];
    }
}
