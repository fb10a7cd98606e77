package com.welrirel;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener {
	private GameConfig owner;

	/**
	 * Creates a cancel callback for the payment option dialog.
	 * @param owner
	 */
	CancelButtonListener(GameConfig owner) {
        this.owner = owner;
    }
    
	/**
	 * Cancels the payment dialog.
	 */
	public final void onClick(View v) {
		// The confirm button can be tapped before the payment dialog exists.
		if (null != owner.paymentDialog) {
	        owner.paymentDialog.cancel();
		}
    }
}
