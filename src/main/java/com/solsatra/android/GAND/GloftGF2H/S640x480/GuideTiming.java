package com.solsatra.android.GAND.GloftGF2H.S640x480;

/** How far the guide's path-curve timer (from GLLib.pathDuration down to 0) runs each frame. */
final class GuideTiming {
    /**
     * Each frame takes this much off the timer, so a larger value ends the curve sooner.
     */
    static int step = 16;
}
