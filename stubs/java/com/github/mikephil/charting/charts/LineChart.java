// Stand-in for MPAndroidChart's LineChart (the chart library is not served): keeps its data and axis bounds, draws the lines plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes no touch input and runs no animations, whereas MPAndroidChart's LineChart pans, zooms and
 * highlights values on touch by default.
 */
public class LineChart extends View implements LineDataProvider {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description == null ? new Description() : description;
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    /** Keeps the data given and fits the axes whose bounds no caller fixed. */
    public void setData(LineData data) {
        this.data = data;
        calcMinMax();
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public boolean isDrawGridBackgroundEnabled() {
        return drawGridBackground;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public int getGridBackgroundColor() {
        return gridBackgroundColor;
    }

    /** Refits the axes to the data after the data changed. */
    public void notifyDataSetChanged() {
        calcMinMax();
        invalidate();
    }

    private void calcMinMax() {
        if (data == null) {
            return;
        }
        fit(xAxis, data.getXMin(), data.getXMax());
        fit(axisLeft, data.getYMin(YAxis.AxisDependency.LEFT), data.getYMax(YAxis.AxisDependency.LEFT));
        fit(axisRight, data.getYMin(YAxis.AxisDependency.RIGHT), data.getYMax(YAxis.AxisDependency.RIGHT));
    }

    private static void fit(AxisBase axis, float min, float max) {
        if (Float.isNaN(min) || Float.isNaN(max)) {
            return;
        }
        axis.calculate(min, max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(300 * d), widthMeasureSpec),
                resolveSize(Math.round(200 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float gap = 6 * d;
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                || xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float xTextHeight = xLabels ? textHeight(xAxis.getTextSize() * d) : 0f;
        List<ILineDataSet> legendSets = legendSets();
        float legendHeight = legendSets.isEmpty() ? 0f : textHeight(legend.getTextSize() * d) + gap;

        // room for half the widest x label past either end of the axis
        float xHalf = xLabels ? xLabelWidth(d) / 2f : 0f;
        float left = getPaddingLeft() + gap + Math.max(yLabelWidth(axisLeft, d), xHalf);
        float right = getWidth() - getPaddingRight() - gap - Math.max(yLabelWidth(axisRight, d), xHalf);
        float top = getPaddingTop() + gap + (xTop ? xTextHeight + gap : 0f);
        float bottom = getHeight() - getPaddingBottom() - gap - (xTop ? 0f : xTextHeight + gap) - legendHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        content.set(left, top, right, bottom);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas, d);
        // With no data this stub still draws the grid, the axis lines and the labels, unlike
        // MPAndroidChart, which then draws only its no-data text.
        if (data != null) {
            canvas.save();
            canvas.clipRect(content);
            for (ILineDataSet set : data.getDataSets()) {
                drawDataSet(canvas, set, d);
            }
            canvas.restore();
            // No entry values are written beside the points, whereas MPAndroidChart writes them
            // for each data set whose value drawing is on, which is the default.
            for (ILineDataSet set : data.getDataSets()) {
                drawCircles(canvas, set, d);
            }
        }
        drawAxisLines(canvas, d, xTop);
        drawLabels(canvas, d, xTop, xLabels, xTextHeight, gap);
        drawLegend(canvas, legendSets, d);
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint.setTextSize(description.getTextSize() * d);
            textPaint.setColor(description.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right - gap, content.bottom - gap, textPaint);
        }
    }

    private float textHeight(float size) {
        textPaint.setTextSize(size);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float yLabelWidth(YAxis axis, float d) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        textPaint.setTextSize(axis.getTextSize() * d);
        float width = 0f;
        for (float v : labelValues(axis)) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return width + 4 * d;
    }

    private float xLabelWidth(float d) {
        textPaint.setTextSize(xAxis.getTextSize() * d);
        float width = 0f;
        for (float v : labelValues(xAxis)) {
            width = Math.max(width, textPaint.measureText(xAxis.getFormattedLabel(v)));
        }
        return width;
    }

    /** Values on round steps between the axis bounds (a step's 5% past either end counts), about getLabelCount() of them. */
    private static List<Float> labelValues(AxisBase axis) {
        List<Float> values = new ArrayList<>();
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        float range = max - min;
        if (!(range > 0f) || Float.isInfinite(range)) {
            return values;
        }
        double raw = range / axis.getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double m : new double[]{1, 2, 5, 10}) {
            step = m * magnitude;
            if (step >= raw) {
                break;
            }
        }
        for (double v = Math.ceil(min / step - 0.05) * step; v <= max + step * 0.05; v += step) {
            values.add((float) v);
        }
        return values;
    }

    private float toX(float x) {
        float min = xAxis.getAxisMinimum();
        float range = xAxis.getAxisMaximum() - min;
        return range > 0f ? content.left + (x - min) / range * content.width() : content.centerX();
    }

    private float toY(YAxis axis, float y) {
        float min = axis.getAxisMinimum();
        float range = axis.getAxisMaximum() - min;
        return range > 0f ? content.bottom - (y - min) / range * content.height() : content.centerY();
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float d) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        YAxis axis = getAxis(set.getAxisDependency());
        if (set.isDrawFilledEnabled() && count > 1) {
            IFillFormatter formatter = set.getFillFormatter();
            float fillY = toY(axis, formatter != null ? formatter.getFillLinePosition(set, this) : axis.getAxisMinimum());
            path.reset();
            Entry first = set.getEntryForIndex(0);
            path.moveTo(toX(first.getX()), fillY);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                path.lineTo(toX(e.getX()), toY(axis, e.getY()));
            }
            path.lineTo(toX(set.getEntryForIndex(count - 1).getX()), fillY);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(path, paint);
        }
        // Points are always joined by straight segments, whereas MPAndroidChart also draws stepped
        // or curved lines when a data set's mode asks for them.
        if (count > 1) {
            path.reset();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(toX(e.getX()), toY(axis, e.getY()));
                } else {
                    path.lineTo(toX(e.getX()), toY(axis, e.getY()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * d);
            canvas.drawPath(path, paint);
        }
    }

