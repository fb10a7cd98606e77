package com.gl.mul.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * The choice of payment. The game calls pay(): this activity opens over it and offers China Mobile,
 * China Unicom, China Telecom and other payments (the card-payment dialog, Alipay). A carrier's
 * choice goes to the game's ChinaBillingListener with this activity, which the listener finishes.
 */
public final class MulBilling extends Activity implements DialogInterface.OnClickListener, PayCallback {
	public static Activity g_activity;		// the game's activity
	static ChinaBillingListener listener;
	static PayOrder order;
	private static PayCallback callback;	// the game's: told of a paid card
	private CardPayDialog cardDialog;

	/**
	 * Everything the choice needs is kept in statics before the activity starts, because the
	 * Intent carries none of it.
	 */
	public static void pay(Activity activity, PayOrder order, ChinaBillingListener listener, PayCallback callback) {
		g_activity = activity;
		MulBilling.order = order;
		MulBilling.listener = listener;
		MulBilling.callback = callback;
		// The activity opens over the game, and g_activity stays the game's activity.
		activity.startActivity(new Intent(activity, MulBilling.class));
	}

	/** After a carrier did not take the payment: the same order through Alipay, over g_activity. */
	public static void retryPurchase() {
		// This uses the listener and order from the last pay() call; before any pay() they are
		// null.
		listener.payAlipay(g_activity, order);
	}

	/** Reports a payment at url; the answer is not needed. */
	public static void runTracking(String url) {
		// The request runs on its own thread because request() blocks, and its answer is dropped.
		final HttpClient http = new HttpClient();
		http.url = url;
		new Thread(new Runnable() {
			public void run() {
				http.request();
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// The choices come from the payChoices array resource by name. Their order must match the
		// indexes in onClick.
		new AlertDialog.Builder(this)
				.setItems(getResources().getIdentifier("payChoices", "array", getPackageName()), this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Backing out of the list closes this activity too.
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 0 is China Mobile, 1 Unicom and 2 Telecom; any later row opens the card dialog.
		if (which == 0)
			listener.payChinaMobile(this, order);
		else if (which == 1)
			listener.payUnicom(this, order.getGDMMURL());
		else if (which == 2)
			listener.payTelecom(this, order.getGDMMURL());
		else
			(cardDialog = new CardPayDialog(this, order, false, this)).show();
	}

	/** A paid card closes the payment and credits the game; after a failure the card can be tried again. */
	@Override
	public void payResult(boolean paid) {
		if (!paid)
			return;
		// The dialog goes first, then the activity, and only then is the game credited.
		cardDialog.dismiss();
		finish();
		callback.payResult(true);
	}
}
