/*
 * Draws a nine-slice glass panel. A per-role bitmap with a 56 px margin around its face is decoded
 * once, may be made partly translucent inside its rounded face, and is kept in a shared cache
 * bounded by bytes. onBoundsChange splits both the bitmap and the bounds into nine matching
 * slices, scaling the corners to the clamped radius. draw then stretches each slice into place
 * under a rounded clip. The Resources set by load and the cache are static and shared by every
 * instance, so draw paints nothing until load has run.
 */
package ru.solrilia.chargerutility.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import ru.solrilia.chargerutility.R;

/**
 * Nine-slice drawable that stretches a prepared glass bitmap (with a 56 px
 * margin around the face) over rounded bounds.
 */
final class GlassLightMaterial extends Drawable {

    /**
     * Each role names a bitmap resource plus the face width, height and corner radius in bitmap
     * pixels. The face starts 56 px in from the top-left corner, and the slices assume a bitmap of
     * width + 112 by height + 112 pixels.
     */
    enum Role {
        FRAME(R.drawable.gl_r3_page_frame, 336, 756, 30),
        CARD(R.drawable.gl_r3_card, 352, 160, 24),
        ROW(R.drawable.gl_r3_setting_row, 360, 96, 20),
        METRIC(R.drawable.gl_r3_metric_card, 336, 144, 32),
        TELEMETRY(R.drawable.gl_r3_telemetry_strip, 360, 80, 22),
        RANGE(R.drawable.gl_r3_range_pill, 360, 56, 28),
        NAV(R.drawable.gl_r3_nav_tile, 336, 224, 56),
        NAV_SELECTED(R.drawable.gl_r3_nav_tile_selected, 336, 224, 56),
        SECONDARY(R.drawable.gl_r3_button_secondary, 360, 48, 24),
        PRIMARY(R.drawable.gl_r3_button_primary, 360, 48, 24),
        DANGER(R.drawable.gl_r3_button_destructive, 240, 40, 20),
        CIRCLE(R.drawable.gl_r3_circle_glass, 128, 128, 64),
        CIRCLE_ACTIVE(R.drawable.gl_r3_circle_active, 128, 128, 64),
        BADGE(R.drawable.gl_r3_icon_badge, 64, 64, 32),
        SWITCH_OFF(R.drawable.gl_r3_switch_track_off, 144, 64, 32),
        SWITCH_ON(R.drawable.gl_r3_switch_track_on, 144, 64, 32),
        SWITCH_THUMB(R.drawable.gl_r3_switch_thumb, 64, 64, 32),
        RAIL(R.drawable.gl_r3_slider_track, 336, 32, 16),
        FILL(R.drawable.gl_r3_slider_fill, 336, 32, 16),
        SLIDER_THUMB(R.drawable.gl_r3_slider_thumb, 42, 42, 21),
        SEGMENTS(R.drawable.gl_r3_segment_tray, 352, 50, 18),
        SEGMENT(R.drawable.gl_r3_segment_selected, 112, 40, 14),
        DIALOG(R.drawable.gl_r3_dialog_surface, 352, 224, 24),
        INPUT(R.drawable.gl_r3_input_well, 352, 96, 16),
        CHECKBOX(R.drawable.gl_r3_checkbox_base, 32, 32, 8),
        RADIO(R.drawable.gl_r3_radio_base, 32, 32, 16),
        STATUS(R.drawable.gl_r3_status_pill, 176, 48, 18);

        final int resource;
        final int width;
        final int height;
        final int radius;

        Role(int resource, int width, int height, int radius) {
            this.resource = resource; this.width = width;
            this.height = height; this.radius = radius;
        }
    }

    /**
     * Set by load. While it is null, bitmap returns only what is already cached, which is nothing
     * at first, and never decodes.
     */
    private static Resources resources;
    /**
     * Bounded at 12 MiB rather than by entry count, because sizeOf reports each bitmap's
     * allocation bytes; the least recently used bitmaps drop out first.
     */
    private static final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(Integer key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };

    /**
     * Shares the class monitor with bitmap, so later decodes see the new value.
     */
    static synchronized void load(Resources value) { resources = value; }

