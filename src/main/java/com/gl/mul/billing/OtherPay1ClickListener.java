/*
 * A click keeps the card-payment dialog open and switches it to its card view through
 * showCardView(false).
 */
package com.gl.mul.billing;

import android.view.View;

/** Other payments: the prepaid card. */
final class OtherPay1ClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	OtherPay1ClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.showCardView(false);
	}
}
