/*
 * Draws a horizontal slider for choosing a numeric threshold that snaps to a step grid between a
 * configurable minimum and maximum. configure sets the range, formatting and change callback.
 * bindState then feeds in the applied value, a BMS limit and a measured value, widening the range
 * to fit them unless a drag is in progress. onDraw paints the track, the fill, a tick for the
 * measured value, a BMS marker and the thumb from that state. Touch gestures and accessibility
 * scroll actions move currentValue along the grid and report each new step through the callback as
 * a plain string. lastEmittedStepIndex is the state they share to avoid repeated reports.
 */
package ru.solrilia.chargerutility.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Consumer;

public final class ThresholdSliderView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance a finger must move before a gesture counts as a horizontal drag or a vertical
     * scroll.
     */
    private final int touchSlop;
    private double min = 0d;
    private double max = 100d;
    private double step = 1d;
    private int decimals = 0;
    private String unit = "";
    private String title = "";
    private int accentColor = Palette.MINT;
    /**
     * These three stay null whenever the matching input is missing or not finite.
     */
    private Double bmsValue;
    private Double liveValue;
    private Double currentValue;
    /**
     * When set, the thumb and fill use the warning colour and the BMS marker can appear.
     */
    private boolean drafted;
    private boolean dragging;
    /**
     * Index of the last step reported to the callback. Starting at Long.MIN_VALUE means the first
     * touch always reports unless bindState has already set it.
     */
    private long lastEmittedStepIndex = Long.MIN_VALUE;
    private Consumer<String> onStepChanged;
    private ValueAnimator pressAnim;
    /**
     * Thumb radius multiplier, animated between 1 and 1.16 while a drag is active.
     */
    private float pressScale = 1f;
    private float downX;
    private float downY;
    /**
     * Set once a gesture turns out to be vertical, so the rest of that gesture is ignored.
     */
    private boolean rejectedVertical;

    public ThresholdSliderView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTypeface(GlassFonts.regular(context));
        // Tabular figures keep the digit widths equal, so the labels don't jitter as values
        // change.
        textPaint.setFontFeatureSettings("tnum");
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Range and format only; currentValue and lastEmittedStepIndex are left alone. The step is
     * floored at 1e-6, and max is forced at least one step above min. For example, min 10, max 5,
     * step 2 gives max 12.
     */
    public void configure(String label, double minimum, double maximum, double stepValue,
                          int decimalCount, String unitText, int color, Consumer<String> valueChanged) {
        title = label == null ? "" : label;
        min = minimum;
        max = Math.max(minimum + Math.max(0.000001d, stepValue), maximum);
        step = Math.max(0.000001d, stepValue);
        decimals = Math.max(0, decimalCount);
        unit = unitText == null ? "" : unitText;
        accentColor = color;
        onStepChanged = valueChanged;
        invalidate();
    }

    /**
     * While the user is dragging, currentValue and the range are left untouched so incoming data
     * cannot yank the thumb. The BMS value, the measured value and the drafted flag still update.
     */
    public void bindState(Double appliedValue, Double bmsLimit, Double measuredValue,
                          boolean draftEdited) {
        if (!dragging) {
            if (bmsLimit != null && Double.isFinite(bmsLimit)) widenIfNeeded(bmsLimit);
            if (appliedValue != null && Double.isFinite(appliedValue)) widenIfNeeded(appliedValue);
            currentValue = appliedValue != null && Double.isFinite(appliedValue)
                    ? appliedValue : null;
            if (currentValue != null) {
                // Re-syncs the emitted index so a touch that lands on the bound step does not
                // report it again. For example, min 0, step 0.5, value 3.2 gives round(6.4) = 6.
                lastEmittedStepIndex = Math.round((currentValue - min) / step);
            }
        }
        bmsValue = bmsLimit != null && Double.isFinite(bmsLimit) ? bmsLimit : null;
        liveValue = measuredValue != null && Double.isFinite(measuredValue)
                ? measuredValue : null;
        drafted = draftEdited;
        // With neither an applied value nor a BMS value, the view is disabled and rejects touch.
        setEnabled(currentValue != null || bmsValue != null);
        updateAccessibilityDescription();
        invalidate();
    }

    /**
     * Grows the range by whole steps, so min + k·step stays on the old grid, and it never shrinks.
     * For example, min 10, step 3, value 5 gives ceil(5/3) = 2 steps, so min becomes 4.
     */
    private void widenIfNeeded(double value) {
        if (value < min) {
            long addSteps = (long) Math.ceil((min - value) / step);
            min = roundValue(min - addSteps * step);
        } else if (value > max) {
            long addSteps = (long) Math.ceil((value - max) / step);
            max = roundValue(max + addSteps * step);
        }
    }

    public boolean isDragging() { return dragging; }

    public double minValue() { return min; }

    public double maxValue() { return max; }

    public Double currentValue() { return currentValue; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes whatever width the parent offers; the height defaults to 38 dp.
        int height = resolveSize(GlassUi.dp(getContext(), 38), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float trackLeft() { return GlassUi.dp(getContext(), 12); }

    /**
     * Keeps the track at least 24 dp wide so the fraction maths always has a span.
     */
    private float trackRight() {
        return Math.max(trackLeft() + GlassUi.dp(getContext(), 24),
                getWidth() - GlassUi.dp(getContext(), 12));
    }

    /**
     * Values outside the range are pinned to the track ends. The 1e-9 floor guards against a
     * zero-width range. For example, range 0–100 on track 12–312 puts value 25 at 87.
     */
    private float valueToX(double value) {
        float left = trackLeft();
        float right = trackRight();
        double clamped = Math.max(min, Math.min(max, value));
        double fraction = (clamped - min) / Math.max(1.0e-9, max - min);
        return (float) (left + fraction * (right - left));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before the view has been laid out.
        if (width <= 0 || height <= 0) return;
        float left = trackLeft();
        float right = trackRight();
        float centerY = GlassUi.dp(getContext(), 13.5f);
        float corner = GlassUi.dp(getContext(), 2.2f);
        boolean hasValue = currentValue != null;
        // Dims the whole view when no applied value exists.
        setAlpha(hasValue ? 1f : 0.45f);

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(0x28B3C3D8);
        canvas.drawRoundRect(left, centerY - corner, right, centerY + corner, corner, corner, trackPaint);
        if (hasValue) {
            float valueX = valueToX(currentValue);
            int activeColor = drafted ? Palette.WARNING : accentColor;
            fillPaint.setStyle(Paint.Style.FILL);
            // With a draft and a BMS limit, the fill splits in two. It uses the accent tint up to
            // the smaller of the two positions, then a separate tint over the gap between the BMS
            // limit and the draft.
            if (drafted && bmsValue != null) {
                float bmsX = valueToX(bmsValue);
                // Keeps the RGB of the colour and replaces only its alpha byte.
                fillPaint.setColor((accentColor & 0x00FFFFFF) | 0x38000000);
                canvas.drawRoundRect(left, centerY - corner,
                        Math.min(bmsX, valueX), centerY + corner, corner, corner, fillPaint);
                fillPaint.setColor(0x88F2C66D);
                canvas.drawRoundRect(Math.min(bmsX, valueX), centerY - corner,
                        Math.max(bmsX, valueX), centerY + corner, corner, corner, fillPaint);
            } else {
                fillPaint.setColor((activeColor & 0x00FFFFFF) | 0x58000000);
                canvas.drawRoundRect(left, centerY - corner, valueX, centerY + corner, corner, corner, fillPaint);
            }
        }
        // Unlike the thumb, the measured tick is not clamped; it is omitted when its value is out
        // of range.
        if (liveValue != null && liveValue >= min && liveValue <= max) {
            float liveX = valueToX(liveValue);
            strokePaint.setColor(0xCC85E5D5);
            strokePaint.setStrokeWidth(GlassUi.dp(getContext(), 1.8f));
            float tick = GlassUi.dp(getContext(), 6.5f);
            canvas.drawLine(liveX, centerY - tick, liveX, centerY + tick, strokePaint);
        }
        // The BMS marker shows only when it sits more than 0.35 of a step from the thumb;
        // otherwise it would hide beneath it.
        if (hasValue && drafted && bmsValue != null
                && Math.abs(currentValue - bmsValue) > step * 0.35d) {
            float bmsX = valueToX(bmsValue);
            float radius = GlassUi.dp(getContext(), 4.5f);
            thumbPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setColor(0xFF101928);
            canvas.drawCircle(bmsX, centerY, radius, thumbPaint);
            strokePaint.setColor(0xB8B3C3D8);
            strokePaint.setStrokeWidth(GlassUi.dp(getContext(), 1.5f));
            canvas.drawCircle(bmsX, centerY, radius, strokePaint);
        }
        if (hasValue) {
            float valueX = valueToX(currentValue);
            float thumbRadius = GlassUi.dp(getContext(), 8.5f) * pressScale;
            int inner = 0xFF131D2E;
            int ring = drafted ? Palette.WARNING : accentColor;
            thumbPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setColor(inner);
            canvas.drawCircle(valueX, centerY, thumbRadius, thumbPaint);
            strokePaint.setColor(ring);
            strokePaint.setStrokeWidth(GlassUi.dp(getContext(), 2.2f));
            canvas.drawCircle(valueX, centerY, thumbRadius, strokePaint);
            thumbPaint.setColor(GlassUi.INK);
            canvas.drawCircle(valueX, centerY, GlassUi.dp(getContext(), 2.8f), thumbPaint);
        }

        textPaint.setTextSize(GlassUi.dp(getContext(), 10.5f));
        textPaint.setColor(0x99B3C3D8);
        // Bounds use a decimal comma, and the unit is appended only to the maximum label.
        String minimumText = formatBound(min);
        String maximumText = formatBound(max) + (unit.isEmpty() ? "" : " " + unit);
        float textY = height - GlassUi.dp(getContext(), 3.5f);
        canvas.drawText(minimumText, left, textY, textPaint);
        float maximumWidth = textPaint.measureText(maximumText);
        // The maximum label is right-aligned but pushed right to stay at least 8 dp after the
        // minimum label, so the two never overlap.
        float maximumX = Math.max(left + textPaint.measureText(minimumText)
                + GlassUi.dp(getContext(), 8), right - maximumWidth);
        canvas.drawText(maximumText, maximumX, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || currentValue == null && bmsValue == null) return false;
        int action = event.getActionMasked();
        float touchX = event.getX();
        float touchY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                rejectedVertical = false;
                // With no applied value, the gesture starts from the BMS position.
                double displayed = currentValue == null ? bmsValue : currentValue;
                float thumbX = valueToX(displayed);
                // A press within 28 dp of the thumb starts dragging at once. Elsewhere, the view
                // waits for a move past the slop or a tap on release.
                if (Math.abs(touchX - thumbX) <= GlassUi.dp(getContext(), 28f)) {
                    startDrag();
                    applyTouchX(touchX, false);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a vertical rejection, the remaining moves of the gesture are not handled.
                if (rejectedVertical) return false;
                if (!dragging) {
                    float deltaX = Math.abs(touchX - downX);
                    float deltaY = Math.abs(touchY - downY);
                    // The dominant axis decides, and ties go to vertical. Movement within the slop
                    // on both axes changes nothing yet.
                    if (deltaY > touchSlop && deltaY >= deltaX) {
                        rejectedVertical = true;
                        return false;
                    }
                    if (deltaX > touchSlop && deltaX > deltaY) startDrag();
                }
                if (dragging) applyTouchX(touchX, true);
                return true;
            case MotionEvent.ACTION_UP:
                if (!rejectedVertical) {
                    if (dragging) {
                        // The release position is applied without haptics, since moves already
                        // ticked.
                        applyTouchX(touchX, false);
                        endDrag();
                    } else if (Math.abs(touchX - downX) <= touchSlop
                            && Math.abs(touchY - downY) <= touchSlop) {
                        applyTouchX(touchX, true);
                    }
                }
                rejectedVertical = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without applying the last position.
                if (dragging) endDrag();
                rejectedVertical = false;
                return false;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        // Stops a scrolling parent from stealing the gesture once the drag has begun.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        animateThumb(1.16f);
    }

    private void endDrag() {
        dragging = false;
        animateThumb(1f);
    }

    private void animateThumb(float target) {
        // Cancels any running animation and starts from the current scale, so a reversal partway
        // through stays smooth.
        if (pressAnim != null) pressAnim.cancel();
        pressAnim = ValueAnimator.ofFloat(pressScale, target);
        pressAnim.setDuration(130);
        pressAnim.setInterpolator(new DecelerateInterpolator());
        pressAnim.addUpdateListener(animation -> {
            pressScale = (Float) animation.getAnimatedValue();
            invalidate();
        });
        pressAnim.start();
    }

    private void applyTouchX(float touchX, boolean haptic) {
        float left = trackLeft();
        float right = trackRight();
        // Converts the touch to a 0–1 fraction of the track; the span floor of 1 px avoids
        // division by zero.
        double fraction = Math.max(0d, Math.min(1d, (touchX - left) / Math.max(1f, right - left)));
        // A partial last step counts as a step; the small tolerance keeps float noise in a whole
        // number of steps from adding one.
        long stepCount = Math.max(1L, (long) Math.ceil((max - min) / step - 0.000001d));
        double touched = min + fraction * (max - min);
        long stepIndex = Math.max(0L, Math.min(stepCount, Math.round((touched - min) / step)));
        // The last step can be partial; e.g. 0..11, step 3 gives 4 steps, and index 4 (12) is
        // capped to 11. It is taken whenever max lies nearer the touch than the rounded step, so
        // on 0..10, step 3, the track end gives 10 rather than 9.
        if (max - touched < Math.abs(min + stepIndex * step - touched)) stepIndex = stepCount;
        double value = roundValue(Math.min(max, min + stepIndex * step));
        currentValue = value;
        invalidate();
        // currentValue and the redraw update on every call. The callback, haptic tick and
        // accessibility text fire only when the step index changes.
        if (stepIndex != lastEmittedStepIndex) {
            lastEmittedStepIndex = stepIndex;
            if (haptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            if (onStepChanged != null) onStepChanged.accept(formatPlain(value));
            updateAccessibilityDescription();
        }
    }

    /**
     * BigDecimal.valueOf works from the decimal text of the double, so HALF_UP acts on the digits
     * shown. For example, 2.675 at 2 decimals gives 2.68.
     */
    private double roundValue(double value) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Drops trailing zeros, so 12.50 becomes "12.5". toPlainString keeps 10 as "10" rather than
     * exponent form. Zero returns "0" directly.
     */
    private String formatPlain(double value) {
        BigDecimal number = BigDecimal.valueOf(value)
                .setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        if (number.compareTo(BigDecimal.ZERO) == 0) return "0";
        return number.toPlainString();
    }

    /**
     * Display form with a decimal comma; the callback receives the dot form from formatPlain.
     */
    private String formatBound(double value) {
        return formatPlain(value).replace('.', ',');
    }

    private void updateAccessibilityDescription() {
        // A fixed placeholder text is used when no value is bound.
        String value = currentValue == null
                ? "не прочитано"
                : formatBound(currentValue) + (unit.isEmpty() ? "" : " " + unit);
        setContentDescription(title + ": " + value);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reported as a SeekBar so accessibility services treat the view as an adjustable slider.
        return SeekBar.class.getName();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (isEnabled()) {
            // Scroll actions are offered only while the view is enabled.
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Without an applied value, all actions go to the default handling.
        if (!isEnabled() || currentValue == null) return super.performAccessibilityAction(action, arguments);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Moves one step from the current value, clamped at max, without re-snapping to the
            // grid from min. For example, min 0, step 2, current 3 gives 5. The callback fires on
            // every action.
            double value = Math.min(max, roundValue(currentValue + step));
            currentValue = value;
            lastEmittedStepIndex = Math.round((value - min) / step);
            if (onStepChanged != null) onStepChanged.accept(formatPlain(value));
            updateAccessibilityDescription();
            invalidate();
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            double value = Math.max(min, roundValue(currentValue - step));
            currentValue = value;
            // Mirrors the forward action, clamped at min, and re-syncs the emitted index.
            lastEmittedStepIndex = Math.round((value - min) / step);
            if (onStepChanged != null) onStepChanged.accept(formatPlain(value));
            updateAccessibilityDescription();
            invalidate();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
