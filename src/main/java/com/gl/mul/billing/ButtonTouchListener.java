package com.gl.mul.billing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class ButtonTouchListener implements View.OnTouchListener {
	ButtonTouchListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == 0) {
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
		} else if (event.getAction() == 1) {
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
		return false;
	}
}
