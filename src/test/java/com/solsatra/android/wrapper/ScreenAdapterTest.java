/*
 * Robolectric tests of how Start picks a screen variant. With the device size set by resource
 * qualifiers, Start must launch the matching game activity, record its asset path in
 * ActivityHolder, fill DisplayConfig and finish itself. A screen smaller than both variants shown
 * here launches nothing. The last test calls ActivityEntry.fit directly with a portrait size.
 */
package com.solsatra.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solsatra.android.GAND.GloftGF2H.Start;

import engine.core.display.DisplayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdapterTest {

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void startLaunchesThe640VariantWithLogicalScale() {
        // At mdpi one dp is one pixel, so the qualifiers give an 800 by 480 landscape screen.
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("com.solsatra.android.GAND.GloftGF2H.S640x480.GloftGF2H", next.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from orientation 0.
        assertEquals(0, next.getIntExtra("SCREEN_ORIENTATION", -1));
        assertEquals("640x480/", ActivityHolder.screenPath);
        assertEquals(802, DisplayConfig.viewportWidth);
        assertEquals(480, DisplayConfig.viewportHeight);
        // scaleX is the screen width over the viewport width, 800/802.
        assertEquals(800f / 802, DisplayConfig.scaleX, 1e-6);
        assertTrue(start.isFinishing());
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void a480x320ScreenPicksThe480x320Variant() {
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("com.solsatra.android.GAND.GloftGF2H.S480x320.GloftGF2H", next.getComponent().getClassName());
        assertEquals("480x320/", ActivityHolder.screenPath);
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp-land-mdpi")
    public void aScreenSmallerThanEveryVariantStartsNothing() {
        // A 320 by 240 screen is below both the 640x480 and 480x320 variants, so no intent is
        // recorded.
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void fitKeepsTheAspectAndCentersOnTheLongSide() {
        // scaleTolerance is static and is set here so that fit runs with a known value.
        ScreenAdapter.scaleTolerance = 0.01f;
        ActivityEntry entry = new ActivityEntry("x.S640x480.A", 640, 480);
        // The numbers fit reading 600 by 1024 as a 1024 by 600 landscape screen. The scale is
        // min(1024/640, 600/480) = 1.25, which makes an 800-pixel image centred with (1024 -
        // 800)/2 = 112 on each side. The height fills exactly, so translateY is 0.
        entry.fit(600, 1024, true);
        assertEquals(1.25f, entry.scaleX, 1e-6);
        assertEquals(1.25f, entry.scaleY, 1e-6);
        assertEquals(112, entry.translateX);
        assertEquals(0, entry.translateY);
    }
}
