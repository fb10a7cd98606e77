/*
 * Constants derived by shifts: twice GameConfig.baseHeight and half GLLib.layoutUnit, rounded
 * down.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

interface LayoutInts {
	int doubleBaseHeight = GameConfig.baseHeight << 1;
	int halfLayoutUnit = GLLib.layoutUnit >> 1;
}
