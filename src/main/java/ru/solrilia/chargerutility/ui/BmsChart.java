/*
 * Custom Android view that draws two stacked panels from a list of voltage/current sample pairs: a
 * voltage trace, a bidirectional current trace below it, and a time-axis footer. setSamples copies
 * and cleans the samples, builds the range strings shown in each panel header and the
 * accessibility description, hides the view while fewer than two points exist, and asks for a new
 * layout when the header wrapping must change. onMeasure decides that wrapping (twoLine) and sizes
 * the view from it, and onDraw reuses the flag, calling header and series once per panel. The
 * Paint, Path and RectF objects are shared by all helpers, so text size and colour are set again
 * before each use.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

import java.util.List;
import java.util.Locale;

public final class BmsChart extends View {
    /**
     * Every String.format goes through this locale, so decimals print with a comma separator.
     */
    private static final Locale RU = Locale.forLanguageTag("ru");
    /**
     * label and axisLabel change text size and colour between measuring and drawing, so no helper
     * relies on a value left by another.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG),
            label = new Paint(Paint.ANTI_ALIAS_FLAG), axisLabel = new Paint(Paint.ANTI_ALIAS_FLAG),
            grid = new Paint(Paint.ANTI_ALIAS_FLAG), vGrid = new Paint(Paint.ANTI_ALIAS_FLAG),
            boxFill = new Paint(Paint.ANTI_ALIAS_FLAG), boxStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF boxRect = new RectF();
    /**
     * Cleaned copies of the samples; setSamples always gives both arrays the same length.
     */
    private float[] volts = new float[0], amps = new float[0];
    /**
     * History span for the footer label, never negative.
     */
    private long elapsedMs;
    private String voltageRange = "", currentRange = "";
    /**
     * Written by onMeasure through wraps and read by onDraw and header to stack each title above
     * its value.
     */
    private boolean twoLine;

    public BmsChart(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(dpToPx(1));
        grid.setPathEffect(new DashPathEffect(new float[]{dpToPx(4), dpToPx(4)}, 0));
        vGrid.setStyle(Paint.Style.STROKE);
        vGrid.setStrokeWidth(Math.max(1f, dpToPx(0.75f)));
        boxFill.setStyle(Paint.Style.FILL);
        boxFill.setColor(0x26070D17);
        boxStroke.setStyle(Paint.Style.STROKE);
        boxStroke.setStrokeWidth(Math.max(1f, dpToPx(1)));
        boxStroke.setColor(0x2EB3C3D8);
        label.setTypeface(GlassFonts.regular(context));
        label.setFontFeatureSettings("tnum");
        axisLabel.setTypeface(GlassFonts.regular(context));
        axisLabel.setFontFeatureSettings("tnum");
        axisLabel.setColor(0xA6B3C3D8);
        // Stays hidden until setSamples receives at least two samples.
        setVisibility(GONE);
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private static final int VOLTAGE = 0xFFB59CFF;

    /**
     * Snaps values within ±0.005 to exact zero so that a reading such as -0.003 does not print as
     * "-0,00".
     */
    public static float cleanZero(float value) {
        return (Math.abs(value) < 0.005f) ? 0f : value;
    }

    /**
     * Examples: 45 000 ms gives "45 с", 5 400 000 ms (90 min) gives "1 ч 30 м", 7 200 000 ms gives
     * "2 ч"; anything under a second, including 0, shows as "1 с" because of the max.
     */
    public static String formatSpanRu(long ms) {
        long seconds = Math.max(1, ms / 1000);
        if (seconds < 60) return seconds + " с";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + " мин";
        long hours = minutes / 60;
        minutes %= 60;
        return minutes == 0 ? hours + " ч" : hours + " ч " + minutes + " м";
    }

    public void setSamples(List<float[]> samples) {
        // A span of 0 makes the footer show the start-of-recording text.
        setSamples(samples, 0);
    }

    /**
     * Each sample needs at least two elements, voltage at index 0 and current at index 1; a null
     * list counts as empty.
     */
    public void setSamples(List<float[]> samples, long historySpanMs) {
        int n = samples == null ? 0 : samples.size();
        volts = new float[n];
        amps = new float[n];
        for (int i = 0; i < n; i++) {
            float[] s = samples.get(i);
            volts[i] = cleanZero(s[0]);
            // Current uses a coarser 0.05 A dead band than the 0.005 applied to voltage.
            amps[i] = Math.abs(s[1]) < 0.05f ? 0f : cleanZero(s[1]);
        }
        elapsedMs = Math.max(0, historySpanMs);
        setVisibility(n < 2 ? GONE : VISIBLE);
        // With fewer than two samples the range strings and description keep their previous
        // values.
        if (n < 2) return;
        float[] v = range(volts), a = range(amps);
        // Example: volts all 3.70 give "3,70 В"; 3.62 to 3.81 give "3,62 – 3,81 В".
        voltageRange = Math.abs(v[1] - v[0]) < 0.005f
                ? String.format(RU, "%.2f В", v[1])
                : String.format(RU, "%.2f – %.2f В", v[0], v[1]);
        // Example: currents from -1.23 to 2.0 give "-1,2 … +2,0 А"; signed prefixes "+" only for
        // positive values.
        currentRange = Math.abs(a[0]) < 0.05f && Math.abs(a[1]) < 0.05f
                ? String.format(RU, "%.1f А", 0f)
                : signed(a[0]) + " … " + signed(a[1]) + " А";
        setContentDescription(String.format(RU,
                "График сеанса, точек %d. Напряжение %s, ток %s",
                n, voltageRange, currentRange));
        // Width 0 means no layout yet, and onMeasure will decide twoLine then; otherwise relayout
        // is requested only when the wrap decision flips, since the measured height depends on it.
        if (getWidth() > 0 && wraps(getWidth()) != twoLine) requestLayout();
        invalidate();
    }

    /**
     * If either title plus a 12dp gap plus its range string exceeds the width minus the 6dp side
     * insets, both panels switch to two-line headers.
     */
    private boolean wraps(int width) {
        label.setTextSize(spToPx(12));
        float available = width - dpToPx(6);
        return label.measureText("График напряжения") + dpToPx(12) + label.measureText(voltageRange) > available
                || label.measureText("График тока") + dpToPx(12) + label.measureText(currentRange) > available;
    }

    private float labelHeight() {
        label.setTextSize(spToPx(12));
        Paint.FontMetrics metrics = label.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    private float footerHeight() {
        axisLabel.setTextSize(spToPx(11));
        Paint.FontMetrics metrics = axisLabel.getFontMetrics();
        return (metrics.descent - metrics.ascent) + dpToPx(4);
    }

    private float plotHeight() {
        return dpToPx(76);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        twoLine = wraps(width);
        float header = labelHeight() * (twoLine ? 2 : 1) + dpToPx(6);
        float one = header + plotHeight();
        // Height is two panels of header plus the 76dp plot, a 14dp gap between them, the footer
        // text with its 4dp, and a 4dp bottom margin.
        setMeasuredDimension(width, Math.round(one * 2 + dpToPx(14) + footerHeight() + dpToPx(4)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Mirrors the visibility rule, so nothing is drawn for fewer than two points.
        if (volts.length < 2) return;
        label.setTextSize(spToPx(12));
        Paint.FontMetrics labelMetrics = label.getFontMetrics();
        // Unlike onMeasure, this height leaves out the 6dp gap; it is added where each plot top is
        // computed.
        float header = (labelMetrics.descent - labelMetrics.ascent) * (twoLine ? 2 : 1);
        float width = getWidth() - dpToPx(6);
        canvas.save();
        // The whole chart is inset from both edges by 3dp (left here, right via
        // width).
        canvas.translate(dpToPx(3), 0);
        float[] vRange = range(volts);
        header(canvas, "График напряжения", voltageRange, 0, labelMetrics, width);
        // Example: volts 3.60 to 3.80 give pad max(0.05, 0.044) = 0.05, so the axis runs 3.55 to
        // 3.85; the lower bound never goes below zero.
        float vPad = Math.max(0.05f, (vRange[1] - vRange[0]) * 0.22f);
        float vMin = Math.max(0f, vRange[0] - vPad), vMax = vRange[1] + vPad;
        // When clamping at zero leaves less than 0.08 of span, the bounds fall back to a fixed
        // 0.05 margin.
        if (vMax - vMin < 0.08f) { vMin = Math.max(0f, vRange[0] - 0.05f); vMax = vRange[1] + 0.05f; }
        float vTop = header + dpToPx(6);
        // NaN as the zero argument selects series' single-colour mode with a gradient fill and an
        // unlabelled centre line.
        series(canvas, volts, vMin, vMax, vTop, width, VOLTAGE, Float.NaN, "%.2f");

        float currentPanelTop = vTop + plotHeight() + dpToPx(14);
        float[] aRange = range(amps);
        // Bidirectional current (charge +, discharge −). The range always
        // includes zero; small spans get at least ±0.5 A, larger ones 14%
        // padding on each non-zero side.
        float aMin = Math.min(0f, aRange[0]), aMax = Math.max(0f, aRange[1]);
        float aSpan = aMax - aMin;
        // Example: currents 0.1 to 0.3 start as 0 to 0.3, span 0.3 < 0.4, so the axis becomes -0.5
        // to 0.5; currents -2 to 1 have span 3, pad 0.42, giving -2.42 to 1.42.
        if (aSpan < 0.4f) { aMax = Math.max(aMax, 0.5f); aMin = Math.min(aMin, -0.5f); }
        else { float pad = aSpan * 0.14f; if (aMax > 0) aMax += pad; if (aMin < 0) aMin -= pad; }
        header(canvas, "График тока", currentRange, currentPanelTop, labelMetrics, width);
        series(canvas, amps, aMin, aMax, currentPanelTop + header + dpToPx(6), width, Palette.CHARGE, 0f, "%.1f");

        // The footer starts 5dp below the bottom of the current plot box.
        float axisTop = currentPanelTop + header + dpToPx(6) + plotHeight() + dpToPx(5);
        axisLabel.setTextSize(spToPx(11));
        Paint.FontMetrics axisMetrics = axisLabel.getFontMetrics();
        float baseline = axisTop - axisMetrics.ascent;
        // Left axis label starts under the plot's left edge (42 dp); "now" is
        // pinned to the right end of the time axis.
        float start = dpToPx(42);
        axisLabel.setColor(GlassUi.SECONDARY);
        // Spans under five seconds show the start-of-recording text instead of a duration.
        String left = elapsedMs >= 5000 ? "← −" + formatSpanRu(elapsedMs) : "← начало записи";
        canvas.drawText(left, start, baseline, axisLabel);
        String now = "сейчас →";
        canvas.drawText(now, width - axisLabel.measureText(now) - dpToPx(4), baseline, axisLabel);
        // Undoes the 3dp translate so the canvas state is balanced.
        canvas.restore();
    }

    /**
     * The title goes at the top-left; the value goes either on a second line at the left or
     * right-aligned on the title's baseline, and top - ascent turns the top edge into a baseline
     * because ascent is negative.
     */
    private void header(Canvas canvas, String title, String value, float top, Paint.FontMetrics metrics, float width) {
        label.setColor(GlassUi.SECONDARY);
        canvas.drawText(title, 0, top - metrics.ascent, label);
        label.setColor(GlassUi.INK);
        if (twoLine) canvas.drawText(value, 0, top + (metrics.descent - metrics.ascent) - metrics.ascent, label);
        else canvas.drawText(value, width - label.measureText(value), top - metrics.ascent, label);
    }

    /**
     * Draws one panel inside a rounded box: grid, bound labels, area fill, per-bin min/max
     * whiskers and the average line; a NaN zero means a one-sign series with no baseline.
     */
    private void series(Canvas canvas, float[] values, float min, float max, float top,
                        float width, int color, float zero, String tickFormat) {
        float height = plotHeight(), bottom = top + height, radius = dpToPx(10);
        boxRect.set(0, top, width, bottom);
        canvas.drawRoundRect(boxRect, radius, radius, boxFill);
        canvas.drawRoundRect(boxRect, radius, radius, boxStroke);
        // Leaves 42dp on the left for tick labels and 8dp on the right, but keeps the plot at
        // least 24dp wide.
        float left = dpToPx(42), right = Math.max(left + dpToPx(24), width - dpToPx(8));
        float plotTop = top + dpToPx(8), plotBottom = bottom - dpToPx(8);
        float plotHeight = Math.max(dpToPx(12), plotBottom - plotTop), plotWidth = right - left;

        vGrid.setColor(0x1AB3C3D8);
        for (int i = 1; i <= 3; i++) {
            float x = left + plotWidth * i / 4f;
            canvas.drawLine(x, plotTop, x, plotBottom, vGrid);
        }

        axisLabel.setTextSize(spToPx(10));
        axisLabel.setColor(0x99B3C3D8);
        Paint.FontMetrics labels = axisLabel.getFontMetrics();
        grid.setColor(0x2AB3C3D8);
        canvas.drawLine(left, plotTop, right, plotTop, grid);
        canvas.drawLine(left, plotBottom, right, plotBottom, grid);
        // Y-axis labels show the drawn bounds of the plot.
        String topLabel = String.format(RU, tickFormat, max);
        // A lower bound near zero prints as 0 rather than "-0,0".
        String bottomLabel = String.format(RU, tickFormat, Math.abs(min) < 0.005f ? 0f : min);
        drawRightTick(canvas, topLabel, left - dpToPx(5), plotTop - labels.ascent * 0.85f);
        drawRightTick(canvas, bottomLabel, left - dpToPx(5), plotBottom - labels.descent * 0.6f);

        float zeroY = Float.isNaN(zero) ? (plotTop + plotHeight * 0.5f)
                : valueToY(zero, min, max, plotTop, plotHeight);
        if (Float.isNaN(zero)) {
            // No zero baseline: draw a faint centre line without a label.
            grid.setColor(0x20B3C3D8);
            canvas.drawLine(left, zeroY, right, zeroY, grid);
        } else {
            grid.setColor(0x5EB3C3D8);
            canvas.drawLine(left, zeroY, right, zeroY, grid);
            // The "0" tick is skipped within 10dp of either edge, where it would collide with the
            // top or bottom bound label.
            if (zeroY > plotTop + dpToPx(10) && zeroY < plotBottom - dpToPx(10)) {
                drawRightTick(canvas, "0", left - dpToPx(5),
                        zeroY - (labels.ascent + labels.descent) * 0.5f);
            }
        }

        // One bin per 2dp of plot width, capped at the sample count and at least 2. Example: 1000
        // samples over a 300px plot at density 2 give 75 bins of 13 or 14 samples each.
        int bins = (int) Math.max(2, Math.min(values.length, plotWidth / dpToPx(2)));
        float[] average = new float[bins], minimum = new float[bins], maximum = new float[bins];
        for (int b = 0; b < bins; b++) {
            // Long arithmetic keeps the index product from overflowing; since onDraw needs at
            // least two samples, bins never exceeds the sample count, so every bin holds at least
            // one value and count is never zero.
            int start = (int) ((long) b * values.length / bins);
            int end = (int) Math.max(start + 1, ((long) (b + 1) * values.length / bins));
            float sum = 0, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE; int count = 0;
            for (int i = start; i < end && i < values.length; i++) {
                sum += values[i]; lo = Math.min(lo, values[i]); hi = Math.max(hi, values[i]); count++;
            }
            average[b] = sum / count; minimum[b] = lo; maximum[b] = hi;
        }
        // The first bin sits at left and the last at right; bins is at least 2, so the divisor is
        // never zero.
        float step = plotWidth / (bins - 1);

        if (Float.isNaN(zero)) {
            path.reset();
            // The area is closed along the bottom edge and shaded from alpha 0x42 at the top to
            // 0x08 at the bottom in the series colour.
            path.moveTo(left, plotBottom);
            for (int b = 0; b < bins; b++) {
                path.lineTo(left + b * step, valueToY(average[b], min, max, plotTop, plotHeight));
            }
            path.lineTo(right, plotBottom);
            path.close();
            int rgb = color & 0x00FFFFFF; fill.setShader(new LinearGradient(0, plotTop, 0, plotBottom,
                    0x42000000 | rgb, 0x08000000 | rgb, Shader.TileMode.CLAMP));
            canvas.drawPath(path, fill);
            fill.setShader(null);
        } else {
            // Bidirectional current: translucent fill from the zero baseline,
            // charge colour above it, discharge colour below.
            for (int side = 1; side >= -1; side -= 2) {
                path.reset();
                path.moveTo(left, zeroY);
                for (int b = 0; b < bins; b++) {
                    float signed = side > 0 ? Math.max(0f, average[b]) : Math.min(0f, average[b]);
                    path.lineTo(left + b * step, valueToY(signed, min, max, plotTop, plotHeight));
                }
                path.lineTo(right, zeroY);
                path.close();
                fill.setColor(((side > 0 ? Palette.CHARGE : Palette.DISCHARGE) & 0x00FFFFFF) | 0x3C000000);
                canvas.drawPath(path, fill);
            }
        }

        line.setStrokeWidth(dpToPx(1));
        line.setColor((color & 0x00FFFFFF) | 0x55000000);
        for (int b = 0; b < bins; b++) {
            // Flat bins draw no whisker.
            if (maximum[b] > minimum[b]) {
                float x = left + b * step;
                canvas.drawLine(x, valueToY(maximum[b], min, max, plotTop, plotHeight), x,
                        valueToY(minimum[b], min, max, plotTop, plotHeight), line);
            }
        }
        line.setStrokeWidth(dpToPx(1.8f));
        if (Float.isNaN(zero)) {
            line.setColor(color); path.reset();
            for (int b = 0; b < bins; b++) {
                float x = left + b * step, y = valueToY(average[b], min, max, plotTop, plotHeight);
                if (b == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, line);
        } else {
            for (int b = 1; b < bins; b++) {
                // Each segment takes the charge colour when the two endpoint averages sum to zero
                // or more, otherwise the discharge colour.
                line.setColor(average[b] + average[b - 1] >= 0 ? Palette.CHARGE : Palette.DISCHARGE);
                canvas.drawLine(left + (b - 1) * step, valueToY(average[b - 1], min, max, plotTop, plotHeight),
                        left + b * step, valueToY(average[b], min, max, plotTop, plotHeight), line);
            }
        }
    }

    private void drawRightTick(Canvas canvas, String text, float right, float baseline) {
        float width = axisLabel.measureText(text);
        // Right-aligns the text at the given x but never starts it closer than 4dp to the left
        // edge.
        canvas.drawText(text, Math.max(dpToPx(4), right - width), baseline, axisLabel);
    }

    /**
     * Clamps to [min, max] and maps linearly with max at the top. Example: min 0, max 2, top 10,
     * height 100, value 0.5 gives 10 + 100 - 25 = 85; the tiny floor avoids division by zero when
     * min equals max.
     */
    private static float valueToY(float value, float min, float max, float top, float height) {
        float clamped = Math.max(min, Math.min(max, value));
        return top + height - ((clamped - min) / Math.max(0.000001f, max - min)) * height;
    }

    /**
     * An empty array returns MAX_VALUE and -MAX_VALUE; callers reach it only after the two-sample
     * check.
     */
    private static float[] range(float[] values) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float value : values) { min = Math.min(min, value); max = Math.max(max, value); }
        return new float[]{min, max};
    }

    /**
     * Values under 0.05 in magnitude print as "0,0" with no sign.
     */
    private static String signed(float value) {
        if (Math.abs(value) < 0.05f) value = 0;
        return (value > 0 ? "+" : "") + String.format(RU, "%.1f", value);
    }
}
