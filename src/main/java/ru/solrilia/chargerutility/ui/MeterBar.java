/*
 * Draws a thin rounded meter. set stores a fraction and two gradient colours and invalidates only
 * on change. onDraw paints the full track, then a left-aligned gradient fill sized to the clamped
 * fraction.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** A thin rounded bar with a gradient fill showing a fraction. */
public final class MeterBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A negative fraction means no value, and only the track is drawn.
     */
    private float fraction = -1f;
    private int start = Palette.BMS, end = Palette.MINT;
    private final RectF box = new RectF();

    public MeterBar(Context context) {
        super(context); track.setColor(0x2EB3C3D8);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void set(float value, int first, int last) {
        if (fraction == value && start == first && end == last) return;
        fraction = value; start = first; end = last; invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height is fixed at 6 dp whatever the spec says; width takes the spec size.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                Math.round(6f * getResources().getDisplayMetrics().density));
    }

    @Override protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        box.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(box, radius, radius, track);
        if (fraction < 0f) return;
        float clamped = Math.max(0f, Math.min(1f, fraction));
        if (clamped == 0f) return;
        // The fill is never narrower than the bar is tall, so tiny fractions still show a round
        // cap: a bar 300 px wide and 6 px tall at 0.01 gets 6, not 3.
        float width = Math.max(getHeight(), getWidth() * clamped);
        // The gradient spans the whole width, so each colour stays tied to its position and a
        // partial fill shows only the start of the gradient.
        fill.setShader(new LinearGradient(0, 0, getWidth(), 0, start, end,
                Shader.TileMode.CLAMP));
        box.set(0, 0, width, getHeight());
        canvas.drawRoundRect(box, radius, radius, fill);
    }
}
