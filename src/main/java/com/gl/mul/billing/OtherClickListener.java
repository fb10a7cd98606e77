/*
 * On click, switches the dialog to the other-payments screen through showOtherView, which rebuilds
 * the content.
 */
package com.gl.mul.billing;

import android.view.View;

final class OtherClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	OtherClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.showOtherView();
	}
}
