/*
 * Draws a small stroked icon: the canvas is scaled so a 24-unit grid fills the bounds, and kind 0
 * to 3 picks a closed polygon, three lines with dots, a rounded rectangle with a line and small
 * circle, or a down arrow over an open tray, with any other value giving a zigzag line. Color and
 * alpha are stored apart and combined into the paint on every draw.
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

/** Small line icon drawn on a 24x24 grid, chosen by kind. */
public final class ChargerIcon extends Drawable {
	/**
	 * Only 0 to 3 have their own shape; every other value draws the zigzag.
	 */
	private final int kind;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int color = GlassUi.ACCENT;
	/**
	 * Drawable alpha, 0–255, multiplied into the color's own alpha when drawing.
	 */
	private int alpha = 255;

	public ChargerIcon(int kind) { this.kind = kind; }

	public void color(int value) { color = value; invalidateSelf(); }

	@Override public void draw(Canvas canvas) {
		int save = canvas.save();
		Rect bounds = getBounds();
		// Grid units map to bounds: for a 48px square the factor is 2, so the 1.7 stroke is 3.4px
		// wide.
		canvas.translate(bounds.left, bounds.top);
		canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
		// setColor resets the paint's alpha, so the drawable's alpha is applied on top of it.
		paint.setColor(color); paint.setAlpha(Color.alpha(color) * alpha / 255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
		Path path = new Path();
		if (kind == 0) { path.moveTo(13,2); path.lineTo(5,13); path.lineTo(11,13); path.lineTo(10,22); path.lineTo(20,9); path.lineTo(13,9); path.close(); canvas.drawPath(path, paint); }
		else if (kind == 1) { for (int y : new int[]{5,12,19}) canvas.drawLine(3,y,21,y,paint); int[][] dots = {{8,5},{16,12},{10,19}}; for (int[] dot : dots) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(dot[0],dot[1],2.8f,paint); paint.setStyle(Paint.Style.STROKE); } }
		else if (kind == 2) { canvas.drawRoundRect(5,2,19,22,3,3,paint); canvas.drawLine(9,18,15,18,paint); canvas.drawCircle(12,7,1.2f,paint); }
		else if (kind == 3) { canvas.drawLine(12,3,12,15,paint); canvas.drawLine(7,9,12,15,paint); canvas.drawLine(17,9,12,15,paint); canvas.drawPath(path,paint); canvas.drawPath(new Path(){{moveTo(3,15);lineTo(3,21);lineTo(21,21);lineTo(21,15);}},paint); }
		else { path.moveTo(7,6); path.lineTo(17,16); path.lineTo(12,21); path.lineTo(12,2); path.lineTo(17,7); path.lineTo(7,17); canvas.drawPath(path,paint); }
		// Restoring to the saved count undoes the translate and scale, leaving the caller's canvas
		// as it was.
		canvas.restoreToCount(save);
	}
	@Override public void setAlpha(int alpha) { this.alpha = alpha; }
	@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
	/**
	 * Translucent because everything outside the strokes is transparent.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
