/*
 * Is a GradientDrawable whose painting is all done by a GlassLightMaterial built for one role,
 * plus an optional GlassLightReflections layer. The public constructors choose NAV_SELECTED or
 * CARD from the accent flag; the package-private one takes a role directly. The superclass gets
 * the colours and corner radius, but draw, alpha, colour filter and outline all go through the
 * material. Bounds changes are passed on to both layers. A darkBackdrop flag starts from the role
 * and can be raised later through overDarkBackdrop.
 */
package ru.solrilia.chargerutility.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GlassLightGlassDrawable extends GradientDrawable {

    /**
     * Calls the material's static loader; inflate also calls this.
     */
    public static void loadTextures(Resources resources) {
        GlassLightMaterial.load(resources);
    }

    private final GlassLightMaterial material;
    private final GlassLightReflections reflections;
    private final float radius;
    private final boolean accent;
    /**
     * Not final, because overDarkBackdrop can set it after construction.
     */
    private boolean darkBackdrop;

    public GlassLightGlassDrawable() {
        // Defaults to transparent colours and a 24 dp radius at the system density.
        this(0, 0, Resources.getSystem().getDisplayMetrics().density * 24f);
    }

    public GlassLightGlassDrawable(int topColor,
                                   int bottomColor,
                                   float radius) {
        this(topColor, bottomColor, radius, false);
    }

    public GlassLightGlassDrawable(int topColor,
                                   int bottomColor,
                                   float radius,
                                   boolean accent) {
        this(accent ? GlassLightMaterial.Role.NAV_SELECTED :
                GlassLightMaterial.Role.CARD, radius, accent);
        // Draw below never paints the superclass gradient, so these colours stay only in
        // GradientDrawable's state.
        super.setColors(new int[]{topColor, bottomColor});
    }

    GlassLightGlassDrawable(GlassLightMaterial.Role role, float radius) {
        this(role, radius, false);
    }

    private GlassLightGlassDrawable(GlassLightMaterial.Role role,
                                    float radius,
                                    boolean accent) {
        // The radius is floored at 1 so the material and the outline always get a positive radius.
        this.radius = Math.max(1f, radius);
        this.accent = accent;
        // Marks the panel-style roles; the flag is passed to the material constructor.
        boolean panel = role == GlassLightMaterial.Role.CARD ||
                role == GlassLightMaterial.Role.ROW ||
                role == GlassLightMaterial.Role.METRIC ||
                role == GlassLightMaterial.Role.TELEMETRY ||
                role == GlassLightMaterial.Role.RANGE ||
                role == GlassLightMaterial.Role.NAV ||
                role == GlassLightMaterial.Role.SECONDARY ||
                role == GlassLightMaterial.Role.DIALOG ||
                role == GlassLightMaterial.Role.INPUT ||
                role == GlassLightMaterial.Role.SEGMENTS ||
                role == GlassLightMaterial.Role.STATUS;
        material = new GlassLightMaterial(role, this.radius, panel);
        super.setCornerRadius(this.radius);
        // Reflections exist only for roles the reflections class supports, and use the system
        // density rather than that of the inflating resources.
        reflections = GlassLightReflections.supported(role) ?
                new GlassLightReflections(
                        role, Resources.getSystem()
                        .getDisplayMetrics().density) : null;
        // Starts true only for PRIMARY and NAV_SELECTED.
        darkBackdrop = role == GlassLightMaterial.Role.PRIMARY ||
                role == GlassLightMaterial.Role.NAV_SELECTED;
    }

    /**
     * One-way: nothing here clears the flag again. Returns this so it can be chained after
     * construction.
     */
    public GlassLightGlassDrawable overDarkBackdrop() {
        darkBackdrop = true;
        return this;
    }

    public boolean darkBackdrop() {
        return darkBackdrop;
    }

    public boolean accent() {
        return accent;
    }

    GlassLightMaterial.Role role() {
        return material.role();
    }

    /**
     * Forwards to the material and returns this so calls can be chained; startupSurface works the
     * same way.
     */
    GlassLightGlassDrawable rearPanel(boolean active) {
        material.rearPanel(active);
        return this;
    }

    boolean rearPanel() {
        return material.rearPanel();
    }

    GlassLightGlassDrawable startupSurface(boolean active) {
        material.startupSurface(active);
        return this;
    }

    @Override
    public void inflate(Resources resources, XmlPullParser parser,
                        AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        super.inflate(resources, parser, attrs, theme);
        loadTextures(resources);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The null checks let this run even while the final fields are not yet assigned.
        if (material != null) {
            material.setBounds(bounds);
        }
        if (reflections != null) {
            // The reflection radius is capped at half the shorter side, e.g. a 66 px radius on a
            // 300x100 px box becomes 50 px.
            reflections.bounds(
                    bounds,
                    Math.min(radius, Math.min(
                            bounds.width(), bounds.height()
                    ) * .5f)
            );
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is never called, so the material and the reflections are the only things
        // painted.
        material.draw(canvas);
        if (reflections != null) {
            reflections.drawFace(
                    canvas,
                    Math.round(getAlpha() * .75f)
            );
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha lives only in the material; getAlpha reports 255 until a material exists.
        if (material != null) {
            material.setAlpha(alpha);
        }
    }

    @Override
    public int getAlpha() {
        return material == null ? 255 : material.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (material != null) {
            material.setColorFilter(colorFilter);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        material.getOutline(outline);
    }

    @Override
    public float getCornerRadius() {
        return radius;
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
    }

    @Override
    public boolean canApplyTheme() {
        return false;
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        // With no constant state, copies cannot be made through ConstantState, so each user needs
        // its own instance.
        return null;
    }
}
