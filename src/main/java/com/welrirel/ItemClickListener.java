package com.welrirel;

import android.view.View;
import android.widget.AdapterView;

import lib.common.util.base.BufferPool;

/**
 * Listener for list view item click and tap.
 *
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {

	/* access */ private GameConfig owner;
	/* access */ private int position;

	/**
	 * Creates an item click listener.
	 */
	/* access */ ItemClickListener(GameConfig owner, int position) {
		this.owner = owner;
		this.position = position;
	}
	
	/**
	 * Handles item click.
	 */
	public final void onItemClick(AdapterView parent, View view, int viewPosition, long id) {
		// Taps are ignored while the owner blocks clicks.
		if (GameConfig.isClickBlocked()) {
			return;
		}
		ListItem item = (ListItem)parent.getAdapter().getItem(viewPosition);
		if (null != item) {
			String selectedId = item.text;
			// The choice is recorded under this listener's position before the owner is notified,
			// so the handler already sees it. A second pick for the same position overwrites the
			// first.
			owner.selectedIds.put(this.position, selectedId);
			owner.onItemSelected(this.position, selectedId);
		} else {
			BufferPool.log("Selected item is null.");
		}
	}

}
