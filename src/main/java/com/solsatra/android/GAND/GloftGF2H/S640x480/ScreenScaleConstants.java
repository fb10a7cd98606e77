/*
 * Derives twice the engine screen scale and half GLLib's screen width.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

interface ScreenScaleConstants {
    int doubleScreenScale = (EngineFlags.screenScale << 1);
    int halfScreenWidth   = (GLLib.screenWidth >> 1);
}
