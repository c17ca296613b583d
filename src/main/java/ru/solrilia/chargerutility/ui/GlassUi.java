/*
 * Builds the app's glass-styled drawables and views. The factory methods pair GlassLight drawables
 * with radii converted from dp. The view helpers apply the shared text colours, the regular
 * GlassFonts typeface and glass backgrounds. init hands the context's Resources to
 * GlassLightGlassDrawable.loadTextures.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class GlassUi {

    public static final int INK = 0xFFEEF4FF;
    public static final int SECONDARY = 0xFFB3C3D8;
    public static final int ACCENT = 0xFF85E5D5;

    private GlassUi() {}

    /**
     * Rounds to the nearest pixel; for example, 24 dp at density 2.75 gives 66.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static void init(Context context) { GlassLightGlassDrawable.loadTextures(context.getResources()); }

    public static Drawable card(Context context) {
        return new GlassLightGlassDrawable(0, 0, dp(context, 24));
    }

    /**
     * The same card at alpha 160 of 255.
     */
    public static Drawable quietCard(Context context) {
        Drawable drawable = card(context);
        drawable.setAlpha(160);
        return drawable;
    }

    public static Drawable input(Context context) {
        return new GlassLightGlassDrawable(GlassLightMaterial.Role.INPUT,
                dp(context, 16));
    }

    public static Drawable dialogSurface(Context context) {
        return new GlassLightGlassDrawable(GlassLightMaterial.Role.DIALOG,
                dp(context, 24));
    }

    public static Drawable navSurface(Context context) {
        return new GlassLightGlassDrawable(GlassLightMaterial.Role.SEGMENTS,
                dp(context, 24));
    }

    public static Drawable navSelection(Context context) {
        return new GlassLightGlassDrawable(GlassLightMaterial.Role.SEGMENT,
                dp(context, 18));
    }

    public static Drawable primary() { return new GlassLightControlDrawable.Primary(); }

    public static Drawable secondary() {
        Drawable drawable = new GlassLightControlDrawable.Glass();
        drawable.setAlpha(160);
        return drawable;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new GlassLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(GlassFonts.regular(context));
        // The tnum OpenType feature gives all digits equal width, so changing numbers do not shift
        // sideways.
        view.setFontFeatureSettings("tnum");
        view.setIncludeFontPadding(false);
        return view;
    }

    /** A one-line text field on the glass input well. */
    public static EditText field(Context context, String value) {
        EditText field = new EditText(context);
        field.setSingleLine();
        field.setText(value);
        field.setTextColor(INK);
        field.setHintTextColor(SECONDARY);
        field.setBackground(input(context));
        int padding = dp(context, 16);
        field.setPadding(padding, padding, padding, padding);
        return field;
    }

    public static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTypeface(GlassFonts.regular(context));
        button.setTextColor(primary ? 0xFFFFFFFF : INK);
        button.setBackground(primary ? primary() : secondary());
        // Clearing the tint list keeps the theme from tinting the glass background.
        button.setBackgroundTintList(null);
        // TextView's setMinHeight and View's setMinimumHeight are separate limits, so both are set
        // for 52 dp to hold. Both minimum widths are zeroed to drop the theme's default button
        // width.
        button.setMinHeight(dp(context, 52));
        button.setMinimumHeight(dp(context, 52));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        // Removing the state list animator and the elevation stops the theme's press lift and
        // shadow over the glass.
        button.setStateListAnimator(null);
        button.setElevation(0);
        return button;
    }

    public static void switchStyle(Switch toggle) {
        toggle.setTrackDrawable(new GlassLightControlDrawable.SwitchTrack());
        toggle.setThumbDrawable(new GlassLightControlDrawable.SwitchThumb());
        // The tints are cleared and the split track is turned off, so the glass track and thumb
        // draw in their own colours and the track stays unbroken under the thumb.
        toggle.setSplitTrack(false);
        toggle.setSwitchMinWidth(dp(toggle.getContext(), 88));
        toggle.setShowText(false);
        toggle.setThumbTintList(null);
        toggle.setTrackTintList(null);
    }

    /**
     * An opaque gradient from top-left to bottom-right through three dark stops.
     */
    public static Drawable backdrop(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF080D15, 0xFF172333, 0xFF090F1B });
    }
}
