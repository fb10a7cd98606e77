package com.welrirel;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
	private GameConfig owner;
	private int dialogId;
    
	/** 
	 * Creates a cancel handler for the given dialog.
	 * @param owner
	 * @param dialogId Id of the dialog for which to handle cancelation.
	 */
	CancelDismissListener(GameConfig owner, int dialogId) {
		this.owner = owner;
        this.dialogId = dialogId;
	}

	/**
	 * Called when the dialog was canceled by the user.
	 */
	public final void onCancel(DialogInterface dialog) {
		// Type 103 only drops the stored selection for this dialog; any other type closes the
		// dialog with code 100.
		Integer type = this.owner.dialogTypes.get(this.dialogId);
		if (type.intValue() == 103) {
			if (this.owner.selectedIds.containsKey(this.dialogId)) {
				this.owner.selectedIds.remove(this.dialogId);
			}
		} else {
			this.owner.closeDialog(this.dialogId, 100);
		}
	}
}
