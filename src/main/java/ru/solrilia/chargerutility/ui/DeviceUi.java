/*
 * Builds screen scaffolding that activities assemble step by step. root installs a padded column
 * as the content view and keeps it clear of system bars and the keyboard. header, content, panel,
 * heading, action and line then append views either to that column or to a parent returned by an
 * earlier call. root must therefore come first, and content, whose scroll view takes weight 1,
 * should follow the header so it fills the space left below it. A compact mode, derived from
 * screen size in dp and font scale, shrinks the header's paddings, logo and title text.
 */
package ru.solrilia.chargerutility.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.solrilia.chargerutility.AppIdentity;
import ru.solrilia.chargerutility.R;

public final class DeviceUi {
    private DeviceUi() {
    }

    /**
     * True when the screen is narrower than 360 dp, shorter than 680 dp, or the font scale is at
     * least 1.25; for example a 393 x 640 dp screen is compact on height alone, and a 411 x 891 dp
     * screen at scale 1.3 is compact on font scale alone.
     */
    public static boolean compact(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.screenWidthDp < 360 || configuration.screenHeightDp < 680
                || configuration.fontScale >= 1.25f;
    }

    public static LinearLayout root(Activity activity) {
        GlassUi.init(activity);
        LinearLayout root = GlassUi.column(activity);
        root.setBackground(GlassUi.backdrop(activity));
        // The 18 dp gutter is captured by the insets listener below, so the side inset is added to
        // it rather than replacing it.
        int sidePadding = GlassUi.dp(activity, 18);
        root.setPadding(sidePadding, 0, sidePadding, 0);
        // Padding is recomputed from scratch on every inset dispatch, so the sides stay 18 dp plus
        // the bar inset and the bottom padding follows the keyboard height as it opens and closes.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            final int left;
            final int top;
            final int right;
            final int bottom;
            // API 30 and later query system bars and the IME together; older releases read the
            // system window inset getters instead.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left + sidePadding, top, right + sidePadding, bottom);
            // Insets are returned unconsumed so descendants still receive them.
            return insets;
        });
        activity.setContentView(root);
        // Asked for after the root is set as content, so the listener gets a dispatch once the
        // view is attached.
        root.requestApplyInsets();
        // Resize mode lets the window shrink for the keyboard, which the bottom inset padding
        // above then reflects.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return root;
    }

    /**
     * Header without a settings button.
     */
    public static void header(Activity activity, LinearLayout root, Runnable onBack) {
        header(activity, root, onBack, null);
    }

    /**
     * Builds one row: logo, a title column that takes the remaining width, then the optional
     * settings and back buttons in that order, each 48 dp square with an 8 dp left margin. A null
     * callback omits its button.
     */
    public static void header(Activity activity, LinearLayout root, Runnable onBack, Runnable onSettings) {
        LinearLayout header = new GlassLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        boolean compact = compact(activity);
        header.setPadding(0, GlassUi.dp(activity, compact ? 6 : 10), 0, GlassUi.dp(activity, compact ? 10 : 16));

        ImageView logo = new ImageView(activity);
        logo.setTag("charger_brand_logo");
        logo.setImageResource(R.drawable.charger_brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(AppIdentity.NAME);
        header.addView(logo, new LinearLayout.LayoutParams(
                GlassUi.dp(activity, compact ? 40 : 48),
                GlassUi.dp(activity, compact ? 44 : 54)));
        ((LinearLayout.LayoutParams) logo.getLayoutParams()).rightMargin = GlassUi.dp(activity, 12);

        LinearLayout titles = GlassUi.column(activity);
        TextView subtitle = GlassUi.text(activity, "4Future", compact ? 11 : 13, GlassUi.SECONDARY);
        titles.addView(subtitle);
        TextView title = GlassUi.text(activity, AppIdentity.TITLE, compact ? 16 : 21, GlassUi.INK);
        title.setTypeface(GlassFonts.bold(title.getContext()));
        title.setMaxLines(2);
        // The title may shrink in 1 sp steps from 21 down to 16 sp (16 down to 13 when compact) to
        // fit within its two lines.
        title.setAutoSizeTextTypeUniformWithConfiguration(
                compact ? 13 : 16,
                compact ? 16 : 21,
                1,
                TypedValue.COMPLEX_UNIT_SP);
        titles.addView(title);
        // Width 0 with weight 1 gives the title column whatever width the logo and buttons leave.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (onSettings != null) {
            ImageButton settings = iconButton(
                    activity,
                    new UtilityIcon(UtilityIcon.GEAR).color(GlassUi.SECONDARY),
                    "Настройки приложения",
                    onSettings);
            settings.setTag("home_settings");
            header.addView(settings, new LinearLayout.LayoutParams(
                    GlassUi.dp(activity, 48),
                    GlassUi.dp(activity, 48)));
            ((LinearLayout.LayoutParams) settings.getLayoutParams()).leftMargin = GlassUi.dp(activity, 8);
        }

        if (onBack != null) {
            ImageButton back = iconButton(
                    activity,
                    new UtilityIcon(UtilityIcon.BACK),
                    "Назад",
                    onBack);
            header.addView(back, new LinearLayout.LayoutParams(
                    GlassUi.dp(activity, 48),
                    GlassUi.dp(activity, 48)));
            ((LinearLayout.LayoutParams) back.getLayoutParams()).leftMargin = GlassUi.dp(activity, 8);
        }
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The click listener calls action.run, so a null action fails only when the button is tapped,
     * not here.
     */
    public static ImageButton iconButton(Activity activity,
                                         Drawable icon,
                                         String description,
                                         Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setContentDescription(description);
        button.setImageDrawable(icon);
        button.setBackground(GlassUi.secondary());
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = GlassUi.dp(activity, 12);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The scroll view gets height 0 and weight 1 so it fills the root below anything added
     * earlier; the inner column it wraps is returned for callers to fill. With clipToPadding on,
     * content is cut at the 16 dp bottom padding, and fillViewport off keeps short content at its
     * wrapped height.
     */
    public static LinearLayout content(Activity activity, LinearLayout root) {
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.setPadding(0, 0, 0, GlassUi.dp(activity, 16));
        LinearLayout content = GlassUi.column(activity);
        content.setPadding(
                GlassUi.dp(activity, 2),
                0,
                GlassUi.dp(activity, 2),
                GlassUi.dp(activity, 4));
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        return content;
    }

    /**
     * Appends a full-width card with 16 dp inner padding and a 16 dp gap below it, and returns it
     * as the parent for its contents.
     */
    public static LinearLayout panel(Activity activity, LinearLayout parent) {
        LinearLayout panel = GlassUi.column(activity);
        int padding = GlassUi.dp(activity, 16);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(GlassUi.card(activity));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = GlassUi.dp(activity, 16);
        parent.addView(panel, params);
        return panel;
    }

    public static TextView heading(Activity activity, LinearLayout parent, String title) {
        TextView heading = GlassUi.text(activity, title, 20, GlassUi.INK);
        heading.setTypeface(GlassFonts.bold(heading.getContext()));
        heading.setPadding(0, 0, 0, GlassUi.dp(activity, 12));
        parent.addView(heading);
        return heading;
    }

    /**
     * Full-width button placed 8 dp below the previous view; primary is passed through to
     * GlassUi.button to pick its style.
     */
    public static void action(Activity activity, LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = GlassUi.button(activity, text, primary);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = GlassUi.dp(activity, 8);
        parent.addView(button, params);
    }

    /**
     * Label and value each get width 0 and weight 1, so each takes half of the row. A null or
     * blank value shows a dash, so "  " is displayed as "—". The value stays selectable and is
     * aligned to the end.
     */
    public static void line(Activity activity, LinearLayout parent, String label, String value) {
        LinearLayout row = new GlassLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, GlassUi.dp(activity, 10), 0, GlassUi.dp(activity, 10));
        TextView labelView = GlassUi.text(activity, label, 14, GlassUi.SECONDARY);
        row.addView(labelView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = GlassUi.text(activity,
                value == null || value.isBlank() ? "—" : value,
                16,
                GlassUi.INK);
        valueView.setGravity(Gravity.END);
        valueView.setTextIsSelectable(true);
        row.addView(valueView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row);
    }
}
