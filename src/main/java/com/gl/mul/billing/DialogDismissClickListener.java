/*
 * Closes the given CardPayDialog whenever the view it is attached to is clicked.
 */
package com.gl.mul.billing;

import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	DialogDismissClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
