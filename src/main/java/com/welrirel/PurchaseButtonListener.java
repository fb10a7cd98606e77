package com.welrirel;

import android.view.View;
import android.widget.Button;

/**
 * Handles payment confirm button press.
 *
 */
final class PurchaseButtonListener implements View.OnClickListener {
 
	private GameConfig owner;
	private Button button;
 
	/**
	 * Creates a purchase button click handler. 
	 * @param owner
	 */
	PurchaseButtonListener(GameConfig owner, Button confirmButton) {
        this.owner = owner;
        this.button = confirmButton;
    }
    
	/**
	 * Tries to verify the selected option and proceed with payment.
	 */
	public final void onClick(View clickedButton) {
		// Taps are ignored while the owner blocks clicks.
		if (GameConfig.isClickBlocked()) {
			return;
		}
		if (owner.selectedOption == null) {
			// With nothing selected, or an unavailable option, the button is disabled instead of
			// opening a confirmation.
			button.setEnabled(false); // Prevent more taps.
		} else if (!owner.selectedOption.isAvailable()) {
			button.setEnabled(false);
		} else {
			// Replace any previous confirmation dialog.
			if (null != owner.confirmDialog) {
				owner.confirmDialog.dismiss();
				owner.confirmDialog = null;
			}
			owner.confirmDialog = owner.createConfirmDialog(owner.selectedOption.getCode());
			owner.confirmDialog.show();
		}
    }
}
