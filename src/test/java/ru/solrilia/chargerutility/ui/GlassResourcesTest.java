package ru.solrilia.chargerutility.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassResourcesTest {
    @Test public void everyGlassBitmapAndFontLoadsByItsRId() {
        Context context = RuntimeEnvironment.getApplication();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        for (GlassLightMaterial.Role role : GlassLightMaterial.Role.values()) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), role.resource, options);
            assertNotNull(role.name(), bitmap);
            assertTrue(role.name(), bitmap.getWidth() >= role.width + 112 && bitmap.getHeight() >= role.height + 112);
        }
        assertNotNull(GlassFonts.regular(context));
        assertNotNull(GlassFonts.bold(context));
    }
}
