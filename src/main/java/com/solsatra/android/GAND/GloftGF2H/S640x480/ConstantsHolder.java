/*
 * Re-exposes two values from ConstantsSource as constants for implementing classes.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

interface ConstantsHolder {
   int firstValue = ConstantsSource.firstValue;
   int secondValue = ConstantsSource.secondValue;
}
