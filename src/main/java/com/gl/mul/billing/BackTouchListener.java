/*
 * Gives the card-payment screen's back image a pressed look: on finger down it shows the
 * chd_dialog_back_02 drawable, on finger up chd_dialog_back_01, both looked up by name in the
 * activity's package. It always changes the static CardPayDialog.backView, whichever view
 * delivered the event.
 */
package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;

final class BackTouchListener implements View.OnTouchListener {
	BackTouchListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CardPayDialog.backView
					.setImageDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_dialog_back_02",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			CardPayDialog.backView
					.setImageDrawable(CardPayDialog.g_activity
							.getResources()
							.getDrawable(
									CardPayDialog.g_activity
											.getResources()
											.getIdentifier(
													"chd_dialog_back_01",
													"drawable",
													CardPayDialog.g_activity
															.getPackageName())));
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still runs.
		return false;
	}
}
