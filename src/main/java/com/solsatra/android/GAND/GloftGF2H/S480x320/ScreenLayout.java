/*
 * Places a 480x320 layout on the real screen: x values add half the width surplus, y values half
 * the height surplus.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

final class ScreenLayout
{
	/**
	 * Shift binds after minus: 800 wide gives (320 >> 1) + 144 = 304.
	 */
	static final int buttonLeft = (GameConfig.screenWidth - 480 >> 1) + 144;
	static final int buttonRight = (GameConfig.screenWidth - 480 >> 1) + 360;
	static final int buttonTop = (GameConfig.screenHeight - 320 >> 1) + 106;
	static final int buttonBottom = (GameConfig.screenHeight - 320 >> 1) + 200;
	/**
	 * Uses the full height surplus, so these two track the bottom edge.
	 */
	static final int bottomEdge = GameConfig.screenHeight - 320 + 240;
	static final int topEdge = GameConfig.screenHeight - 320 + 88;
	static final int iconLeft = (GameConfig.screenWidth - 480 >> 1) - 7;
	static final int iconTop  = (GameConfig.screenHeight - 320 >> 1) - 10;
	static final int labelLeft = (GameConfig.screenWidth - 480 >> 1) + 21;
	static final int labelTop  = (GameConfig.screenHeight - 320 >> 1) + 33;
}
