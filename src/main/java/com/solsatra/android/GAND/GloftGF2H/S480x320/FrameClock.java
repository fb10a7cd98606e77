package com.solsatra.android.GAND.GloftGF2H.S480x320;

/** The guide's curve timer step per frame (GLLib.pathTime is where it starts). */
final class FrameClock {
    /**
     * Fixed when the class loads: 1000 / 20 = 50. A later change to pathTime does not reach it.
     */
    static int curveStep = GLLib.pathTime / 20;
}
