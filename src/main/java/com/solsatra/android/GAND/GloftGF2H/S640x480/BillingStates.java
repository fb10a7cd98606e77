/*
 * Integer codes for billing states, kept as mutable static fields rather than constants.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

public final class BillingStates {
    public static int STATE_LIMIT = 6;
    public static int STATE_IDLE = 0;
    public static int STATE_PENDING = 1;
    public static int STATE_DONE = 2;
    public static int STATE_FAILED = 3;
}
