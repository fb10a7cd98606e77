/*
 * A click closes the card-payment dialog, then hands its activity and order to the game's Alipay
 * handler.
 */
package com.gl.mul.billing;

import android.view.View;

/** Other payments: Alipay. */
final class OtherPay2ClickListener implements View.OnClickListener {
	private CardPayDialog dialog;

	OtherPay2ClickListener(CardPayDialog cardPayDialog) {
		dialog = cardPayDialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		MulBilling.listener.payAlipay(CardPayDialog.g_activity, CardPayDialog.order);
	}
}
