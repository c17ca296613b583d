/*
 * Draws one glass control part, chosen by a kind code that each nested subclass fixes, by handing
 * the work to a GlassLightMaterial. Each bounds change works out a kind-specific inner rectangle
 * and corner radius, then builds a new material for it. The two icon kinds also build a
 * GlassLightReflections on top. Enabled, pressed and checked flags come from the drawable state; a
 * change rebuilds the material, since the switch track picks its role from checked. The caller's
 * alpha is scaled by a state emphasis before the material gets it.
 */
package ru.solrilia.chargerutility.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GlassLightControlDrawable extends Drawable {

    private static final int PRIMARY = 1;
    private static final int GLASS = 2;
    private static final int TRACK = 3;
    private static final int KNOB = 4;
    private static final int RAIL = 5;
    private static final int FILL = 6;
    private static final int THUMB = 7;
    private static final int MINT = 8;
    private static final int ICON = 9;

    /**
     * Each nested class only supplies a kind code; CyanIcon and MintIcon both pass MINT, so they
     * draw the same.
     */
    public static final class Primary extends GlassLightControlDrawable { public Primary() { super(PRIMARY); } }
    public static final class Glass extends GlassLightControlDrawable { public Glass() { super(GLASS); } }
    public static final class SwitchTrack extends GlassLightControlDrawable { public SwitchTrack() { super(TRACK); } }
    public static final class SwitchThumb extends GlassLightControlDrawable {public SwitchThumb(){super(KNOB);}}
    public static final class SliderRail extends GlassLightControlDrawable {public SliderRail(){super(RAIL);}}
    public static final class SliderFill extends GlassLightControlDrawable {public SliderFill(){super(FILL);}}
    public static final class SliderThumb extends GlassLightControlDrawable {public SliderThumb(){super(THUMB);}}
    public static final class CyanIcon extends GlassLightControlDrawable { public CyanIcon() { super(MINT); } }
    public static final class MintIcon extends GlassLightControlDrawable { public MintIcon() { super(MINT); } }
    public static final class GlassIcon extends GlassLightControlDrawable { public GlassIcon() { super(ICON); } }

    private final int kind;
    private GlassLightMaterial material;
    private GlassLightReflections reflections;
    /**
     * Starts at the system density; inflate replaces it with the density of the inflating
     * Resources.
     */
    private float dp = Resources.getSystem().getDisplayMetrics().density;
    private boolean enabled = true;
    private boolean pressed;
    private boolean checked;
    /**
     * Holds the caller's unscaled alpha, 0..255; the material gets this value times the state
     * emphasis from opacity().
     */
    private int alpha = 255;
    /**
     * Kept so that each material rebuilt in onBoundsChange gets the same filter again.
     */
    private ColorFilter filter;

    private GlassLightControlDrawable(int kind) {
        this.kind = kind;
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser,
                        AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        super.inflate(resources, parser, attrs, theme);
        dp = resources.getDisplayMetrics().density;
        GlassLightMaterial.load(resources);
    }

    /**
     * Rounds to the nearest pixel, e.g. 52 dp at density 2.75 is 143 px.
     */
    private int px(float value) {
        return Math.round(value * dp);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic width, so the button faces, rail and fill take whatever width
        // their container gives.
        return switch (kind) {
            case ICON, MINT ->
                    px(52);
            case PRIMARY, GLASS, RAIL, FILL ->
                    -1;
            case TRACK -> px(88);
            case KNOB -> px(46);
            case THUMB -> px(40);
            default -> -1;
        };
    }

    @Override
    public int getIntrinsicHeight() {
        return switch (kind) {
            case PRIMARY, GLASS, ICON, MINT -> px(52);
            case TRACK -> px(48);
            case KNOB -> px(46);
            case THUMB -> px(40);
            case RAIL, FILL -> px(24);
            default -> px(52);
        };
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Clears the padding and returns false, so no kind adds inset to its view's content.
        padding.setEmpty();
        return false;
    }

    /**
     * TRACK is the only kind whose role depends on state, which is why onStateChange rebuilds the
     * material.
     */
    private GlassLightMaterial.Role role() {
        return switch (kind) {
            case PRIMARY -> GlassLightMaterial.Role.PRIMARY;
            case GLASS -> GlassLightMaterial.Role.SECONDARY;
            case TRACK -> checked ? GlassLightMaterial.Role.SWITCH_ON
                    : GlassLightMaterial.Role.SWITCH_OFF;
            case KNOB -> GlassLightMaterial.Role.SWITCH_THUMB;
            case RAIL -> GlassLightMaterial.Role.RAIL;
            case FILL -> GlassLightMaterial.Role.FILL;
            case THUMB -> GlassLightMaterial.Role.SLIDER_THUMB;
            case ICON -> GlassLightMaterial.Role.CIRCLE;
            case MINT -> GlassLightMaterial.Role.CIRCLE_ACTIVE;
            default -> GlassLightMaterial.Role.SECONDARY;
        };
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        RectF r = new RectF(bounds);
        switch (kind) {
            // An 88x48 dp track becomes 84x36 dp.
            case TRACK -> r.inset(2f * dp, 6f * dp);
            case KNOB, THUMB, ICON, MINT -> {
                // Centered square, shrunk by a per-kind margin
                float size = Math.min(r.width(), r.height()) -
                        ((kind == KNOB ? 6 :
                                kind == THUMB ? 8 : 2) * dp);
                // For example a 46 dp knob becomes a 40 dp square, a 40 dp slider thumb becomes 32
                // dp, and a 52 dp icon becomes 50 dp.
                float cx = r.centerX();
                float cy = r.centerY();
                r.set(cx - size / 2f, cy - size / 2f,
                        cx + size / 2f, cy + size / 2f);
            }
            // Rail and fill keep their full width but become a 10 dp band centred vertically.
            case RAIL, FILL -> {
                float cy = r.centerY();
                r.top = cy - 5f * dp;
                r.bottom = cy + 5f * dp;
            }
        }

        // GLASS caps its corners at 24 dp, e.g. 200x52 dp gives 24 dp; every other kind is a full
        // pill or circle, so a 52 dp tall PRIMARY gets 26 dp.
        float radius = kind == GLASS
                ? Math.min(24f * dp, r.height() / 2f)
                : Math.min(r.width(), r.height()) / 2f;
        // The floor of 1 keeps the radius positive on empty bounds. A new material replaces the
        // old one here, so the filter and alpha must be applied to it again below.
        material = new GlassLightMaterial(role(), Math.max(1f, radius));
        material.setBounds(
                Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
        // Reflections use the material's rounded integer bounds, so both layers line up.
        if (kind == ICON || kind == MINT) {
            reflections = new GlassLightReflections(role(), dp);
            reflections.bounds(material.getBounds(), radius);
        }
        material.setColorFilter(filter);
        opacity();
    }

    private void opacity() {
        if (material == null) {
            return;
        }
        // For example alpha 255 gives 140 when disabled and 230 when pressed; disabled takes
        // priority over pressed.
        float emphasis = !enabled ? .55f :
                pressed ? .9f : 1f;
        material.setAlpha(Math.round(alpha * emphasis));
    }

    @Override
    public void draw(Canvas canvas) {
        // Builds the material from the current bounds if draw comes before any bounds change.
        if (material == null) {
            onBoundsChange(getBounds());
        }
        material.draw(canvas);
        if (reflections != null) {
            // Reflections are drawn at 75% of the material's already-scaled alpha, so they dim
            // along with the disabled and pressed states.
            reflections.drawFace(
                    canvas,
                    Math.round(material.getAlpha() * .75f)
            );
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // Each flag stays false unless its state is present in the array; selected counts as
        // checked.
        boolean nextEnabled = false;
        boolean nextPressed = false;
        boolean nextChecked = false;
        for (int state : states) {
            nextEnabled |= state ==
                    android.R.attr.state_enabled;
            nextPressed |= state ==
                    android.R.attr.state_pressed;
            nextChecked |= state ==
                    android.R.attr.state_checked ||
                    state == android.R.attr.state_selected;
        }
        boolean changed = nextEnabled != enabled ||
                nextPressed != pressed || nextChecked != checked;
        enabled = nextEnabled;
        pressed = nextPressed;
        checked = nextChecked;
        // The rebuild is needed because the track role and the emphasis may both have changed;
        // returning false when nothing differs avoids redundant redraws.
        if (changed) {
            onBoundsChange(getBounds());
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public void setAlpha(int value) {
        // Clamps out-of-range input, e.g. 300 becomes 255 and -4 becomes 0.
        alpha = Math.max(0, Math.min(255, value));
        opacity();
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(
            ColorFilter colorFilter
    ) {
        // Stored even before a material exists, so the first onBoundsChange applies it.
        filter = colorFilter;
        if (material != null) {
            material.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public void getOutline(Outline outline) {
        if (material != null) {
            material.getOutline(outline);
        }
    }

    @Override
    public int getOpacity() {
        // Reported as always translucent whatever the alpha, since the glass is drawn with
        // transparency.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Must be true for the framework to deliver state changes to onStateChange.
        return true;
    }
}
