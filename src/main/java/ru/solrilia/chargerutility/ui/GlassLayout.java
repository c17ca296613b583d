/*
 * A LinearLayout that, before drawing its children, paints three soft elliptical glows just below
 * each visible child whose background is a GlassLightGlassDrawable or GlassLightControlDrawable.
 * Glass backgrounds get larger glows than control backgrounds, and glow opacity follows the
 * background's alpha, the view's alpha and its enabled state. Every child added also gets the app
 * fonts through GlassFonts.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/** Контейнер, рисующий блики под стеклянными фонами дочерних элементов. */
public final class GlassLayout extends LinearLayout {
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each gradient has radius 1 at the origin; glow scales the canvas to stretch it into an
     * ellipse of any size, so the three shaders are built once per layout and reused for every
     * child.
     */
    private final Shader mint = new RadialGradient(
            0f, 0f, 1f,
            0x387DEBD4, 0x007DEBD4, Shader.TileMode.CLAMP);
    private final Shader pearl = new RadialGradient(
            0f, 0f, 1f,
            0x20D5E7FF, 0x00D5E7FF, Shader.TileMode.CLAMP);
    private final Shader violet = new RadialGradient(
            0f, 0f, 1f,
            0x34BB9AF5, 0x00BB9AF5, Shader.TileMode.CLAMP);
    /**
     * Cached so dp offsets below become pixels without a lookup per frame.
     */
    private final float density = getResources().getDisplayMetrics().density;

    public GlassLayout(Context context) {
        super(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        GlassFonts.applyTree(child);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Drawable background = child.getBackground();
            // Skips hidden children, children not yet laid out (width 0), fully transparent ones
            // and those with any other background.
            if (child.getVisibility() != VISIBLE
                    || child.getWidth() == 0
                    || child.getAlpha() == 0f
                    || (!(background instanceof GlassLightGlassDrawable)
                    && !(background instanceof GlassLightControlDrawable))) continue;
            boolean glass = background instanceof GlassLightGlassDrawable;
            float left = child.getLeft() + child.getTranslationX();
            float width = child.getWidth();
            // Glows hang from the child's bottom edge, moved 3 dp down for glass or 2 dp for
            // controls, with vertical radius 9 or 5 dp; at density 2 a glass child's glow centres
            // 6 px below it with a 18 px radius.
            float top = child.getBottom() + child.getTranslationY();
            // Блики рисуются у нижней грани фона.
            float length = (glass ? 9f : 5f) * density;
            top += (glass ? 3f : 2f) * density;
            // Opacity multiplies background alpha, view alpha and 0.55 when disabled; a disabled
            // child with alpha 255 and view alpha 1 gives round(140.25) = 140.
            light.setAlpha(Math.round(
                    background.getAlpha()
                            * child.getAlpha()
                            * (child.isEnabled() ? 1f : 0.55f)));
            // Glows sit at 28%, 50% and 72% of the child's width; the middle one is wider
            // horizontally but three quarters as tall.
            glow(canvas, mint, left + width * 0.28f, top, width * 0.30f, length);
            glow(canvas, pearl, left + width * 0.50f, top, width * 0.35f, length * 0.75f);
            glow(canvas, violet, left + width * 0.72f, top, width * 0.30f, length);
        }
        // Drawn before super.dispatchDraw so the children paint over their glows.
        super.dispatchDraw(canvas);
    }

    private void glow(Canvas canvas,
                      Shader shader,
                      float centerX,
                      float centerY,
                      float radiusX,
                      float radiusY) {
        // Save and restore keep the translate and scale from leaking to later drawing; the unit
        // circle becomes an ellipse of radiusX by radiusY, fading to transparent at its rim.
        int restore = canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(radiusX, radiusY);
        light.setShader(shader);
        canvas.drawCircle(0f, 0f, 1f, light);
        canvas.restoreToCount(restore);
    }

}
