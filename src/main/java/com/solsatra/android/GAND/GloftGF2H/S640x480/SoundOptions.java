package com.solsatra.android.GAND.GloftGF2H.S640x480;

/** The player's sound setting; on unless the player turns it off. */
final class SoundOptions {
    /**
     * One shared value for the whole process; it stays true until some code sets it false.
     */
    static boolean enabled = true;
}
