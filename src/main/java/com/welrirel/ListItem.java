package com.welrirel;

/**
 * One row of the item list; text is the item's id as the purchase service names it.
 */
final class ListItem {
	/**
	 * This may be empty when the service's answer contains blank lines.
	 */
	final String text;

	ListItem(String text) {
		this.text = text;
	}

	/** The list's adapter shows this. */
	public String toString() {
		return text;
	}
}
