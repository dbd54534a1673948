// Stand-in for MPAndroidChart's IndexAxisValueFormatter (the chart library is not served): axis value i is labelled values[i].
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values == null ? new String[0] : values.clone();
    }

    /** The label at the rounded index, or "" off the ends. */
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.length && values[index] != null ? values[index] : "";
    }

    public String[] getValues() {
        return values.clone();
    }
}
