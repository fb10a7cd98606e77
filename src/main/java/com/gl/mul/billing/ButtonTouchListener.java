/*
 * Gives whichever TextView it is attached to a pressed look by swapping its background to
 * chd_botton_other_002 on finger down and back to chd_botton_other_001 on finger up.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class ButtonTouchListener implements View.OnTouchListener {
	ButtonTouchListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP are handled; a move or cancel leaves whichever background
		// was last set.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((TextView) v)
					.setBackgroundDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_botton_other_002",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			((TextView) v)
					.setBackgroundDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_botton_other_001",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		}
		// Returns false so the view's own click handling still receives the touch.
		return false;
	}
}
