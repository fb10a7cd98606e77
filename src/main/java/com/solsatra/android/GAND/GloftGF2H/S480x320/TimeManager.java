package com.solsatra.android.GAND.GloftGF2H.S480x320;

/** Whether characters on screen start their ambient sounds (FlagHolder's largeScale). */
final class TimeManager {
    /**
     * This is read once, when the class loads; a later change to largeScale does not show here.
     */
    static boolean ambientSounds = FlagHolder.largeScale;
}