    private static synchronized Bitmap bitmap(Role role, boolean keepMaterial,
            boolean startupSurface) {
        // Startup variants are stored under the negated resource id, so they never share an entry
        // with the plain variant of the same resource.
        int cacheKey = startupSurface ? -role.resource : role.resource;
        Bitmap loaded = cache.get(cacheKey);
        if (loaded == null && resources != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off, the bitmap decodes at its own pixel size with no density scaling,
            // so the 56 px margin and the Role sizes stay in bitmap pixels.
            options.inScaled = false;
            loaded = BitmapFactory.decodeResource(resources, role.resource, options);
            if (loaded != null) {
                float retainedLight = faceOpacityScale(role, false);
                // Roles with scale 1 are cached exactly as decoded; other roles are rewritten once
                // here, and the rewritten copy is what gets cached.
                if (retainedLight != 1f) {
                    loaded = translucentFace(loaded, role, retainedLight, startupSurface);
                }
                cache.put(cacheKey, loaded);
            }
        }
        return loaded;
    }

    static final int TEXT_FACE_OPACITY_POINTS = 0;
    static final float FACE_OPACITY_SCALE = 0.65999997f;
    static final float FRONT_FACE_OPACITY_SCALE = FACE_OPACITY_SCALE;
    static final float REAR_FACE_OPACITY_SCALE = FACE_OPACITY_SCALE;
    static final float SURFACE_OPACITY_SCALE = 0.75f;
    /** Dialog face alpha blended in towards the inner face. */
    static final int DIALOG_FACE_ALPHA = 232;
    /** Face alpha blended in for startup surfaces. */
    static final int STARTUP_FACE_ALPHA = 0xC1;

    /**
     * Returns 1 for the switch, slider, checkbox and radio roles, so their bitmaps keep full
     * opacity, and FACE_OPACITY_SCALE (about 0.66) for every other role.
     */
    static float faceOpacityScale(Role role, boolean keepMaterial) {
        switch (role) {
            case SWITCH_OFF:
            case SWITCH_ON:
            case SWITCH_THUMB:
            case RAIL:
            case FILL:
            case SLIDER_THUMB:
            case CHECKBOX:
            case RADIO:
                return 1f; // controls keep their bitmap opacity
            default:
                return FACE_OPACITY_SCALE;
        }
    }

