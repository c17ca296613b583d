/*
 * Builds a titled rotary control for a numeric value in a given unit, stacking a drawn wheel, a
 * row of minus and plus buttons and a status line. The owner pushes state in through bind, and
 * user changes flow out through the Listener. The outer class holds the shared value, scale and
 * pending flag. The inner Wheel reads them to draw and writes value while dragging, while step and
 * the accessibility actions also write it. Button enablement, the status text and the wheel's
 * content description are recomputed only in bind.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import ru.solrilia.chargerutility.DialScale;

public final class ChargeDial extends LinearLayout {
    /**
     * Callback contract: preview reports each intermediate value and commit a final one. cancel
     * fires when a drag is aborted or ends on its starting value, and edit fires on a tap without
     * movement.
     */
    public interface Listener { void preview(double value); void commit(double value); void cancel(); void edit(); }

    private final String title;

    private final String unit;
    private final Wheel wheel;
    private final Button minus;
    private final Button plus;
    private final TextView status;
    private Listener listener;
    /**
     * NaN means no data: the wheel shows a dash, both buttons are disabled and rotation never
     * starts.
     */
    private double value = Double.NaN;
    private boolean pending;
    /**
     * Placeholder scale used until the first bind supplies the real one.
     */
    private DialScale scale = new DialScale(0, 100, false);

    public ChargeDial(Context context, String title, String unit) {
        super(context);
        this.title = title;
        this.unit = unit;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClipChildren(false); setClipToPadding(false);
        final TextView heading = GlassUi.text(context, title, 16, GlassUi.INK);
        heading.setGravity(Gravity.CENTER);
        heading.setTypeface(GlassFonts.bold(heading.getContext()));
        addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 27)));
        wheel = new Wheel(context); wheel.setTag("rotary_surface");
        addView(wheel, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 166)));
        final LinearLayout buttons = new GlassLayout(context); buttons.setGravity(Gravity.CENTER);
        minus = GlassUi.button(context, "−", false); plus = GlassUi.button(context, "+", false);
        minus.setTag("dial_minus"); plus.setTag("dial_plus");
        minus.setContentDescription("Уменьшить " + title + " на 0,1 " + unit);
        plus.setContentDescription("Увеличить " + title + " на 0,1 " + unit);
        for (Button button : new Button[]{minus, plus}) {
            button.setTextSize(24); button.setPadding(0, GlassUi.dp(context, 4), 0, GlassUi.dp(context, 4));
            button.setMinHeight(GlassUi.dp(context, 48)); button.setMinimumHeight(GlassUi.dp(context, 48));
            final LayoutParams lp = new LayoutParams(0, GlassUi.dp(context, 48), 1); lp.setMargins(GlassUi.dp(context, 3), 0, GlassUi.dp(context, 3), 0);
            buttons.addView(button, lp);
        }
        minus.setOnClickListener(v -> step(-0.1)); plus.setOnClickListener(v -> step(0.1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        status = GlassUi.text(context, "Предел не прочитан", 11, GlassUi.SECONDARY); status.setGravity(Gravity.CENTER); status.setPadding(0, GlassUi.dp(context, 8), 0, 0); status.setMaxLines(2);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 39)));
        // Runs bind once so the buttons start disabled and the status line and description are
        // filled before any data arrives.
        bind(Double.NaN, scale, false);
    }

    public void listener(Listener listener) { this.listener = listener; }
    public double value() { return value; }
    public boolean isAdjusting() { return wheel.dragging; }
    public void bind(double value, DialScale scale, boolean pending) {
        // While the user is rotating, the local value wins over incoming updates.
        this.scale = scale; this.pending = pending; if (!wheel.dragging) this.value = value;
        // The small tolerance keeps a button enabled only when the value is more than
        // floating-point noise away from the limit; without a device limit, any finite value
        // enables both buttons.
        minus.setEnabled(Double.isFinite(this.value) && (!scale.deviceLimit() || this.value > scale.minimum() + 0.00002D));
        plus.setEnabled(Double.isFinite(this.value) && (!scale.deviceLimit() || this.value < scale.maximum() - 0.00002D));
        // Pending takes precedence over the range text, which is shown only when the scale reports
        // a device limit.
        status.setText(pending ? "Применяется…" : scale.deviceLimit() ? String.format(Locale.forLanguageTag("ru"), "%.1f–%.1f %s", scale.minimum(), scale.maximum(), unit) : "Предел не прочитан");
        wheel.setContentDescription(title + " · " + (Double.isFinite(this.value) ? String.format(Locale.forLanguageTag("ru"), "%.1f %s", this.value, unit) : "нет данных"));
        wheel.invalidate();
    }

    /**
     * Shared by the buttons and the accessibility scroll actions; a change is reported as preview
     * and commit at once, because there is no drag to end later.
     */
    private void step(double delta) {
        if (!Double.isFinite(value)) return;
        final double next = scale.clampTenth(value + delta);
        if (next == value) return;
        value = next;
        if (listener != null) { listener.preview(value); listener.commit(value); }
        wheel.invalidate();
    }

    /**
     * Maps a 0–1 fraction onto a four-stop gradient; values outside that range are clamped first.
     */
    public static int colorFor(double fraction) {
        final int[] colors = {0xFF65B7FF, 0xFF58E3A3, 0xFFFFC46C, 0xFFFF6379};
        // Linear interpolation across three segments between the four stops.
        final double clamped = Math.max(0, Math.min(1, fraction)) * 3; final int i = Math.min(2, (int) clamped); final float t = (float) (clamped - i);
        // For fraction 1, clamped is 3, but i is capped at 2 with t = 1, so the last stop is
        // returned without indexing past the array.
        final int a = colors[i], b = colors[i + 1];
        // Example: fraction 0.5 gives clamped 1.5, i 1, t 0.5, so red 88→255 becomes 172, green
        // 227→196 becomes 212 and blue 163→108 becomes 136.
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /**
     * Draws the dial and turns horizontal circular drags into value changes, reading and writing
     * the outer value, scale and listener.
     */
    private final class Wheel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF arc = new RectF();
        /**
         * rawValue accumulates the unrounded drag position, and startValue is the value when the
         * drag began, used to decide between commit and cancel.
         */
        private final int touchSlop; private float lastAngle; private double rawValue, startValue; private boolean dragging;
        /**
         * moved becomes true once the touch leaves the slop or the gesture is aborted;
         * rotationCandidate records whether the down touch could start a rotation.
         */
        private boolean moved; private boolean rotationCandidate; private float downX, downY;
        Wheel(Context context) { super(context); touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); setFocusable(true); setClickable(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }
        private float dp(float value) { return GlassUi.dp(getContext(), value); }
        /**
         * The height is capped at the width plus 10dp, so the view stays close to square.
         */
        @Override protected void onMeasure(int w, int h) { final int width = MeasureSpec.getSize(w); setMeasuredDimension(width, Math.min(MeasureSpec.getSize(h), GlassUi.dp(getContext(), 10) + width)); }
        @Override protected void onDraw(Canvas canvas) {
            // The radius leaves an 11dp margin for the thick progress stroke; nothing is drawn if
            // the view is too small.
            super.onDraw(canvas); final float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) / 2f - dp(11); if (r <= 0) return;
            // A missing value is placed at the scale minimum, so the knob still has a position.
            final double visible = Double.isFinite(value) ? value : scale.minimum(); final float ratio = (float) scale.fraction(visible);
            // Without a device limit, the fraction is not meaningful as a level, so a fixed blue
            // is used instead of the gradient.
            final int color = scale.deviceLimit() ? colorFor(ratio) : 0xFF65B7FF;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(cx - r * 0.35f, cy - r * 0.7f, r * 2.0f,
                    new int[]{0xFF425363, 0xFF182533, 0xFF0B1421}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r - 2, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x608EA4B8); canvas.drawCircle(cx, cy, r - 2, paint);
            // The scale spans a 270° arc starting at 135° (bottom left).
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(dp(5)); paint.setColor(0xFF344456);
            // Insetting by 3px keeps the round-capped stroke inside the filled disc.
            arc.set(cx - r + 3, cy - r + 3, cx + r - 3, cy + r - 3); canvas.drawArc(arc, 135, 270, false, paint);
            paint.setColor(color);
            if (Double.isFinite(value)) {
                // A wide, faint pass under the normal stroke gives the filled part of the arc a
                // glow.
                paint.setStrokeWidth(dp(11)); paint.setAlpha(28); canvas.drawArc(arc, 135, 270 * ratio, false, paint);
                paint.setAlpha(255); paint.setStrokeWidth(dp(5)); canvas.drawArc(arc, 135, 270 * ratio, false, paint);
            }
            paint.setStrokeWidth(dp(1));
            // 31 ticks spaced 9° apart cover the 270° arc, every fifth tick is longer, and ticks
            // up to 30 × ratio take the active colour.
            for (int i = 0; i <= 30; i++) {
                final double angle = Math.toRadians(135 + i * 9); final float inner = r - dp(9) - dp(i % 5 == 0 ? 5 : 2), outer = r - dp(9);
                paint.setColor(i <= 30 * ratio ? color : 0xFF526173); canvas.drawLine(cx + (float)Math.cos(angle)*inner, cy+(float)Math.sin(angle)*inner, cx+(float)Math.cos(angle)*outer, cy+(float)Math.sin(angle)*outer, paint);
            }
            // The knob sits on the arc at the angle matching the current fraction.
            final double rad = Math.toRadians(135 + 270 * ratio);
            paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawCircle(cx + (float)Math.cos(rad)*(r-3), cy + (float)Math.sin(rad)*(r-3), dp(4), paint);
            final String number = Double.isFinite(value) ? String.format(Locale.forLanguageTag("ru"), "%.1f", value) : "—";
            paint.setTypeface(GlassFonts.bold(getContext())); final float numberSize = dp(29) * getResources().getConfiguration().fontScale;
            // If the number is wider than 1.5 radii, the text size is scaled down proportionally
            // so it fits inside the dial.
            paint.setTextSize(numberSize); final float bounds = r * 1.5f; if (paint.measureText(number) > bounds) paint.setTextSize(numberSize * bounds / paint.measureText(number));
            paint.setTextAlign(Paint.Align.CENTER); paint.setColor(GlassUi.INK); canvas.drawText(number, cx, cy + dp(5), paint);
            paint.setTypeface(GlassFonts.regular(getContext())); paint.setTextSize(dp(13)); paint.setColor(color); canvas.drawText(unit, cx, cy + dp(25), paint);
            paint.setTextSize(dp(9)); paint.setColor(GlassUi.SECONDARY); canvas.drawText(dragging ? "Вращайте" : pending ? "Применяется…" : "", cx, cy + r - dp(9), paint); paint.setTextAlign(Paint.Align.LEFT);
        }
        // Touches near the centre have no usable angle.
        private float angle(float x, float y) {
            final float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
            // The dead zone has a radius of a quarter of the smaller side, so it covers the centre
            // where small finger moves would swing the angle wildly.
            if (Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) * 0.25f) return Float.NaN;
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch that starts in the dead zone or without a value can never become a
                    // rotation.
                    downX = x; downY = y; lastAngle = angle(x, y); moved = false;
                    rotationCandidate = Double.isFinite(value) && Float.isFinite(lastAngle); break;
                case MotionEvent.ACTION_MOVE: move(x, y); break;
                case MotionEvent.ACTION_UP:
                    // A tap that never left the slop counts as a click; a finished drag is
                    // committed instead.
                    if (dragging) finishRotation(true); else if (!moved) performClick();
                    rotationCandidate = false; break;
                // A second finger aborts the gesture like a cancel, and any drag in progress is
                // reported as cancelled.
                case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_POINTER_DOWN:
                    rotationCandidate = false; moved = true;
                    if (dragging) finishRotation(false); break;
            }
            // All events are consumed, so later events of the gesture keep arriving here.
            return true;
        }
        private void move(float x, float y) {
            // The first move beyond the slop decides the gesture once; a non-rotating gesture
            // keeps moved true and dragging false, so all later moves return early.
            if (!moved) {
                final float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
                if (Math.max(dx, dy) < touchSlop) return; moved = true;
                // Mostly vertical gestures are left to the scrolling parent.
                if (!rotationCandidate || dy >= dx) return;
                startValue = rawValue = value; dragging = true;
                // Stops the scrolling parent from stealing the rest of the gesture once rotation
                // has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (!dragging) return;
            // A move that enters or leaves the dead zone contributes no angle, so passing through
            // the centre does not make the value jump.
            final float previous = lastAngle; lastAngle = angle(x, y); if(!Float.isFinite(previous)||!Float.isFinite(lastAngle)) return;
            // Wraps across the ±180° seam: going from 170° to −170° gives −340, corrected to +20.
            float delta = lastAngle - previous; if (delta > 180) delta -= 360; if (delta < -180) delta += 360;
            // A full 270° sweep covers the whole scale range.
            rawValue = Math.max(0, rawValue + delta / 270.0 * (scale.maximum() - scale.minimum()));
            // Example: on a 0–100 scale, a 27° turn adds 10. The result is clamped to the limits
            // only when a device limit is known; otherwise only the floor at 0 applies.
            if (scale.deviceLimit()) rawValue = Math.max(scale.minimum(), Math.min(scale.maximum(), rawValue));
            // Only value passes through clampTenth, while rawValue keeps the unrounded total, so
            // slow turns that each move less than a display step still add up.
            final double next = scale.clampTenth(rawValue);
            // During a drag only preview is sent; commit waits for finishRotation.
            if (next != value) { value = next; if (listener != null) listener.preview(value); invalidate(); }
        }
        private void finishRotation(boolean commit) {
            // A drag that ends on its starting value, or is aborted, reports cancel rather than
            // commit.
            dragging = false; getParent().requestDisallowInterceptTouchEvent(false); if (listener != null) { if (commit&&value!=startValue) listener.commit(value); else listener.cancel(); } invalidate();
        }
        /**
         * A tap on the dial asks the listener to start editing the value directly.
         */
        @Override public boolean performClick() { super.performClick(); if (listener != null) listener.edit(); return true; }
        /**
         * Detaching mid-drag discards the gesture with a cancel, so the listener is not left
         * waiting on previewed values.
         */
        @Override protected void onDetachedFromWindow() { if (dragging) { dragging = false; if (listener != null) listener.cancel(); } super.onDetachedFromWindow(); }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // Reporting the SeekBar class lets accessibility services treat the dial as an
            // adjustable slider.
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(SeekBar.class.getName());
            if (Double.isFinite(value)) {
                // The reported current value is clamped into the scale range, and the adjust
                // actions are offered only when a value exists.
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, (float) scale.minimum(), (float) scale.maximum(), (float) Math.max(scale.minimum(), Math.min(scale.maximum(), value)))); info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD); info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD); info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            }
        }
        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { step(0.1); return true; }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { step(-0.1); return true; }
            // A progress value from an accessibility service is applied and reported as preview
            // and commit at once.
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId() && args != null) {
                final float v = args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
                // Non-finite or negative requests are passed to the default handling instead of
                // changing the value.
                if (!Float.isFinite(v) || v < 0) return super.performAccessibilityAction(action, args);
                value = scale.clampTenth(v); if (listener != null) { listener.preview(value); listener.commit(value); } invalidate(); return true;
            }
            return super.performAccessibilityAction(action, args);
        }
    }
}
