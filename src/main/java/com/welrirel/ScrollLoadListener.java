package com.welrirel;

import android.widget.AbsListView;

/**
 * Scroll listener to load more items into the list.
 *
 */
final class ScrollLoadListener implements AbsListView.OnScrollListener {
	
	private GameConfig owner;
	private int threshold;
	private int dialogId;

	/**
	 * Creates a scroll handler.
	 * @param owner
	 * @param threshold Item count from which no more items are loaded.
	 * @param dialogId The list dialog the loaded items go to.
	 */
	ScrollLoadListener(GameConfig owner, int threshold, int dialogId) {
		this.owner = owner;
		this.threshold = threshold;
		this.dialogId = dialogId;
	}
	
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// empty
	}

	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Scroll callbacks can arrive while the list is hidden; these never trigger loading.
		if (!view.isShown()) {
			return;
		}
		// Only one load runs at a time; the flag is cleared by the owner or on dismiss.
		if (this.owner.loadingMore) {
			// On-going loading.
			return;
		}
		// Footer views are not counted as data.
		int dataVisibleItemCount = visibleItemCount - owner.listView.getFooterViewsCount();
		int dataTotalItemCount = totalItemCount - owner.listView.getFooterViewsCount();
		
		// Once the threshold is reached no more is loaded and the spinner footer is removed for
		// good.
		if (dataTotalItemCount >= this.threshold) {
			if (owner.listView.getFooterViewsCount() > 0) {
				owner.listView.removeFooterView(owner.loadingFooter);
			}
			return;
		}
		// Loading starts about a quarter screen before the bottom. For example 40 data items with
		// 8 visible gives 40 - 8 - 2 = 30.
		int loadThreshold = dataTotalItemCount - dataVisibleItemCount - dataVisibleItemCount / 4;
		// start loading when the end of the list is near
		if (firstVisibleItem >= loadThreshold) {
			owner.loadingMore = true;
			if (owner.listView.getFooterViewsCount() <= 0) {
				owner.listView.addFooterView(owner.loadingFooter);
			}
			// Requests the next 15 items, starting after the last one; for example 40 loaded gives
			// 41 to 55. If the request is refused, the flag and footer are reset so a later scroll
			// can retry.
			if (!owner.requestItems(this.dialogId, dataTotalItemCount + 1, dataTotalItemCount + GameConfig.PAGE, true)) {
				owner.loadingMore = false;
				owner.listView.removeFooterView(owner.loadingFooter);
			}
		}
	}
}
