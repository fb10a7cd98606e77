package com.solsatra.android.GAND.GloftGF2H.S640x480;

/**
 * Holds four float components per instance, with no range enforced.
 */
public final class ColorVector {
    public float[] components = new float[4];
}
