/*
 * Loads the two bundled typefaces lazily on first request and keeps them in static fields for the
 * process. applyTree walks a view tree and gives each TextView the bold face if its current
 * typeface is bold, otherwise the regular one.
 */
package ru.solrilia.chargerutility.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.solrilia.chargerutility.R;

/** Кэширует начертания GL Direct из ресурсов приложения. */
public final class GlassFonts {
    private static Typeface regular;
    private static Typeface bold;

    private GlassFonts() {
    }

    /**
     * Synchronized, with the null check on regular, so concurrent first calls from several views
     * load the faces only once.
     */
    private static synchronized void load(Context context) {
        if (regular != null) return;
        regular = context.getResources().getFont(R.font.gl_direct_regular);
        bold = context.getResources().getFont(R.font.gl_direct_bold);
    }

    public static Typeface regular(Context context) {
        load(context);
        return regular;
    }

    public static Typeface bold(Context context) {
        load(context);
        return bold;
    }

    /**
     * Заменяет системное начертание, но сохраняет обычный и жирный
     * вес текста.
     */
    public static void applyTree(View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            Typeface current = text.getTypeface();
            // A null typeface counts as not bold and receives the regular face.
            Typeface target = current != null && current.isBold()
                    ? bold(root.getContext())
                    : regular(root.getContext());
            // setTypeface is called only when the face differs, and fake bold is cleared so a
            // synthesised bold is not drawn on top of the real bold face.
            if (!target.equals(current)) text.setTypeface(target);
            text.getPaint().setFakeBoldText(false);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTree(group.getChildAt(i));
            }
        }
    }

}
