/*
 * Checks under Robolectric that every GlassLightMaterial role's bitmap decodes from its resource
 * id with a margin around its nominal size, and that both glass fonts load. It also checks that
 * two icon drawables given a reduced alpha draw no pixel more opaque than that alpha.
 */
package ru.solrilia.chargerutility.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GlassResourcesTest {
    @Test public void everyGlassBitmapAndFontLoadsByItsRId() {
        Context context = RuntimeEnvironment.getApplication();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the bitmap keeps its stored pixel size, so the size check below is
        // not changed by density scaling.
        options.inScaled = false;
        for (GlassLightMaterial.Role role : GlassLightMaterial.Role.values()) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), role.resource, options);
            assertNotNull(role.name(), bitmap);
            // Each bitmap must be at least 112 pixels larger than the role's width and height; a
            // role of 200 by 100 needs at least 312 by 212.
            assertTrue(role.name(), bitmap.getWidth() >= role.width + 112 && bitmap.getHeight() >= role.height + 112);
        }
        assertNotNull(GlassFonts.regular(context));
        assertNotNull(GlassFonts.bold(context));
    }

    /** A faded icon keeps the alpha it was given when it is drawn. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void iconsAreDrawnWithTheAlphaTheyAreGiven() {
        for (Drawable icon : new Drawable[]{new UtilityIcon(UtilityIcon.BATTERY), new ChargerIcon(0)}) {
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 48, 48);
            icon.setAlpha(80);
            icon.draw(new Canvas(bitmap));
            int strongest = 0;
            // The highest alpha over all 48 by 48 pixels must be above 0, so something was drawn,
            // and at most 80, the alpha set above, out of 255.
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) strongest = Math.max(strongest, Color.alpha(bitmap.getPixel(x, y)));
            assertTrue(icon + " " + strongest, strongest > 0 && strongest <= 80);
        }
    }
}
