/*
 * Robolectric test that builds TigerActivity from an explicit intent and checks that it records
 * itself in the static currentActivity and has already finished by the end of setup.
 */
package com.solsatra.android.GAND.GloftGF2H;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TigerActivityTest {
    @Test
    public void startedByIntentItKeepsItselfAndFinishes() {
        // The class is named by a string literal, so a rename of TigerActivity must be matched
        // here.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.solsatra.android.GAND.GloftGF2H.TigerActivity");
        Activity tiger = Robolectric.buildActivity(TigerActivity.class, intent).setup().get();
        // currentActivity is static and still holds the instance after it has finished.
        assertSame(tiger, TigerActivity.currentActivity);
        assertTrue(tiger.isFinishing());
    }
}
