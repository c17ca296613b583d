/*
 * Rasterizes a soft white glint for a glass surface and draws it over the view. bounds picks a
 * raster size capped at two pixels per dp and at MAX_RASTER_EDGE including padding. It then looks
 * up or renders the glint in a static 16 MiB cache keyed by role, raster size, radius, density and
 * circleColor, and records where the glint lands. drawFace stretches that bitmap into place, so
 * nothing shows until bounds has run.
 */
package ru.solrilia.chargerutility.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;

/** Glint overlays for light glass surfaces, rasterized per surface size
    and cached. */
final class GlassLightReflections {

    static final float FACE_BLUR_DP = 8f;
    static final float FACE_LIGHT_ALPHA = 0.25f;
    /**
     * Padding in dp on every side of the raster; the overflow computed in bounds matches it.
     */
    private static final int EDGE = 64;
    private static final int MAX_RASTER_EDGE = 1024;

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(16 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };

    private final GlassLightMaterial.Role role;
    private final float density;
    private final int circleColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();
    private Bitmap inside;

    GlassLightReflections(GlassLightMaterial.Role role, float density) {
        this(role, density, 0);
    }

    GlassLightReflections(GlassLightMaterial.Role role, float density, int circleColor) {
        this.role = role; this.density = density; this.circleColor = circleColor;
    }

    /**
     * Roles that get a glint; CIRCLE, CIRCLE_ACTIVE and BADGE draw the oval variant.
     */
    static boolean supported(GlassLightMaterial.Role role) {
        return role == GlassLightMaterial.Role.CARD
                || role == GlassLightMaterial.Role.ROW
                || role == GlassLightMaterial.Role.METRIC
                || role == GlassLightMaterial.Role.TELEMETRY
                || role == GlassLightMaterial.Role.RANGE
                || role == GlassLightMaterial.Role.NAV
                || role == GlassLightMaterial.Role.SECONDARY
                || role == GlassLightMaterial.Role.DIALOG
                || role == GlassLightMaterial.Role.INPUT
                || role == GlassLightMaterial.Role.SEGMENTS
                || role == GlassLightMaterial.Role.STATUS
                || circular(role);
    }

    private static boolean circular(GlassLightMaterial.Role controlRole) {
        return controlRole == GlassLightMaterial.Role.CIRCLE
                || controlRole == GlassLightMaterial.Role.CIRCLE_ACTIVE
                || controlRole == GlassLightMaterial.Role.BADGE;
    }

    void bounds(Rect bounds, float radius) {
        if (bounds.isEmpty()) { inside = null; return; }
        // The glint area is measured from the top and is never taller than twice the width.
        float height = Math.min(bounds.height(), bounds.width() * 2f);
        // Scale is at most 1, at most 2 px per dp, and small enough for the padded raster's longer
        // side to fit 1024. Example: density 3 and 900 x 300 bounds give maxScale 0.667 and 1024 /
        // 1284 = 0.797, so scale is 0.667, the raster is 600 x 200, raster density is 2 and edge
        // is 128.
        float maxScale = Math.min(1f, 2f / Math.max(1f, density));
        float scale = Math.min(maxScale, MAX_RASTER_EDGE /
                Math.max(bounds.width() + 2f * EDGE * density,
                        height + 2f * EDGE * density));
        float rasterDensity = density * scale;
        int width = Math.max(1, Math.round(bounds.width() * scale));
        int rasterHeight = Math.max(1, Math.round(height * scale));
        int edge = Math.round(EDGE * rasterDensity);
        float rasterRadius = Math.min(radius * scale,
                Math.min(width, rasterHeight) * 0.5f);
        // Radius and density are rounded to hundredths in the key, so surfaces with equal size,
        // radius and density share one bitmap across instances.
        String key = role + ":" + width + ":" + rasterHeight + ":" +
                Math.round(rasterRadius * 100f) + ":" +
                Math.round(rasterDensity * 100f) + ":" + circleColor;
        // Holding the cache lock across lookup and render stops two callers from rasterizing the
        // same key twice.
        synchronized (cache) {
            // STATUS counts as supported but never gets a glint, so drawFace draws nothing for it.
            inside = role == GlassLightMaterial.Role.STATUS
                    ? null : cache.get(key + ":in");
            if (inside == null && role != GlassLightMaterial.Role.STATUS) {
                inside = glint(width, rasterHeight, rasterRadius, rasterDensity,
                        edge, circular(role));
                cache.put(key + ":in", inside);
            }
        }
        // Overflow maps the raster padding back to view pixels: 128 / 0.667 = 192, which is 64 dp
        // at density 3, so the face part of the bitmap lines up with the bounds.
        float overflow = edge / scale;
        destination.set(bounds.left - overflow, bounds.top - overflow,
                bounds.right + overflow, bounds.top + height + overflow);
    }

    private static Paint ink() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    private static void blur(Paint paint, float radius) {
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
    }

    private static Bitmap image(int width, int height, int edge) {
        return Bitmap.createBitmap(width + edge * 2, height + edge * 2,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Paints into a bitmap padded by edge on each side but clipped to the rounded face, so blur
     * spreading past the face is cut off and the padding only aligns the bitmap with destination.
     */
    private static Bitmap glint(int width, int height, float radius,
            float density, int edge, boolean circle) {
        Bitmap bitmap = image(width, height, edge);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(edge, edge);
        Path face = new Path();
        face.addRoundRect(new RectF(0, 0, width, height), radius, radius,
                Path.Direction.CW);
        canvas.clipPath(face);

        Paint paint = ink();
        // A diagonal white gradient starts at about 18% alpha in the corner, peaks at 25% at 27%
        // of the run and is clear by 78%; it is then blurred by 8 dp in raster pixels.
        paint.setShader(new LinearGradient(0, 0, width * 0.7f, height * 0.65f,
                new int[] { rgba(255, 255, 255, 0.175f),
                        rgba(255, 255, 255, FACE_LIGHT_ALPHA),
                        rgba(255, 255, 255, 0f) },
                new float[] { 0f, 0.27f, 0.78f }, Shader.TileMode.CLAMP));
        blur(paint, FACE_BLUR_DP * density);
        if (circle) {
            canvas.drawOval(new RectF(-width * 0.2f, -height * 0.34f,
                    width * 0.91f, height * 0.55f), paint);
            return bitmap;
        }

        // Non-circular faces get a curved band starting above the top-left corner. It runs across
        // the top to 94% of the width and closes back down the left side at 69% of the height.
        Path upper = new Path();
        upper.moveTo(-width * 0.06f, -height * 0.05f);
        upper.cubicTo(width * 0.26f, -height * 0.09f, width * 0.74f,
                -height * 0.02f, width * 0.94f, height * 0.10f);
        upper.cubicTo(width * 0.64f, height * 0.02f, width * 0.32f,
                height * 0.52f, -width * 0.06f, height * 0.69f);
        upper.close();
        canvas.drawPath(upper, paint);

        return bitmap;
    }

    /**
     * Converts a 0..1 alpha to 0..255 by rounding; for example, 0.175 gives 45.
     */
    private static int rgba(int red, int green, int blue, float alpha) {
        return Color.argb(Math.round(alpha * 255f), red, green, blue);
    }

    void drawFace(Canvas canvas, int alpha) { draw(canvas, inside, alpha); }

    /**
     * Stretches the whole bitmap into the destination set by bounds; null bitmaps and non-positive
     * alpha draw nothing.
     */
    private void draw(Canvas canvas, Bitmap bitmap, int alpha) {
        if (bitmap == null || alpha <= 0) return;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, destination, paint);
    }

    static int cachedBytes() { return cache.size(); }
}
