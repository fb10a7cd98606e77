package com.welrirel;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	private GameConfig owner;
	private int dialogId;
    
	/**
	 * Creates a cancel handler for the given dialog.
	 * @param owner
	 * @param dialogId Id of the dialog for which to handle cancelation.
	 */
	CancelListener(GameConfig owner, int dialogId) {
	        this.owner = owner;
	        this.dialogId = dialogId;
	}

	/**
	 * Called when the dialog was canceled by the user.
	 */
	public final void onCancel(DialogInterface dialog) {
		// 100 is passed as the close code for a user cancel.
		this.owner.closeDialog(this.dialogId, 100);
	}
}
