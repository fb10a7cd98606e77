/*
 * Holds one constant, largeScale, true when GameConfig.threadCount exceeds one.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

interface FlagHolder {
	boolean largeScale = GameConfig.threadCount > 1;
}
