/*
 * Gives the submit button a pressed look by setting the chd_an2 background on finger down and
 * chd_an1 on finger up. It always changes the static CardPayDialog.submitView, and any other
 * action leaves the last background.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;

final class ConfirmTouchListener implements View.OnTouchListener {
	ConfirmTouchListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CardPayDialog.submitView
					.setBackgroundDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_an2",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			CardPayDialog.submitView
					.setBackgroundDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_an1",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		}
		// Returns false so ConfirmClickListener on the same view still receives the click.
		return false;
	}
}
