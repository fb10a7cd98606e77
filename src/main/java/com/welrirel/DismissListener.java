/*
 * When a dialog is dismissed, ends any pending load and takes the loading footer off the list,
 * then clears the owner's references to its dialogs and views.
 */
package com.welrirel;

import android.content.DialogInterface;

/**
 * Cleans up dialogs and views.
 *
 */
final class DismissListener implements DialogInterface.OnDismissListener {
	private GameConfig owner;
	
	DismissListener(GameConfig owner) {
		this.owner = owner;
	}
	
	public final void onDismiss(DialogInterface dialog) {
		// Clearing the flag lets ScrollLoadListener start a new load, since it skips loading while
		// this flag is set.
		if (owner.loadingMore) {
			owner.loadingMore = false;
			if ((null != owner.listView) && (null != owner.loadingFooter)) {
				owner.listView.removeFooterView(owner.loadingFooter);
			}
		}
		owner.setProgressDialog(null);
		owner.setAlertDialog(null);
		owner.setListDialog(null);
		owner.setHeaderView(null);
		owner.setEmptyView(null);
	}
}
