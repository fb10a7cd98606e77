package com.welrirel;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	private GameConfig owner;
	private int position;
    
	/**
	 * Creates a cancel handler for the given dialog.
	 * @param owner
	 * @param position Id of the dialog for which to handle cancelation.
	 */
	/* access */ CancelListener(GameConfig owner, int position) {
	        this.owner = owner;
	        this.position = position;
	}

	/**
	 * Called when the dialog was canceled by the user.
	 */
	public final void onCancel(DialogInterface dialog) {
		// 100 is passed as the close code for a user cancel.
		this.owner.closeDialog(this.position, 100);
	}
}
