// Stand-in for MPAndroidChart's ChartData (the chart library is not served): the data sets a chart shows, and their range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends ILineDataSet> {
    private final List<T> dataSets;

    public ChartData() {
        this(new ArrayList<T>());
    }

    /** Keeps the list given (not a copy), as callers add to the list they read back. */
    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void addDataSet(T set) {
        if (set != null) {
            dataSets.add(set);
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    /** Lowest y of the sets on that axis side; NaN when they hold no entry. */
    public float getYMin(YAxis.AxisDependency side) {
        float min = Float.NaN;
        for (T set : dataSets) {
            if (set.getAxisDependency() == side && set.getEntryCount() > 0) {
                min = Float.isNaN(min) ? set.getYMin() : Math.min(min, set.getYMin());
            }
        }
        return min;
    }

    /** Highest y of the sets on that axis side; NaN when they hold no entry. */
    public float getYMax(YAxis.AxisDependency side) {
        float max = Float.NaN;
        for (T set : dataSets) {
            if (set.getAxisDependency() == side && set.getEntryCount() > 0) {
                max = Float.isNaN(max) ? set.getYMax() : Math.max(max, set.getYMax());
            }
        }
        return max;
    }

    /** Lowest x of all sets; NaN when they hold no entry. */
    public float getXMin() {
        float min = Float.NaN;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0) {
                min = Float.isNaN(min) ? set.getXMin() : Math.min(min, set.getXMin());
            }
        }
        return min;
    }

    /** Highest x of all sets; NaN when they hold no entry. */
    public float getXMax() {
        float max = Float.NaN;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0) {
                max = Float.isNaN(max) ? set.getXMax() : Math.max(max, set.getXMax());
            }
        }
        return max;
    }
}
