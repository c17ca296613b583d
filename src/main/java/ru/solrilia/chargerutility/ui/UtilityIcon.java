/*
 * Draws one of a set of stroked line icons, picked by a kind constant, on a 24-unit grid scaled to
 * the drawable's bounds. The colour comes from the chainable color() call, and the drawable alpha
 * is multiplied into that colour's own alpha at draw time.
 */
package ru.solrilia.chargerutility.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class UtilityIcon extends Drawable {
    /**
     * HOME has no branch of its own. It, and any other unrecognised kind, is drawn by the final
     * else branch.
     */
    public static final int BATTERY = 0;
    public static final int CELLS = 1;
    public static final int BACK = 2;
    public static final int REFRESH = 3;
    public static final int HOME = 4;
    public static final int GEAR = 5;
    public static final int INFO = 6;
    public static final int PENCIL = 7;

    private final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = GlassUi.ACCENT;
    /**
     * Alpha is kept apart from the colour because setColor would overwrite the paint's alpha.
     */
    private int alpha = 255;

    public UtilityIcon(int kind) { this.kind = kind; }

    public UtilityIcon color(int value) { color = value; return this; }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keeps the translate, scale and rotations from leaking into later
        // drawing on the same canvas.
        int save = canvas.save();
        Rect b = getBounds();
        canvas.translate(b.left, b.top);
        // Maps the 24×24 design grid onto the bounds; non-square bounds stretch the icon.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        paint.setColor(color);
        // setColor resets the paint's alpha, so the drawable's alpha is applied on top of it.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path p = new Path();
        if (kind == BATTERY) {
            canvas.drawRoundRect(3, 5, 20, 19, 3, 3, paint);
            canvas.drawLine(22, 10, 22, 14, paint);
            canvas.drawLine(7, 9, 7, 15, paint);
            canvas.drawLine(11, 9, 11, 15, paint);
            canvas.drawLine(15, 9, 15, 15, paint);
        } else if (kind == CELLS) {
            for (int i = 0; i < 3; i++) {
                float x = 3 + i * 7;
                canvas.drawRoundRect(x, 5, x + 5, 21, 1.2f, 1.2f, paint);
                canvas.drawLine(x + 1.5f, 2.5f, x + 3.5f, 2.5f, paint);
            }
        } else if (kind == BACK) {
            p.moveTo(13, 4); p.lineTo(5, 12); p.lineTo(13, 20); canvas.drawPath(p, paint);
            canvas.drawLine(5, 12, 21, 12, paint);
        } else if (kind == REFRESH) {
            canvas.drawArc(4, 4, 20, 20, 35, 285, false, paint);
            p.moveTo(20, 4); p.lineTo(20, 10); p.lineTo(14, 10); canvas.drawPath(p, paint);
        } else if (kind == GEAR) {
            canvas.drawCircle(12, 12, 6.3f, paint);
            canvas.drawCircle(12, 12, 2.6f, paint);
            // The eight gear teeth are filled rectangles rotated in 45° steps about the centre.
            // The style then returns to stroke.
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 8; i++) {
                int s = canvas.save(); canvas.rotate(i * 45, 12, 12);
                canvas.drawRoundRect(10.5f, 2.4f, 13.5f, 6.2f, .9f, .9f, paint);
                canvas.restoreToCount(s);
            }
            paint.setStyle(Paint.Style.STROKE);
        } else if (kind == INFO) {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawLine(12, 11, 12, 17, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 7.2f, 1f, paint);
        } else if (kind == PENCIL) {
            p.moveTo(4, 20); p.lineTo(8.5f, 19); p.lineTo(19.2f, 8.3f); p.lineTo(15.7f, 4.8f); p.lineTo(5, 15.5f);
            p.close(); canvas.drawPath(p, paint);
            canvas.drawLine(13.6f, 6.9f, 17.1f, 10.4f, paint);
        } else {
            // House outline: a roof polyline, then a separate subpath for the walls, drawn as one
            // path.
            p.moveTo(3, 10); p.lineTo(12, 3); p.lineTo(21, 10);
            p.moveTo(5, 9); p.lineTo(5, 21); p.lineTo(19, 21); p.lineTo(19, 9);
            canvas.drawPath(p, paint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Only records the value, which takes effect the next time draw runs.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because strokes cover only part of the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
