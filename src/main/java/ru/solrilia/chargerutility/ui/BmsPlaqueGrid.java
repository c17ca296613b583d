/*
 * Builds the plaque grid from a list of items: setItems clears every child, then walks the items
 * in order, packing non-wide ones into horizontal rows of at most two and giving each wide one a
 * row alone. Each cell is made by plaque(), a padded column with the label, the value tinted by
 * the item's state and an optional note. Clicks are wired through BmsRows.pressable, and only for
 * unlocked items that carry an action.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Plaques of the BMS device tab, two to a row; a wide plaque takes a row of its own. */
public final class BmsPlaqueGrid extends LinearLayout {

    /**
     * Immutable description of one plaque; a null unit or note becomes an empty string so plaque()
     * can test them with isEmpty() without a null check.
     */
    public static final class Item {
        public final String id;
        public final String label;
        public final String value;
        public final String unit;
        public final String note;
        /** The value cannot be changed from the app: the plaque does not open its editor. */
        public final boolean locked;
        public final boolean wide;
        /** An edit not yet written to the BMS. */
        public final boolean pending;
        /** Not read from the BMS. */
        public final boolean missing;
        public final boolean alert;
        /**
         * Null leaves the plaque without a click handler, and a non-null action is also ignored
         * when locked is set.
         */
        public final Runnable onClick;

        public Item(String id, String label, String value, String unit, String note, boolean locked,
                    boolean wide, boolean pending, boolean missing, boolean alert, Runnable onClickOrNull) {
            this.id = id;
            this.label = label;
            this.value = value;
            this.unit = unit == null ? "" : unit;
            this.note = note == null ? "" : note;
            this.locked = locked;
            this.wide = wide;
            this.pending = pending;
            this.missing = missing;
            this.alert = alert;
            this.onClick = onClickOrNull;
        }
    }

    public BmsPlaqueGrid(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setItems(List<Item> items) {
        removeAllViews();
        LinearLayout row = null;
        for (Item item : items) {
            // A new row starts for a wide item, before the first item, or when the current row
            // already holds two; dropping the row after a wide item forces the next one into a new
            // row. For items A, B, C (wide), D this gives rows [A, B], [C], [D].
            if (item.wide || row == null || row.getChildCount() == 2) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1 splits the row equally between its cells, so a lone item in
            // the last row fills the whole width.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            int gap = GlassUi.dp(getContext(), 4);
            params.setMargins(gap, gap, gap, gap);
            row.addView(plaque(item), params);
            if (item.wide) row = null;
        }
    }

    private View plaque(Item item) {
        Context context = getContext();
        LinearLayout plaque = GlassUi.column(context);
        plaque.setTag("bms_plaque_" + item.id);
        int pad = GlassUi.dp(context, 12);
        plaque.setPadding(pad, pad, pad, pad);
        plaque.setBackground(GlassUi.quietCard(context));
        plaque.setGravity(Gravity.TOP);
        plaque.addView(GlassUi.text(context, item.label + (item.locked ? " · только чтение" : ""), 12, GlassUi.SECONDARY));
        // Colour precedence is alert, then pending, then missing: an item that is both alerting
        // and pending shows in the error colour.
        int color = item.alert ? Palette.ERROR : item.pending ? Palette.WARNING
                : item.missing ? GlassUi.SECONDARY : GlassUi.INK;
        // The unit follows after a space unless it is empty or the value was not read, e.g. value
        // "52.8" with unit "V" gives "52.8 V".
        TextView value = GlassUi.text(context, item.value + (item.unit.isEmpty() || item.missing ? "" : " " + item.unit), 16, color);
        value.setTypeface(GlassFonts.bold(context));
        value.setPadding(0, GlassUi.dp(context, 6), 0, 0);
        plaque.addView(value);
        if (!item.note.isEmpty()) {
            TextView note = GlassUi.text(context, item.note, 11, Palette.WARNING);
            note.setPadding(0, GlassUi.dp(context, 4), 0, 0);
            plaque.addView(note);
        }
        if (item.onClick != null && !item.locked) BmsRows.pressable(plaque, item.onClick);
        return plaque;
    }
}
