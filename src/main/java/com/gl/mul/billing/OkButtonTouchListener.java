/*
 * Gives an OK-style TextView a pressed look, setting the chd_dialog_ok_02 background on finger
 * down and chd_dialog_ok_01 on finger up; each drawable is looked up by name through
 * CardPayDialog.g_activity.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class OkButtonTouchListener implements View.OnTouchListener {
	OkButtonTouchListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((TextView) v)
					.setBackgroundDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_dialog_ok_02",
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
													"chd_dialog_ok_01",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		}
		// Returns false so the view's click listener still runs after the image swap.
		return false;
	}
}
