/*
 * Marks high resolution when EngineFlags.resolutionLevel exceeds 1.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

interface ScreenFlagConstants {
    boolean highResolution = (EngineFlags.resolutionLevel > 0x1);
}
