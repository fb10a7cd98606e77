package com.welrirel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import lib.common.util.base.BufferPool;

final class DensityUtil {

	static int dpToPx(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Loads an image from assets/plasma/images/, scaled for the screen's density; null if it
	 * cannot be read.
	 */
	static Drawable loadDrawable(Context context, String name) {
		try (InputStream in = context.getAssets().open("plasma/images/" + name)) {
			// Only an IOException returns null. Data that decodeStream cannot decode gives a
			// drawable with a null bitmap.
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			BufferPool.logError(e);
			return null;
		}
	}
}
