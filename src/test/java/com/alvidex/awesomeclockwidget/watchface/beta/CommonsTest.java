/*
 * Checks Commons on a fresh Robolectric application. Before anything is written, every settings
 * getter must return its first-run value. A bitmap saved to internal storage must load back with
 * the same size and pixels.
 */
package com.alvidex.awesomeclockwidget.watchface.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    /**
     * Robolectric gives each test a new application, so settings and files written in one test are
     * not seen by the other.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallDefaults() {
        assertEquals(1, (int) Commons.getBackground(context));
        assertEquals(Color.WHITE, (int) Commons.getTextColor(context));
        assertFalse(Commons.getPersistentTextColor(context));
        assertFalse(Commons.getRandomBackground(context));
        assertFalse(Commons.getTwoPoints(context));
        assertEquals(2, (int) Commons.getTimeSize(context));
        assertEquals(1, (int) Commons.getDateSize(context));
        assertEquals(1, (int) Commons.getDateStyle(context));
        assertEquals(2, (int) Commons.getTimeStyle(context));
        assertEquals(2, (int) Commons.getOrientation(context));
        assertEquals(2, (int) Commons.getLayoutVertical(context));
        assertNull(Commons.giveMe64("e"));
        assertNotNull(Commons.giveMe64("d"));
    }

    @Test
    public void imageRoundTripThroughStorage() {
        // Null here shows nothing is saved yet, so the later load can only come from the save
        // below.
        assertNull(Commons.loadImageFromStorage(context));
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Width 3 and height 2 differ, so a swapped axis would change the checked size or miss the
        // blue pixel at column 2, row 1.
        image.setPixel(2, 1, Color.BLUE);
        Commons.saveToInternalSorage(context, image);
        Bitmap loaded = Commons.loadImageFromStorage(context);
        assertEquals(3, loaded.getWidth());
        assertEquals(2, loaded.getHeight());
        assertEquals(Color.BLUE, loaded.getPixel(2, 1));
    }
}
