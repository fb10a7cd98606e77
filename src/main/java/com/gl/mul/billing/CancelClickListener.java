package com.gl.mul.billing;

import android.view.View;

/** Closes the card-payment dialog and the payment choice under it. */
final class CancelClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	CancelClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		// The dialog is dismissed before its activity finishes, so it does not outlive the window.
		dialog.dismiss();
		CardPayDialog.g_activity.finish();
	}
}