    /**
     * Rewrites only the face rectangle, pixels 56 to 56 + role size, and leaves the margin and the
     * face's outer rim as decoded. It recycles source and returns a new ARGB_8888 bitmap with the
     * original density, so callers must not use source afterwards.
     */
    private static Bitmap translucentFace(Bitmap source, Role role,
            float scale, boolean startupSurface) {
        int width = source.getWidth();
        int height = source.getHeight();
        int originalDensity = source.getDensity();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int margin = 56;
        for (int y = margin; y < margin + role.height; y++) {
            for (int x = margin; x < margin + role.width; x++) {
                // dx, dy and distance form a signed distance from the pixel centre to the role's
                // rounded rectangle: negative inside, zero on the rim. For CARD (352 x 160, radius
                // 24), the centre pixel gets dx = -152, dy = -56 and distance = -56 - 24 = -80.
                float dx = Math.abs(x + 0.5f - (margin + role.width * 0.5f))
                        - (role.width * 0.5f - role.radius);
                float dy = Math.abs(y + 0.5f - (margin + role.height * 0.5f))
                        - (role.height * 0.5f - role.radius);
                float outside = (float) Math.hypot(Math.max(dx, 0f), Math.max(dy, 0f));
                float distance = outside + Math.min(Math.max(dx, dy), 0f) - role.radius;
                // edge ramps from 0 at 2 px inside the rim to 1 at 6 px inside; for example,
                // distance -4 gives (4 - 2) / 4 = 0.5. Pixels with edge 0 are skipped, so the
                // outermost 2 px keep their decoded alpha and colour.
                float edge = Math.max(0f, Math.min(1f, (-distance - 2f) / 4f));
                if (edge <= 0f) continue;

                int index = y * width + x;
                int color = pixels[index];
                // Alpha is multiplied by a factor that moves from 1 at the rim to scale deep
                // inside. With scale 0.66, an interior alpha of 200 becomes 132.
                int alpha = Math.round(Color.alpha(color)
                        * (1f - (1f - scale) * edge));
                int opaqueColor = color & 0xffffff;
                // Dialog faces instead blend alpha towards DIALOG_FACE_ALPHA and RGB towards a
                // fixed colour, weighted by edge, so at edge 1 the bitmap's own values are fully
                // replaced.
                if (role == Role.DIALOG) {
                    alpha = Math.round(Color.alpha(color) * (1f - edge)
                            + DIALOG_FACE_ALPHA * edge);
                    int r = Math.round(Color.red(color) * (1f - edge) + 0x14 * edge);
                    int g = Math.round(Color.green(color) * (1f - edge) + 0x1f * edge);
                    int b = Math.round(Color.blue(color) * (1f - edge) + 0x31 * edge);
                    opaqueColor = (r << 16) | (g << 8) | b;
                } else if (startupSurface && role != Role.FRAME) {
                    alpha = Math.round(Color.alpha(color) * (1f - edge)
                            + STARTUP_FACE_ALPHA * edge);

                    // Accent roles keep their colour; the rest get a light
                    // top-to-bottom tint.
                    if (role != Role.PRIMARY && role != Role.NAV_SELECTED
                            && role != Role.SEGMENT && role != Role.DANGER) {
                        // The tint runs from RGB (223, 235, 245) on the face's top row to about
                        // (200, 217, 233) at its bottom. It replaces the colour outright instead
                        // of blending it by edge.
                        float vertical = (y - margin) / (float) role.height;
                        int red = Math.round(223f - 23f * vertical);
                        int green = Math.round(235f - 18f * vertical);
                        int blue = Math.round(245f - 12f * vertical);
                        opaqueColor = (red << 16) | (green << 8) | blue;
                    }
                }
                // Runs after the startup branch, so DANGER always gets its channels brightened by
                // up to 12 at full edge, capped at 255, even on startup surfaces; the startup
                // alpha still applies.
                if (role == Role.DANGER) {
                    int boost = Math.round(12f * edge);
                    int red = Math.min(255, Color.red(color) + boost);
                    int green = Math.min(255, Color.green(color) + boost);
                    int blue = Math.min(255, Color.blue(color) + boost);
                    opaqueColor = (red << 16) | (green << 8) | blue;
                }
                // opaqueColor carries only RGB at this point, so the computed alpha fills the top
                // byte.
                pixels[index] = (alpha << 24) | opaqueColor;
            }
        }
        source.recycle();
        Bitmap retained = Bitmap.createBitmap(pixels, width, height,
                Bitmap.Config.ARGB_8888);
        retained.setDensity(originalDensity);
        return retained;
    }

    /**
     * Total allocation bytes of the cached bitmaps, because sizeOf measures bytes.
     */
    static int cachedBytes() { return cache.size(); }

    /**
     * Bitmap filtering smooths the stretched slices.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF body = new RectF();
    private final Path roundedFace = new Path();
    /**
     * Nine slice rectangles in row-major order, allocated once in the constructor and refilled on
     * each bounds change, so drawing allocates nothing.
     */
    private final Rect[] source = new Rect[9];
    private final RectF[] destination = new RectF[9];
    private final Role role;
    private final float requestedRadius;
    private final boolean clearBody;
    /**
     * The effective radius after onBoundsChange clamps requestedRadius; getOutline also uses it.
     */
    private float radius;
    private int alpha = 255;
    private boolean rearPanel;
    private boolean startup;
    private ColorFilter filter;

    GlassLightMaterial(Role role, float radius) { this(role, radius, false); }

    GlassLightMaterial(Role role, float radius, boolean clearBody) {
        this.role = role; this.requestedRadius = radius;
        this.clearBody = clearBody;
        for (int i = 0; i < 9; i++) {
            source[i] = new Rect(); destination[i] = new RectF();
        }
    }

    Role role() { return role; }

