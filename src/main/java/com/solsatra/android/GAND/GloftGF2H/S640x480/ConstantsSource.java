package com.solsatra.android.GAND.GloftGF2H.S640x480;

/** The two values that ConstantsHolder hands on. */
final class ConstantsSource {
    /**
     * These are compile-time constants, so classes that use them hold the value itself; a change
     * needs those classes rebuilt too.
     */
    static final int firstValue = 0, secondValue = 1;
}
