package com.welrirel;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
	private GameConfig owner;
	private int position;
    
	/** 
	 * Creates a cancel handler for the given dialog.
	 * @param owner
	 * @param position Id of the dialog for which to handle cancelation.
	 */
	/* access */ CancelDismissListener(GameConfig owner, int position) {
		this.owner = owner;
        this.position = position;
	}

	/**
	 * Called when the dialog was canceled by the user.
	 */
	public final void onCancel(DialogInterface dialog) {
		// Type 103 only drops the stored selection for this position; any other type closes the
		// dialog with code 100.
		Integer messageId = (Integer)this.owner.dialogTypes.get(this.position);
		if (messageId.intValue() == 103) {
			if (this.owner.selectedIds.containsKey(this.position)) {
				this.owner.selectedIds.remove(this.position);
			}
		} else {
			this.owner.closeDialog(this.position, 100);
		}
	}
}
