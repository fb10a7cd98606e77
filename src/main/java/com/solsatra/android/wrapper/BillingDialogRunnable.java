/*
 * Opens the billing dialog on the current activity when run, handing this runnable to its
 * listener.
 */
package com.solsatra.android.wrapper;

import com.gl.mul.billing.BillingDialog;
import com.gl.mul.billing.BillingDialogListener;

public final class BillingDialogRunnable implements Runnable {
	BillingDialogRunnable() {
	}

	public final void run() {
		new BillingDialog(ActivityHolder.getActivity(), new BillingDialogListener(this)).show();
	}
}
