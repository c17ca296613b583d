/*
 * Custom view that draws one of two charts and shares one set of paints and one reusable path
 * between them. `bind` selects ladder mode, which places threshold markers and an optional
 * live-value tick on a horizontal track. `setSocPoints` selects curve mode, which plots a series
 * of samples as a polyline with dots. Switching modes requests a new layout because `onMeasure`
 * picks the height by mode. `onDraw` then sends drawing to the chart for the current mode.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ThresholdLadderView extends View {

    /**
     * `role` picks the shape: exactly "setpoint" draws a diamond, any role containing "recover"
     * draws a hollow ring, and anything else draws a filled dot. `draft` tints the label with the
     * warning colour.
     */
    public static final class Marker {
        public final double value;
        public final String role;
        public final String label;
        public final int color;
        public final boolean draft;

        public Marker(double value, String role, String label, int color, boolean draft) {
            this.value = value;
            this.role = role;
            this.label = label == null ? "" : label;
            this.color = color;
            this.draft = draft;
        }
    }

    /**
     * Compact ladder: shorter height, smaller shapes, and no marker or live labels are drawn.
     */
    private final boolean mini;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Marker> markers = new ArrayList<>();
    private Double liveValue;
    private String liveLabel = "";
    private boolean socMode;
    /**
     * Curve samples. The array index sets x and the value sets y; non-finite and non-positive
     * entries are skipped.
     */
    private float[] socPoints = new float[0];

    /**
     * Builds a full-size view that starts in curve mode.
     */
    public static ThresholdLadderView socCurve(Context context, float[] points) {
        ThresholdLadderView view = new ThresholdLadderView(context, false);
        view.setSocPoints(points);
        return view;
    }

    public ThresholdLadderView(Context context, boolean mini) {
        super(context);
        this.mini = mini;
        textPaint.setTypeface(GlassFonts.regular(context));
        textPaint.setFontFeatureSettings("tnum");
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Drops markers with non-finite values and turns a non-finite live value into null. With
     * nothing left, the ladder draws nothing.
     */
    public void bind(List<Marker> nextMarkers, Double nextLiveValue, String nextLiveLabel) {
        // Leaving the curve changes the measured height, so the view is laid out again.
        if (socMode) requestLayout();
        socMode = false;
        markers.clear();
        if (nextMarkers != null) {
            for (Marker marker : nextMarkers) if (Double.isFinite(marker.value)) markers.add(marker);
        }
        liveValue = nextLiveValue == null || !Double.isFinite(nextLiveValue) ? null : nextLiveValue;
        liveLabel = nextLiveLabel == null ? "" : nextLiveLabel;
        invalidate();
    }

    public void setSocPoints(float[] points) {
        if (!socMode) requestLayout();
        socMode = true;
        // Clones the array so later changes by the caller do not alter the drawn curve.
        socPoints = points == null ? new float[0] : points.clone();
        invalidate();
    }

    private int dp(float value) {
        return GlassUi.dp(getContext(), value);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 102dp in curve mode, 22dp in mini ladder mode and 76dp otherwise.
        // `resolveSize` still honours the parent's exact or at-most limits.
        int height = dp(socMode ? 102f : mini ? 22 : 76);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        if (socMode) drawSocCurve(canvas, width, height);
        else drawThresholdLadder(canvas, width, height);
    }

    private void drawThresholdLadder(Canvas canvas, int width, int height) {
        // The live value is folded into the min/max below so the tick always lands on the track.
        if (markers.isEmpty() && liveValue == null) return;
        double minValue = Double.POSITIVE_INFINITY;
        double maxValue = Double.NEGATIVE_INFINITY;
        for (Marker marker : markers) {
            minValue = Math.min(minValue, marker.value);
            maxValue = Math.max(maxValue, marker.value);
        }
        if (liveValue != null) {
            minValue = Math.min(minValue, liveValue);
            maxValue = Math.max(maxValue, liveValue);
        }
        if (!Double.isFinite(minValue) || !Double.isFinite(maxValue)) return;
        double span = maxValue - minValue;
        // Widens the range so end markers are not drawn at the track ends. For markers at 10 and
        // 20, the span is 10 and the padding 1.4, giving 8.6..21.4. A lone value of 50 gets
        // padding max(0.1, 2.5) = 2.5, giving 47.5..52.5 and centring it; a lone 0 gets 0.1.
        double padding = span < 0.000001d ? Math.max(0.1d, Math.abs(minValue) * 0.05d) : span * 0.14d;
        minValue -= padding;
        maxValue += padding;
        span = Math.max(0.000001d, maxValue - minValue);
        float inset = dp(mini ? 8 : 16);
        float left = inset;
        // Keeps at least 10px of track even when the view is narrower than both insets.
        float right = Math.max(left + 10f, width - inset);
        float centerY = mini ? height * 0.5f : height * 0.52f;
        float trackHeight = dp(mini ? 2.2f : 3f);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(0x28B3C3D8);
        canvas.drawRoundRect(left, centerY - trackHeight, right, centerY + trackHeight,
                trackHeight, trackHeight, trackPaint);

        // Sorts a copy so `markers` keeps its bound order while labels are placed left to right.
        List<Marker> sorted = new ArrayList<>(markers);
        sorted.sort(Comparator.comparingDouble(item -> item.value));
        float markerRadius = dp(mini ? 4.2f : 5.5f);
        strokePaint.setStrokeWidth(dp(1.5f));
        textPaint.setTextSize(dp(10.5f));
        // Right edge of the last label drawn in each row; -1000 means no label in that row yet.
        float nextAbove = -1000f;
        float nextBelow = -1000f;
        // Labels alternate above and below the track to reduce overlap.
        boolean above = true;
        for (Marker marker : sorted) {
            // Maps the value onto the track, e.g. 10 in the range 8.6..21.4 lands 1.4 / 12.8 ≈ 11%
            // along from `left`.
            float x = (float) (left + (marker.value - minValue) / span * (right - left));
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(marker.color);
            if ("setpoint".equals(marker.role)) {
                path.reset();
                path.moveTo(x, centerY - markerRadius * 1.15f);
                path.lineTo(x + markerRadius * 1.15f, centerY);
                path.lineTo(x, centerY + markerRadius * 1.15f);
                path.lineTo(x - markerRadius * 1.15f, centerY);
                path.close();
                canvas.drawPath(path, shapePaint);
            } else if (marker.role != null && marker.role.toLowerCase(Locale.ROOT).contains("recover")) {
                // A dark fill under a coloured outline gives the hollow ring for recovery markers.
                shapePaint.setColor(0xFF0F1826);
                canvas.drawCircle(x, centerY, markerRadius, shapePaint);
                strokePaint.setColor(marker.color);
                canvas.drawCircle(x, centerY, markerRadius, strokePaint);
            } else {
                canvas.drawCircle(x, centerY, markerRadius, shapePaint);
                if (marker.draft) {
                    strokePaint.setColor(Palette.WARNING);
                    canvas.drawCircle(x, centerY, markerRadius + dp(2f), strokePaint);
                }
            }
            String label = mini ? "" : marker.label;
            if (!label.isEmpty()) {
                float labelWidth = textPaint.measureText(label);
                // Centres the label on its marker but keeps it at least 2px inside both view
                // edges.
                float labelLeft = Math.max(2f, Math.min(width - labelWidth - 2f, x - labelWidth * 0.5f));
                textPaint.setColor(marker.draft ? Palette.WARNING : marker.color);
                boolean useAbove = above;
                // Switches rows when the preferred row's previous label ends less than 6dp before
                // this one. The label is then drawn only if the chosen row leaves a gap of at
                // least 4dp; otherwise it is skipped. The alternation flips only after a label is
                // drawn.
                if (useAbove && labelLeft < nextAbove + dp(6)) useAbove = false;
                else if (!useAbove && labelLeft < nextBelow + dp(6)) useAbove = true;
                if (useAbove && labelLeft >= nextAbove + dp(4)) {
                    canvas.drawText(label, labelLeft, centerY - markerRadius - dp(6), textPaint);
                    nextAbove = labelLeft + labelWidth;
                    above = false;
                } else if (!useAbove && labelLeft >= nextBelow + dp(4)) {
                    canvas.drawText(label, labelLeft, centerY + markerRadius + dp(14), textPaint);
                    nextBelow = labelLeft + labelWidth;
                    above = true;
                }
            }
        }
        if (liveValue != null) {
            // Uses the same mapping as the markers, so the tick lines up with them.
            float live = (float) (left + (liveValue - minValue) / span * (right - left));
            strokePaint.setColor(GlassUi.INK);
            strokePaint.setStrokeWidth(dp(mini ? 2f : 2.4f));
            float tick = dp(mini ? 7f : 10f);
            canvas.drawLine(live, centerY - tick, live, centerY + tick, strokePaint);
            shapePaint.setColor(GlassUi.INK);
            canvas.drawCircle(live, centerY, dp(mini ? 3f : 3.8f), shapePaint);
            if (!mini && !liveLabel.isEmpty()) {
                textPaint.setColor(GlassUi.INK);
                float labelWidth = textPaint.measureText(liveLabel);
                float labelLeft = Math.max(2f, Math.min(width - labelWidth - 2f, live - labelWidth * 0.5f));
                // The live label sits above the tick and is dropped if it would start within 4dp
                // of the last upper-row label.
                if (labelLeft >= nextAbove + dp(4)) {
                    canvas.drawText(liveLabel, labelLeft, centerY - tick - dp(4), textPaint);
                }
            }
        }
    }

    private void drawSocCurve(Canvas canvas, int width, int height) {
        // Needs at least two samples in the array and, checked below, at least two that are finite
        // and positive.
        if (socPoints.length < 2) return;
        float minSoc = Float.POSITIVE_INFINITY;
        float maxSoc = Float.NEGATIVE_INFINITY;
        int valid = 0;
        for (float value : socPoints) {
            if (Float.isFinite(value) && value > 0f) {
                minSoc = Math.min(minSoc, value);
                maxSoc = Math.max(maxSoc, value);
                valid++;
            }
        }
        if (valid < 2) return;
        float left = dp(18f);
        float top = dp(16f);
        float right = left;
        float bottom = dp(22f);
        float plotWidth = Math.max(10f, width - left - right);
        float plotHeight = Math.max(10f, height - top - bottom);
        // The 0.05 floor avoids dividing by zero. When all samples are equal, every point sits on
        // the bottom guide line.
        float range = Math.max(0.05f, maxSoc - minSoc);
        trackPaint.setColor(0x1EB3C3D8);
        trackPaint.setStrokeWidth(dp(1f));
        // Guide lines mark the bottom and top of the plot, i.e. the lowest and highest sample.
        canvas.drawLine(left, top + plotHeight, left + plotWidth, top + plotHeight, trackPaint);
        canvas.drawLine(left, top, left + plotWidth, top, trackPaint);

        path.reset();
        boolean openPath = false;
        for (int index = 0; index < socPoints.length; index++) {
            float value = socPoints[index];
            if (!Float.isFinite(value) || value <= 0f) continue;
            // x comes from the index over the whole array, so skipped entries keep their slot. For
            // 5 samples, index 2 sits at half width, and the path joins the valid neighbours
            // straight across any gap.
            float x = left + (float) index / (socPoints.length - 1) * plotWidth;
            float y = top + plotHeight - ((value - minSoc) / range) * plotHeight;
            if (!openPath) {
                path.moveTo(x, y);
                openPath = true;
            } else {
                path.lineTo(x, y);
            }
        }
        strokePaint.setColor(GlassUi.ACCENT);
        strokePaint.setStrokeWidth(dp(2.2f));
        canvas.drawPath(path, strokePaint);
        shapePaint.setColor(GlassUi.ACCENT);
        // Dots are drawn after the line so they sit on top of it, using the same x/y mapping.
        for (int index = 0; index < socPoints.length; index++) {
            float value = socPoints[index];
            if (!Float.isFinite(value) || value <= 0f) continue;
            float x = left + (float) index / (socPoints.length - 1) * plotWidth;
            float y = top + plotHeight - ((value - minSoc) / range) * plotHeight;
            canvas.drawCircle(x, y, dp(3.2f), shapePaint);
        }

        textPaint.setTextSize(dp(10.5f));
        textPaint.setColor(GlassUi.SECONDARY);
        // The axis labels are fixed at 0, 50 and 100 % and are not derived from the samples.
        canvas.drawText("0 %", left, height - dp(5), textPaint);
        String mid = "50 %";
        canvas.drawText(mid, left + plotWidth * 0.5f - textPaint.measureText(mid) * 0.5f, height - dp(5), textPaint);
        String max = "100 %";
        canvas.drawText(max, left + plotWidth - textPaint.measureText(max), height - dp(5), textPaint);
    }

}
