package ru.solrilia.chargerutility.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tappable list rows with a title and an optional detail line, and the press animation they share. */
public final class BmsRows {
    private BmsRows() {
    }

    public static final class Row {
        public final View view;
        public final TextView title;
        private final TextView detail;

        Row(View view, TextView title, TextView detail) {
            this.view = view;
            this.title = title;
            this.detail = detail;
        }

        /** A null text hides the detail line. */
        public void detail(String text) {
            detail.setText(text == null ? "" : text);
            detail.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }

    /** Adds a row to parent; tapping it runs action. */
    public static Row action(Activity activity, LinearLayout parent, String title,
                             String detailOrNull, Runnable action) {
        LinearLayout row = GlassUi.column(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(GlassUi.dp(activity, 48));
        row.setPadding(0, GlassUi.dp(activity, 10), 0, GlassUi.dp(activity, 10));
        row.setContentDescription(title);
        TextView titleView = GlassUi.text(activity, title, 15, GlassUi.INK);
        titleView.setTypeface(GlassFonts.bold(activity));
        row.addView(titleView);
        TextView detailView = GlassUi.text(activity, "", 12, GlassUi.SECONDARY);
        detailView.setPadding(0, GlassUi.dp(activity, 4), 0, 0);
        row.addView(detailView);
        Row result = new Row(row, titleView, detailView);
        result.detail(detailOrNull);
        pressable(row, action);
        parent.addView(row);
        return result;
    }

    /** Makes the view clickable with action, with the press animation. */
    public static void pressable(View view, Runnable action) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        pressScale(view);
    }

    /** Shrinks the view slightly while pressed; the click listener stays as it is. */
    public static void pressScale(View view) {
        view.setOnTouchListener((target, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                target.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            // Not consumed, so the view still handles the click itself.
            return false;
        });
    }
}
