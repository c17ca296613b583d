/*
 * Shows a charging status line beside an animated bolt, and a row of three meters below it, each
 * with a liquid-fill gauge, a 0–reference scale and a numeric readout. bind() stores a state and a
 * freshness deadline in elapsedRealtime milliseconds, updates the texts and meters, and queues an
 * expiry that switches the status to a stale-data message once the deadline passes. Animation is a
 * self-reposting frame runnable that redraws the gauges and bolt only while isFlowing() holds:
 * active, attached, window visible, state charging and still fresh. Attach, detach, visibility
 * changes and setActive restart or stop that loop, and the child views read isFlowing() while
 * drawing to choose between animated and static looks.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.solrilia.chargerutility.ChargeOverviewState;

public final class ChargeOverview extends LinearLayout {
	private final TextView status;
	/**
	 * Index order is fixed across the constructor and bind: 0 voltage, 1 current, 2 power.
	 */
	private final Meter[] meters = new Meter[3];
	private final Flow flow;
	private ChargeOverviewState state;
	/**
	 * Deadline in elapsedRealtime milliseconds; data bound with a deadline already past is never
	 * animated.
	 */
	private long freshUntil;
	private boolean active = true;
	private boolean attached;
	private final Runnable expire = this::expireMeasurements;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// Re-checking here makes the loop end on its own once any flowing condition fails,
			// such as data going stale, even if nobody calls stopFrames.
			if (!isFlowing()) return;
			// A false result means the view is scrolled or clipped fully off screen; drawing is
			// skipped and polling slows to 250 ms until it returns.
			boolean visible = getGlobalVisibleRect(new Rect());
			if (visible) {
				for (Meter meter : meters) meter.level.invalidate();
				flow.invalidate();
			}
			postDelayed(this, visible ? 32 : 250);
		}
	};

	public ChargeOverview(Context context) {
		super(context);
		setOrientation(VERTICAL); setTag("charge_overview");
		LinearLayout top = new GlassLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
		flow = new Flow(context); top.addView(flow, new LayoutParams(GlassUi.dp(context, 22), GlassUi.dp(context, 26)));
		status = GlassUi.text(context, "Подключите зарядник", 14, GlassUi.SECONDARY); status.setTag("charging_status");
		status.setPadding(GlassUi.dp(context, 7), 0, 0, 0);
		top.addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(top);
		LinearLayout row = new GlassLayout(context); row.setGravity(Gravity.TOP);
		String[] titles = {"Напряжение", "Ток", "Мощность"};
		String[] units = {"В", "А", "Вт"};
		for (int i = 0; i < 3; i++) {
			meters[i] = new Meter(context, titles[i], units[i]); meters[i].setTag(new String[]{"meter_voltage", "meter_current", "meter_power"}[i]);
			LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			// Outer edges get no margin and inner edges 4dp each, so neighbouring meters sit 8dp
			// apart and the row stays flush with its parent.
			p.setMargins(i == 0 ? 0 : GlassUi.dp(context, 4), GlassUi.dp(context, 14), i == 2 ? 0 : GlassUi.dp(context, 4), 0);
			row.addView(meters[i], p);
		}
		addView(row);
	}

	public void bind(ChargeOverviewState next, long freshUntil) {
		// next is dereferenced straight away, so it must not be null.
		state = next; this.freshUntil = freshUntil; status.setText(next.status());
		status.setTextColor(next.charging() ? GlassUi.ACCENT : GlassUi.SECONDARY);
		ChargeOverviewState.Meter[] values = {next.voltage(), next.current(), next.power()};
		for (int i = 0; i < meters.length; i++) meters[i].bind(values[i]);
		// The extra millisecond lets expireMeasurements, whose test is strictly less-than, see the
		// deadline reached; a deadline 5000 ms ahead is posted at 5001 ms. A deadline already past
		// queues nothing, so the bound status text stays.
		removeCallbacks(expire); if (freshUntil > SystemClock.elapsedRealtime()) postDelayed(expire, freshUntil - SystemClock.elapsedRealtime() + 1);
		// startFrames cancels any pending frame first, so repeated binds never run two loops at
		// once.
		startFrames();
	}

	public ChargeOverviewState state() { return state; }
	private void expireMeasurements() {
		// Also returns when the deadline was extended after this runnable was queued.
		if (state == null || SystemClock.elapsedRealtime() < freshUntil) return;
		status.setText("Нет свежих данных"); status.setTextColor(GlassUi.SECONDARY); stopFrames();
	}
	public boolean isFlowing() { return active && attached && getWindowVisibility() == VISIBLE && state != null && state.charging() && SystemClock.elapsedRealtime() < freshUntil; }
	public void setActive(boolean value) { active = value; startFrames(); }
	private void startFrames() { stopFrames(); if (isFlowing()) post(frame); }
	/**
	 * Invalidating here makes the gauges and bolt redraw in their static form, since isFlowing()
	 * is now checked again during onDraw.
	 */
	private void stopFrames() { removeCallbacks(frame); for (Meter meter : meters) meter.level.invalidate(); flow.invalidate(); }
	/**
	 * Detaching drops the queued expiry, so it is queued again here; a deadline that passed meanwhile
	 * expires at once.
	 */
	@Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; removeCallbacks(expire); if (state != null) postDelayed(expire, Math.max(0, freshUntil - SystemClock.elapsedRealtime()) + 1); startFrames(); }
	@Override protected void onDetachedFromWindow() { attached = false; removeCallbacks(expire); stopFrames(); super.onDetachedFromWindow(); }
	/**
	 * flow is still null if this arrives before the constructor has assigned it, so such calls are
	 * skipped.
	 */
	@Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (flow != null) startFrames(); }

	private final class Meter extends LinearLayout {
		final String title, unit; final TextView value; final Level level;
		Meter(Context context, String title, String unit) {
			super(context); this.title = title; this.unit = unit; setOrientation(VERTICAL); setGravity(Gravity.CENTER_HORIZONTAL);
			TextView label = GlassUi.text(context, title, 12, GlassUi.SECONDARY); label.setGravity(Gravity.CENTER); label.setMaxLines(1); label.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
			addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 20)));
			level = new Level(context); level.setTag("meter_ruler");
			addView(level, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 132)));
			value = GlassUi.text(context, "—", 22, GlassUi.INK); value.setTypeface(GlassFonts.bold(value.getContext())); value.setGravity(Gravity.CENTER); value.setMaxLines(1); value.setAutoSizeTextTypeUniformWithConfiguration(11, 22, 1, TypedValue.COMPLEX_UNIT_SP);
			addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, GlassUi.dp(context, 34)));
		}
		void bind(ChargeOverviewState.Meter data) {
			level.meter = data; level.invalidate();
			// A non-finite value shows a bare dash without the unit.
			value.setText(Double.isFinite(data.value()) ? number(data.value()) + " " + unit : "—");
			// Built from the shown text so screen readers hear the same reading; the gauge itself
			// is hidden from accessibility.
			setContentDescription(title + ": " + value.getText() + "; " + (data.hasScale() ? "Шкала от 0 до " + number(data.reference()) + " " + unit + "; " + data.referenceName() : "Предел не прочитан"));
		}
	}

	private final class Level extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF track = new RectF(); private final Path clip = new Path();
		private ChargeOverviewState.Meter meter;
		Level(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
		private float dp(float value) { return GlassUi.dp(getContext(), value); }
		@Override protected void onDraw(Canvas canvas) {
			// The gauge is at most 40dp wide and at most 43% of the view, leaving the rest for
			// ticks and labels; an 80dp-wide meter gets 34.4dp.
			super.onDraw(canvas); float ruler = Math.min(dp(40), getWidth() * .43f); float left = dp(2); float top = dp(7); float bottom = getHeight() - dp(8); track.set(left, top, left + ruler, bottom);
			// With no meter bound the fraction is 0, so only the empty track and dash labels are
			// drawn.
			float r = dp(13); float fraction = meter == null ? 0 : (float) meter.fraction(); int accent = ChargeDial.colorFor(fraction);
			paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff); paint.setShader(new LinearGradient(0, top, 0, bottom, 0xaa0b1727, 0xdd0c1420, Shader.TileMode.CLAMP)); canvas.drawRoundRect(track, r, r, paint); paint.setShader(null);
			// The clip keeps fill and sheen inside the rounded corners; this save is undone by the
			// restore after the sheen.
			clip.reset(); clip.addRoundRect(track, r, r, Path.Direction.CW); canvas.save(); canvas.clipPath(clip);
			if (fraction > 0) {
				// Top edge of the fill: in the 132dp-tall gauge the track spans 7dp to 124dp,
				// 117dp high, so a fraction of 0.5 puts the surface 58.5dp above the bottom.
				float liquid = bottom - track.height() * fraction;
				paint.setColor(0xffffffff); paint.setShader(new LinearGradient(0, liquid, 0, bottom, new int[]{accent, Color.argb(210, Color.red(accent), Color.green(accent), Color.blue(accent)), Color.argb(110, Color.red(accent), Color.green(accent), Color.blue(accent))}, null, Shader.TileMode.CLAMP));
				canvas.drawRect(left, liquid, left + ruler, bottom, paint); paint.setShader(null); paint.setColor(0xaaffffff); canvas.drawRect(left, liquid, left + ruler, liquid + dp(1), paint);
				if (ChargeOverview.this.isFlowing()) {
					// Chevrons drifting upward through the filled part while charging
					canvas.save(); canvas.clipRect(left, liquid, left + ruler, bottom); float step = dp(36); float phase = (SystemClock.elapsedRealtime() % 1800) / 1800f * step;
					paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0x99eaffff);
					// Iteration continues one step past the surface so a chevron crossing it is
					// still drawn, then cut by the clip.
					for (float y = bottom + phase; y > liquid - step; y -= step) { Path triangle = new Path(); triangle.moveTo(track.centerX() - dp(6), y + dp(4)); triangle.lineTo(track.centerX(), y - dp(1)); triangle.lineTo(track.centerX() + dp(6), y + dp(4)); canvas.drawPath(triangle, paint); }
					paint.setStyle(Paint.Style.FILL); canvas.restore();
				}
			}
			// Faint highlight fading from the left edge of the track across its width.
			paint.setColor(0xffffffff); paint.setShader(new LinearGradient(left, 0, left + ruler, 0, new int[]{0x30ffffff, 0x02ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
			canvas.drawRect(left, top, left + ruler, bottom, paint); paint.setShader(null); canvas.restore();
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x608ba4ba); canvas.drawRoundRect(track, r, r, paint);
			float tx = left + ruler + dp(6), labels = tx + dp(5), width = getWidth() - labels - dp(1);
			paint.setColor(0x638da9bf); canvas.drawLine(tx, top, tx, bottom, paint);
			float mainSize = 8.5f * getResources().getDisplayMetrics().scaledDensity;
			paint.setTypeface(GlassFonts.regular(getContext())); paint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i <= 4; i++) {
				// Five ticks at 0, ¼, ½, ¾ and all of the track height.
				float y = bottom - track.height() * i / 4;
				paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x8aa7bdcf); canvas.drawLine(tx - dp(3), y, tx, y, paint);
				// The Russian format uses a comma, so whole numbers lose their decimal: 20.0
				// becomes "20,0" and then "20".
				String label = meter != null && meter.hasScale() ? number(meter.reference() * i / 4d).replace(",0", "") : "—";
				// Size is reset each tick, then shrunk in proportion if the label is too wide; a
				// 60px label in 45px drops to 75% of the base size.
				paint.setStyle(Paint.Style.FILL); paint.setTextSize(mainSize); float size = paint.measureText(label); if (size > width) paint.setTextSize(mainSize * width / size);
				// Offsetting by half of ascent plus descent centres the text vertically on the
				// tick.
				paint.setColor(GlassUi.SECONDARY); canvas.drawText(label, labels, y - (paint.ascent() + paint.descent()) / 2, paint);
			}
		}
	}

	private final class Flow extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Flow(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
		@Override protected void onDraw(Canvas canvas) {
			// While live the opacity swings between 0.4 and 1.0 on a sine of time/240 ms, a cycle
			// of about 1.5 s; otherwise it stays at 0.65.
			super.onDraw(canvas); float w = getWidth(), h = getHeight(); boolean live = isFlowing(); float alpha = live ? .7f + (float) Math.sin(SystemClock.elapsedRealtime() / 240.0) * .3f : .65f;
			paint.setStyle(Paint.Style.FILL); paint.setColor(live ? GlassUi.ACCENT : GlassUi.SECONDARY); paint.setAlpha((int) (alpha * 255));
			// Points are fractions of the view size, so the bolt fills whatever size the view is
			// laid out at.
			Path bolt = new Path(); bolt.moveTo(w * .58f, h * .08f); bolt.lineTo(w * .20f, h * .57f); bolt.lineTo(w * .48f, h * .57f); bolt.lineTo(w * .40f, h * .92f); bolt.lineTo(w * .83f, h * .40f); bolt.lineTo(w * .55f, h * .40f); bolt.close();
			canvas.drawPath(bolt, paint); paint.setAlpha(255);
		}
	}

	/**
	 * One decimal with a comma separator; non-finite input gives a dash.
	 */
	private static String number(double value) { return Double.isFinite(value) ? String.format(Locale.forLanguageTag("ru"), "%.1f", value) : "—"; }
}
