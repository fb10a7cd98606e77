/*
 * Holds screen width and height as shared, writable static fields.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

final class ScreenSize {
   public static int screenWidth;
   public static int screenHeight;
}
