/*
 * showCardView attaches this to the back image when not in card mode; clicking it rebuilds the
 * dialog as the other-payments screen.
 */
package com.gl.mul.billing;

import android.view.View;

final class OtherRefreshClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	OtherRefreshClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.showOtherView();
	}
}
