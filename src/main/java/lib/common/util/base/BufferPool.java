package lib.common.util.base;

import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;

/**
 * Logging and text styles shared by the purchase screens.
 */
public final class BufferPool {
	/**
	 * One tag for all messages lets logcat filter them together.
	 */
	private static final String TAG = "welrirel";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logError(IOException e) {
		Log.e(TAG, "I/O error", e);
	}

	/**
	 * Gives a text view one of the screens' text styles; 103 is an option row's label.
	 */
	public static void applyTextStyle(TextView view, int style) {
		// Any other style leaves the view unchanged. SP sizes follow the user's font scale.
		if (style == 103) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		}
	}
}
