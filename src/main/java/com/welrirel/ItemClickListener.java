package com.welrirel;

import android.view.View;
import android.widget.AdapterView;

import lib.common.util.base.BufferPool;

/**
 * Listener for list view item click and tap.
 *
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {

	private GameConfig owner;
	private int dialogId;

	/**
	 * Creates an item click listener.
	 */
	ItemClickListener(GameConfig owner, int dialogId) {
		this.owner = owner;
		this.dialogId = dialogId;
	}
	
	/**
	 * Handles item click.
	 */
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps are ignored while the owner blocks clicks.
		if (GameConfig.isClickBlocked()) {
			return;
		}
		ListItem item = (ListItem)parent.getAdapter().getItem(position);
		if (null != item) {
			String selectedId = item.text;
			// The choice is recorded under this listener's dialog before the owner is notified,
			// so the handler already sees it. A second pick for the same dialog overwrites the
			// first.
			owner.selectedIds.put(this.dialogId, selectedId);
			owner.onItemSelected(this.dialogId, selectedId);
		} else {
			BufferPool.log("Selected item is null.");
		}
	}

}
