/*
 * Keeps the dialog passed in and dismisses it on each click of its view.
 */
package com.gl.mul.billing;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	DismissClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
