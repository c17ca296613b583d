/*
 * Defines the app's fixed ARGB colour constants and small helpers that turn readings into colours.
 * `mix` does linear per-channel blending. `temperature` uses `mix` to ramp between cold, neutral,
 * warm and hot tones. `current` and `signal` pick a colour by sign or by threshold, and `alpha`
 * swaps a colour's alpha byte.
 */
package ru.solrilia.chargerutility.ui;

import android.graphics.Color;

public final class Palette {

    private Palette() {
    }

    public static final int MINT = 0xFF74EFC8;
    public static final int CHARGER = 0xFF62C8FF;
    public static final int COLD = 0xFF8CC2FF;
    public static final int LOW = 0xFF86B8FF;
    public static final int WARM = 0xFFFFC08A;
    public static final int HIGH = 0xFFFFB26E;
    public static final int HOT = 0xFFFF8F7A;
    public static final int CHARGE = 0xFF5FE3AD;
    public static final int DISCHARGE = 0xFFFFA66E;
    public static final int BMS = 0xFFB59CFF;
    public static final int BALANCE = 0xFFC8A8FF;
    public static final int WARNING = 0xFFF2C66D;
    public static final int ERROR = 0xFFFF929B;

    /**
     * Clamps `position` to 0..1, then blends each channel linearly and rounds it, e.g. red 0 to
     * 255 at 0.5 gives round(127.5) = 128.
     */
    public static int mix(int start, int end, float position) {
        float value = Math.max(0f, Math.min(1f, position));
        int alpha = Math.round(Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * value);
        int red = Math.round(Color.red(start) + (Color.red(end) - Color.red(start)) * value);
        int green = Math.round(Color.green(start) + (Color.green(end) - Color.green(start)) * value);
        int blue = Math.round(Color.blue(start) + (Color.blue(end) - Color.blue(start)) * value);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Null, NaN or infinite readings give `SECONDARY`. At or below 0 °C the colour is `COLD`,
     * which fades to `INK` at 15 °C (7.5 °C is the midpoint), stays `INK` up to 30 °C, fades to
     * `WARM` by 45 °C and reaches `HOT` at 60 °C and beyond.
     */
    public static int temperature(Double celsius) {
        if (celsius == null || !Double.isFinite(celsius)) return GlassUi.SECONDARY;
        if (celsius <= 0d) return COLD;
        if (celsius < 15d) return mix(COLD, GlassUi.INK, (float) (celsius / 15d));
        if (celsius <= 30d) return GlassUi.INK;
        if (celsius < 45d) return mix(GlassUi.INK, WARM, (float) ((celsius - 30d) / 15d));
        return mix(WARM, HOT, (float) Math.min(1d, (celsius - 45d) / 15d));
    }

    public static int current(Double amperes) {
        // A null reading and exactly zero both count as no current; positive means charging.
        if (amperes == null || amperes == 0d) return GlassUi.INK;
        return amperes > 0d ? CHARGE : DISCHARGE;
    }

    /**
     * Keeps the low 24 RGB bits and places `alpha`, expected as 0..255, in the top byte.
     */
    public static int alpha(int rgb, int alpha) {
        return (rgb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * At -65 or above gives `MINT`, from -80 to -66 gives `CHARGER`, and below -80 gives
     * `WARNING`.
     */
    public static int signal(int rssi) {
        if (rssi >= -65) return MINT;
        if (rssi >= -80) return CHARGER;
        return WARNING;
    }
}