    /**
     * Invalidates only when the flag actually changes.
     */
    void rearPanel(boolean rearPanel) {
        if (this.rearPanel != rearPanel) {
            this.rearPanel = rearPanel;
            invalidateSelf();
        }
    }

    boolean rearPanel() { return rearPanel; }

    /**
     * draw passes this flag to bitmap to pick the startup variant; the drawable invalidates only
     * when the flag changes.
     */
    void startupSurface(boolean startup) {
        if (this.startup != startup) {
            this.startup = startup;
            invalidateSelf();
        }
    }

    @Override protected void onBoundsChange(Rect bounds) {
        body.set(bounds);
        // On empty bounds the previous radius, path and slices are kept; draw skips empty bodies
        // anyway.
        if (body.isEmpty()) return;
        // Clamped to half the shorter side so the rounded rectangle stays valid; for example, 100
        // x 40 bounds with a requested 48 get radius 20.
        radius = Math.min(requestedRadius, Math.min(body.width(), body.height()) * 0.5f);
        roundedFace.reset();
        roundedFace.addRoundRect(body, radius, radius, Path.Direction.CW);

        // outside scales the bitmap's 56 px margin by the same ratio as the corners. For CARD
        // (role radius 24) at radius 48 it is 2, so the margin maps to 112 px beyond the bounds,
        // and the rounded clip in draw hides that part.
        float outside = radius / role.radius;
        int margin = 56;
        // Source edges for CARD are columns 0, 80, 384, 464 and rows 0, 80, 192, 272, so each
        // corner slice holds the margin plus the radius.
        int[] sxs = {0, margin + role.radius, margin + role.width - role.radius,
                margin + role.width + margin};
        int[] sys = {0, margin + role.radius, margin + role.height - role.radius,
                margin + role.height + margin};
        float[] dxs = {body.left - margin * outside, body.left + radius,
                body.right - radius, body.right + margin * outside};
        float[] dys = {body.top - margin * outside, body.top + radius,
                body.bottom - radius, body.bottom + margin * outside};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                source[index].set(sxs[column], sys[row],
                        sxs[column + 1], sys[row + 1]);
                // When the face is all corner, as with CIRCLE (width 128, radius 64, columns 120
                // and 120), the centre slice would be empty and skipped. Widening it by one pixel
                // on each side gives the middle something to stretch.
                if (column == 1 && source[index].width() == 0) {
                    source[index].left--; source[index].right++;
                }
                if (row == 1 && source[index].height() == 0) {
                    source[index].top--; source[index].bottom++;
                }
                destination[index].set(dxs[column], dys[row],
                        dxs[column + 1], dys[row + 1]);
            }
        }
    }

    @Override public void draw(Canvas canvas) {
        // The bitmap is fetched on every draw, so one evicted from the shared cache is decoded
        // again.
        Bitmap bitmap = bitmap(role, clearBody, startup);
        if (bitmap == null || body.isEmpty() || alpha == 0) return;
        // Opacity is always scaled by 0.75, so full alpha 255 paints at 191.
        paint.setAlpha(Math.round(alpha * SURFACE_OPACITY_SCALE));
        paint.setColorFilter(filter);
        int restore = canvas.save();
        // The clip stops the margin slices, which extend past the bounds, from painting outside
        // the rounded face.
        canvas.clipPath(roundedFace);
        for (int i = 0; i < 9; i++) {
            // Skips slices that collapsed to nothing, such as the corners when radius is 0.
            if (source[i].isEmpty() || destination[i].isEmpty()) continue;
            canvas.drawBitmap(bitmap, source[i], destination[i], paint);
        }
        canvas.restoreToCount(restore);
    }

    @Override public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), radius);
        // The outline alpha, which drives the shadow, is a fifth of the drawable alpha, so 255
        // gives 0.2.
        outline.setAlpha(alpha / 255f * 0.2f);
    }

    @Override public void setAlpha(int value) {
        // Clamped to 0..255; draw returns early at 0.
        alpha = Math.max(0, Math.min(255, value)); invalidateSelf();
    }

    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter value) {
        filter = value; invalidateSelf();
    }
    /**
     * draw always scales alpha by 0.75, so the output is never fully opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
