/*
 * Handles the submit button: copies the number and password fields, stores placeholder words for
 * empty ones, saves all five card fields to cardInfo.info when remember is on, then starts
 * SubmitRunnable on a new thread if both fields were filled or shows the loseIDorPASS toast if
 * not.
 */
package com.gl.mul.billing;

import android.view.View;
import android.widget.Toast;

final class ConfirmClickListener implements View.OnClickListener {
	ConfirmClickListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final void onClick(View v) {
		CardPayDialog.cardPassword = CardPayDialog.cardPasswordEdit.getText().toString();
		CardPayDialog.cardNumber = CardPayDialog.cardNumEdit.getText().toString();
		if (CardPayDialog.cardPassword.equals(""))
			CardPayDialog.cardPassword = "cardPassword";
		if (CardPayDialog.cardNumber.equals(""))
			CardPayDialog.cardNumber = "cardID";
		// The save comes before validation, so placeholder words may be written; showCardView
		// skips them when refilling.
		if (CardPayDialog.remember)
			CardPayDialog.writeFile(
					CardPayDialog.cardInfoPath,
					CardPayDialog.cardNumber + " "
							+ CardPayDialog.cardPassword + " "
							+ CardPayDialog.cardType + " "
						    + String.valueOf(CardPayDialog.priceIndex) + " "
							+ CardPayDialog.cardPrice);
		if (!CardPayDialog.cardPassword.equals("cardPassword")
				&& !CardPayDialog.cardNumber.equals("cardID")) {
			// The wait dialog appears on the UI thread before the worker starts; MessageHandler
			// dismisses it.
			CardPayDialog.waitCheck.show();
			new Thread(new SubmitRunnable(this)).start();
		} else {
			Toast.makeText(
					CardPayDialog.g_activity,
					CardPayDialog.g_activity.getResources().getIdentifier(
							"loseIDorPASS", "string",
							CardPayDialog.g_activity.getPackageName()), 0).show();
			CardPayDialog.waitCheck.dismiss();
		}
	}
}
