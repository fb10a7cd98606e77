/*
 * Copies two screen-edge values from ScreenLayout into implicitly public static final fields,
 * fixed once this interface is initialized.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

interface GameConstants {
    int bottomEdge = ScreenLayout.bottomEdge;
    int topEdge = ScreenLayout.topEdge;
}