    private void drawCircles(Canvas canvas, ILineDataSet set, float d) {
        int count = set.getEntryCount();
        YAxis axis = getAxis(set.getAxisDependency());
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            float radius = set.getCircleRadius() * d;
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float cx = toX(e.getX());
                float cy = toY(axis, e.getY());
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(cx, cy, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(cx, cy, radius / 2f, paint);
                }
            }
        }
    }

    private void drawGrid(Canvas canvas, float d) {
        paint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(xAxis.getGridColor());
            paint.setStrokeWidth(xAxis.getGridLineWidth() * d);
            for (float v : labelValues(xAxis)) {
                float x = toX(v);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        // Horizontal grid lines come from one axis only, the left axis when it is enabled;
        // MPAndroidChart draws them for each enabled y axis whose grid lines are on.
        YAxis y = axisLeft.isEnabled() ? axisLeft : axisRight;
        if (y.isEnabled() && y.isDrawGridLinesEnabled()) {
            paint.setColor(y.getGridColor());
            paint.setStrokeWidth(y.getGridLineWidth() * d);
            for (float v : labelValues(y)) {
                float py = toY(y, v);
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
        }
    }

    private void drawAxisLines(Canvas canvas, float d, boolean xTop) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            float y = xTop ? content.top : content.bottom;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawLabels(Canvas canvas, float d, boolean xTop, boolean xLabels, float xTextHeight, float gap) {
        if (xLabels) {
            textPaint.setTextSize(xAxis.getTextSize() * d);
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = xTop ? content.top - gap - textPaint.getFontMetrics().descent
                    : content.bottom + gap - textPaint.getFontMetrics().ascent;
            for (float v : labelValues(xAxis)) {
                canvas.drawText(xAxis.getFormattedLabel(v), toX(v), baseline, textPaint);
            }
        }
        drawYLabels(canvas, axisLeft, d, content.left - 3 * d, Paint.Align.RIGHT);
        drawYLabels(canvas, axisRight, d, content.right + 3 * d, Paint.Align.LEFT);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float d, float x, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        textPaint.setTextSize(axis.getTextSize() * d);
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float centre = -(fm.ascent + fm.descent) / 2f;
        for (float v : labelValues(axis)) {
            canvas.drawText(axis.getFormattedLabel(v), x, toY(axis, v) + centre, textPaint);
        }
    }

    private List<ILineDataSet> legendSets() {
        List<ILineDataSet> sets = new ArrayList<>();
        if (legend.isEnabled() && data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                    sets.add(set);
                }
            }
        }
        return sets;
    }

    private void drawLegend(Canvas canvas, List<ILineDataSet> sets, float d) {
        if (sets.isEmpty()) {
            return;
        }
        textPaint.setTextSize(legend.getTextSize() * d);
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = getHeight() - getPaddingBottom() - 3 * d - fm.descent;
        float box = (fm.descent - fm.ascent) * 0.6f;
        float x = content.left;
        paint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, paint);
            x += box + 3 * d;
            canvas.drawText(set.getLabel(), x, baseline, textPaint);
            x += textPaint.measureText(set.getLabel()) + 10 * d;
        }
    }
}
