// Stand-in for MPAndroidChart's Legend (the chart library is not served): the labelled colour keys of the lines.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
