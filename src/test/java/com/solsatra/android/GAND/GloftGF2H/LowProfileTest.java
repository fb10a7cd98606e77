/*
 * Checks the game activity started from Start's intent. It must dim the system bars with
 * SYSTEM_UI_FLAG_LOW_PROFILE and set the flag again whenever the window is told the bars came
 * back. It must stop doing so once paused, and behave the same after being recreated.
 */
package com.solsatra.android.GAND.GloftGF2H;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.solsatra.android.GAND.GloftGF2H.S640x480.GloftGF2H;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(J2meRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LowProfileTest {
    @Before
    public void newProcess() {
        GloftGF2H.controller = null; // no game of an earlier test in memory
    }

    @Test
    public void theGameShowsInLowProfileAndHidesTheBarsAgainUntilItLeaves() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ActivityController<GloftGF2H> game = Robolectric.buildActivity(GloftGF2H.class, shadowOf(start).getNextStartedActivity()).setup();
        View decor = game.get().getWindow().getDecorView();
        // Setup alone must already leave low profile on the decor view.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0); // the bars come back, and the system tells the window
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

        game.pause();
        // Pausing clears the flag, and a later visibility change no longer sets it.
        assertEquals(0, decor.getSystemUiVisibility());
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void aRecreatedGameDimsItsOwnBarsAgain() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        ActivityController<GloftGF2H> game = Robolectric.buildActivity(GloftGF2H.class, shadowOf(start).getNextStartedActivity()).setup();
        game.recreate(); // e.g. a rotation
        // The decor is read after recreate, since the controller then holds a new activity
        // instance.
        View decor = game.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
    }
}
