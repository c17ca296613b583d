/*
 * Builds AlertDialogs in the app's style. setView wraps LinearLayout content in a scroll view.
 * create registers the dialog with BugReportWindows and defers styling to the show listener, when
 * the window and buttons are in place. style sizes the window, restyles each visible button and
 * decides whether buttons use the compact stacked style; fitButtonPanel then swaps the stock
 * button bar for a ButtonPanel that lays buttons out in a row or a column depending on the width
 * it gets. Fonts are applied to the whole decor tree and later to list rows as they are added.
 */
package ru.solrilia.chargerutility.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.solrilia.chargerutility.export.BugReportWindows;

/**
 * Builder, оформляющий AlertDialog в общем стиле приложения.
 */
public final class GlassDialogBuilder extends AlertDialog.Builder {
    public GlassDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        // Only LinearLayout content is wrapped, so tall forms scroll inside the dialog; any other
        // view is passed through unchanged.
        if (!(view instanceof LinearLayout)) return super.setView(view);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setClipToPadding(true);
        scroll.addView(view);
        return super.setView(scroll);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        BugReportWindows.remember(dialog);
        // Styling waits for the show listener, when the dialog's buttons and their parent bar have
        // been set up.
        dialog.setOnShowListener(ignored -> style(dialog));
        return dialog;
    }

    private void style(AlertDialog dialog) {
        Context context = getContext();
        Window window = dialog.getWindow();
        // Without a window the dialog keeps the theme's default look.
        if (window == null) return;
        window.setBackgroundDrawable(GlassUi.dialogSurface(context));
        window.setDimAmount(0.82f);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Width is the screen width less 16 dp per side, capped at 560 dp; on a 360 dp wide screen
        // that gives 328 dp, on a tablet 560 dp.
        int width = Math.min(
                context.getResources().getDisplayMetrics().widthPixels - GlassUi.dp(context, 32),
                GlassUi.dp(context, 560));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.getDecorView().setClipToOutline(true);
        // Stacked styling applies below 360 dp of dialog width or at font scale 1.25 or more, so
        // the 328 dp example above is stacked.
        boolean stackButtons = width < GlassUi.dp(context, 360)
                || context.getResources().getConfiguration().fontScale >= 1.25f;

        int[] ids = {
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_POSITIVE
        };
        // Visible buttons are counted first because the per-button width below divides by this
        // count.
        int visibleButtons = 0;
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null && button.getVisibility() == View.VISIBLE) visibleButtons++;
        }
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            button.setTextColor(GlassUi.INK);
            button.setAllCaps(false);
            button.setTextSize(stackButtons ? 12f : 14f);
            button.setBackground(id == DialogInterface.BUTTON_POSITIVE
                    ? GlassUi.primary()
                    : GlassUi.secondary());
            // Tint, state animator and elevation are cleared so the theme does not recolour or
            // animate the custom backgrounds.
            button.setBackgroundTintList(null);
            button.setStateListAnimator(null);
            button.setElevation(0f);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setSingleLine(false);
            // Only labels of 10 characters or fewer are held to one line and auto-sized between 10
            // and 12 sp; longer labels may wrap since setSingleLine(false) above.
            if (stackButtons && visibleButtons > 1
                    && button.getText().length() <= 10) {
                button.setMaxLines(1);
                button.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }
            button.setPadding(
                    GlassUi.dp(context, stackButtons ? 4 : 16),
                    GlassUi.dp(context, 12),
                    GlassUi.dp(context, stackButtons ? 4 : 16),
                    GlassUi.dp(context, 12));
            button.setMinHeight(GlassUi.dp(context, 48));
            button.setMinimumHeight(GlassUi.dp(context, 48));
            if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (stackButtons && visibleButtons > 1) {
                    // Stacked buttons share the width less 48 dp, minus 8 dp for their two 4 dp
                    // side margins; with 328 dp and three buttons that is (328 - 48) / 3 - 8,
                    // about 85 dp each.
                    int available = width
                            - GlassUi.dp(context, 48);
                    params.width = available / visibleButtons
                            - GlassUi.dp(context, 8);
                }
                params.setMargins(
                        GlassUi.dp(context, 4),
                        GlassUi.dp(context, 4),
                        GlassUi.dp(context, 4),
                        GlassUi.dp(context, 4));
                button.setLayoutParams(params);
            }
            if (button.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) button.getParent();
                // The bar stops clipping so the buttons' margins and backgrounds are not cut at
                // its edges.
                parent.setClipChildren(false);
                parent.setClipToPadding(false);
            }
        }
        fitButtonPanel(dialog, context);
        // Fonts are applied after restyling to every TextView in the window; list rows created
        // later get them through the hierarchy listener below.
        GlassFonts.applyTree(window.getDecorView());
        if (dialog.getListView() != null) {
            dialog.getListView().setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            GlassFonts.applyTree(child);
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
        }
    }

    /**
     * Finds the parent of the first visible button, checked neutral, negative, positive, and
     * replaces that group with a ButtonPanel at the same index with the same id, padding and
     * layout params. Visible buttons move over in that order; hidden ones leave with the old
     * group.
     */
    private static void fitButtonPanel(AlertDialog dialog, Context context) {
        Button[] buttons = {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        };
        ViewGroup buttonGroup = null;
        for (Button button : buttons) {
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            if (button.getParent() instanceof ViewGroup) {
                buttonGroup = (ViewGroup) button.getParent();
                break;
            }
        }
        // Needs a visible button and an attached bar to swap; otherwise the stock bar is left as
        // it is.
        if (buttonGroup == null || !(buttonGroup.getParent() instanceof ViewGroup)) return;
        // Не заменяем панель, если часть кнопок находится в другой группе.
        for (Button button : buttons) {
            if (button != null && button.getVisibility() == View.VISIBLE
                    && button.getParent() != buttonGroup) return;
        }

        ViewGroup parent = (ViewGroup) buttonGroup.getParent();
        int index = parent.indexOfChild(buttonGroup);
        ViewGroup.LayoutParams layout = buttonGroup.getLayoutParams();
        ButtonPanel panel = new ButtonPanel(context);
        panel.setId(buttonGroup.getId());
        panel.setPadding(
                buttonGroup.getPaddingLeft(),
                buttonGroup.getPaddingTop(),
                buttonGroup.getPaddingRight(),
                buttonGroup.getPaddingBottom());
        for (Button button : buttons) {
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            ViewGroup.LayoutParams child = button.getLayoutParams();
            // Each button is detached first because a view can have only one parent, and its own
            // params go with it so the width and margins set in style survive.
            buttonGroup.removeView(button);
            panel.addView(button, child);
        }
        parent.removeView(buttonGroup);
        parent.addView(panel, index, layout);
    }

    /**
     * Measures children at their natural or fixed widths, then lays them out vertically if a
     * single row would overflow the width it is given, otherwise horizontally, aligned to the end.
     */
    private static final class ButtonPanel extends LinearLayout {
        private int contentHeight;

        ButtonPanel(Context context) {
            super(context);
            setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }

        /**
         * Reports the last measured height as a floor, so a parent asking for minimum height
         * leaves room for a vertical stack.
         */
        @Override
        public int getMinimumHeight() {
            return Math.max(super.getMinimumHeight(), contentHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Children are measured unconstrained, or at a fixed width when one is set, to total
            // the width one row needs including margins and padding.
            int desiredWidth = getPaddingLeft() + getPaddingRight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                int childWidth = params.width >= 0
                        ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                desiredWidth += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
            // Vertical only when the parent imposes a width and the row exceeds it; three 120 dp
            // buttons with 4 dp margins need 384 dp plus padding, which overflows a 328 dp bound,
            // while an UNSPECIFIED width always keeps the row.
            setOrientation(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && desiredWidth > MeasureSpec.getSize(widthMeasureSpec)
                    ? VERTICAL : HORIZONTAL);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Cached after super.onMeasure so getMinimumHeight reflects the chosen orientation.
            contentHeight = getMeasuredHeight();
        }
    }
}
