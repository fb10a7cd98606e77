package com.welrirel;

import android.content.Context;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Wraps a checkable in a linear layout so that the whole row
 * reports and changes the checked state of the wrapped view.
 *
 */
final class CheckableRow extends LinearLayout implements Checkable {
	/**
	 * May be null; every method then reports unchecked and does nothing.
	 */
	private Checkable target;

	/**
	 * Constructs a row with a checkbox.
	 * @param context
	 * @param target The object whose checked state this row will wrap.
	 */
	public CheckableRow(OptionListAdapter owner, Context context, Checkable target) {
		super(context);
		this.target = target;
	}

	/**
	 * The row reports the wrapped view's state, so ListView single-choice checking drives the
	 * check mark.
	 */
	public final boolean isChecked() {
		return (target == null) ? false : target.isChecked();
	}

	public final void setChecked(boolean isChecked) {
		if (target != null) {
			target.setChecked(isChecked);
		}
	}

	public final void toggle() {
		if (target != null) {
			target.toggle();
		}
	}
}
