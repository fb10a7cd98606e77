package com.solsatra.android.GAND.GloftGF2H.S640x480;

/** The player's sound setting; off until the player turns it on. */
final class SoundOptions {
    static boolean enabled;
}
