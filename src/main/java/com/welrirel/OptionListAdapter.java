/*
 * Builds the rows of a single-choice list of payment options and marks the first option as chosen
 * the first time it is shown. Each new row is a CheckableRow wrapping a CheckedTextView. The row
 * holds a title label that takes the free width and a radio mark whose image follows the checked,
 * pressed and focus state. An OptionViewHolder tag keeps the label, so a recycled row only gets
 * new text. When row 0 is first bound, the list checks it and the owner's selectedOption is set to
 * that item, so the shown check and the stored choice agree.
 */
package com.welrirel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lib.common.util.base.BufferPool;

final class OptionListAdapter extends ArrayAdapter {
	private GameConfig owner;
	private ListView listView;
	/**
	 * Set once row 0 has been checked, so binding row 0 again after scrolling does not undo a
	 * choice the user made.
	 */
	private boolean initialSelectionDone = false;

	/**
	 * Creates an adapter for the payment option list.
	 * @param owner
	 * @param context
	 * @param textViewResourceId Not used as creates a custom view.
	 * @param items Item data.
	 * @param listView The list view for which the adapter is created. Used to check the first item.
	 */
	OptionListAdapter(GameConfig owner, Context context, int textViewResourceId,
			List items, ListView listView) {
		// getView below builds every row in code, so this layout is never inflated for list rows.
		super(context, android.R.layout.simple_list_item_single_choice, items);
		this.owner = owner;
		this.listView = listView;
	}

	
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to recycle, so a full row is built; otherwise
		// the passed row and its holder tag are reused.
		if (null == convertView) {
			Context context = parent.getContext();

			CheckedTextView checkedItem = new CheckedTextView(context);

			// See CheckableRow.java
			CheckableRow layout = new CheckableRow(this, context, checkedItem);
			// The list treats the wrapper as the row; because it is Checkable and forwards to
			// checkedItem, the list's single-choice state moves the radio mark.
			convertView = layout;

			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					DensityUtil.dpToPx(context, 50.0f)));
			int padding_6dp = DensityUtil.dpToPx(context, 6.0f);
			layout.setPadding(padding_6dp, padding_6dp, padding_6dp, padding_6dp);

			TextView titleLabel = new TextView(context);
			titleLabel.setPadding(DensityUtil.dpToPx(context, 6.0f), 0, 0, 0);
			titleLabel.setGravity(Gravity.CENTER_VERTICAL);
			BufferPool.applyTextStyle(titleLabel, 103);
			// Width 0 with weight 1 gives the label all the width the check mark leaves, which
			// pushes the mark to the right edge.
			layout.addView(titleLabel, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.FILL_PARENT, 1));

			checkedItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			// Radio check mark built from image assets for each state.
			StateListDrawable states = new StateListDrawable();

			// A StateListDrawable uses the first added set whose states all hold, and a minus sign
			// means the state must be absent; this first set matches a checked, enabled row whose
			// window lacks focus.
			int[] CHECKED_FOCUSED = new int[] {
				android.R.attr.state_checked,
				-android.R.attr.state_window_focused,
				android.R.attr.state_enabled
			};
			int[] UNCHECKED_FOCUSED = new int[] {
				-android.R.attr.state_checked,
				-android.R.attr.state_window_focused,
				android.R.attr.state_enabled
			};
			int[] PRESSED_CHECKED = new int[] {
				android.R.attr.state_checked,
				android.R.attr.state_pressed,
				android.R.attr.state_enabled
			};
			int[] PRESSED_UNCHECKED = new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_pressed,
				android.R.attr.state_enabled
			};
			int[] FOCUSED_CHECKED = new int[] {
				android.R.attr.state_checked,
				android.R.attr.state_focused,
				android.R.attr.state_enabled
			};
			int[] FOCUSED_UNCHECKED = new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_focused,
				android.R.attr.state_enabled
			};
			int[] ENABLED_UNCHECKED = new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_enabled
			};
			int[] ENABLED_CHECKED = new int[] {
				android.R.attr.state_checked,
				android.R.attr.state_enabled
			};
			int[] HALF_FOCUSED_CHECKED = new int[] {
				android.R.attr.state_checked,
				-android.R.attr.state_window_focused
			};
			int[] HALF_FOCUSED_UNCHECKED = new int[] {
				-android.R.attr.state_checked,
				-android.R.attr.state_window_focused
			};
			int[] HALF_UNFOCUSED_CHECKED = new int[] {
				android.R.attr.state_checked,
				android.R.attr.state_focused
			};
			int[] HALF_UNFOCUSED_UNCHECKED = new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_focused
			};
			int[] UNCHECKED = new int[] {
				-android.R.attr.state_checked
			};
			int[] CHECKED = new int[] {
				android.R.attr.state_checked
			};

			// Ten images loaded by file name through DensityUtil serve fourteen state sets, so
			// some images appear in more than one set.
			Drawable samsungNormalChecked = DensityUtil.loadDrawable(context, "tw_btn_radio_on_holo_light.png");
			Drawable samsungNormalUncheckedNoFocus = DensityUtil.loadDrawable(context, "tw_btn_radio_off_holo_light.png");
			Drawable samsungFocusedChecked = DensityUtil.loadDrawable(context, "tw_btn_radio_on_pressed_holo_light.png");
			Drawable samsungFocusedUnchecked = DensityUtil.loadDrawable(context, "tw_btn_radio_off_pressed_holo_light.png");
			Drawable holoFocused = DensityUtil.loadDrawable(context, "tw_btn_radio_on_focused_holo_light.png");
			Drawable holoUnFocused = DensityUtil.loadDrawable(context, "tw_btn_radio_off_focused_holo_light.png");
			Drawable halfImportant = DensityUtil.loadDrawable(context, "tw_btn_radio_on_disabled_holo_light.png");
			Drawable halfNotImportant = DensityUtil.loadDrawable(context, "tw_btn_radio_off_disabled_holo_light.png");
			Drawable halfImportantFocused = DensityUtil.loadDrawable(context, "tw_btn_radio_on_disabled_focused_holo_light.png");
			Drawable halfNotImportantFocused = DensityUtil.loadDrawable(context, "tw_btn_radio_off_disabled_focused_holo_light.png");

			// Order matters. Example: a checked, enabled row pressed in a focused window fails the
			// first two sets, which need an unfocused window, and takes PRESSED_CHECKED. A
			// disabled row fails every set that needs state_enabled and ends in one of the last
			// six.
			states.addState(CHECKED_FOCUSED, samsungNormalChecked);
			states.addState(UNCHECKED_FOCUSED, samsungNormalUncheckedNoFocus);

			states.addState(PRESSED_CHECKED, samsungFocusedChecked);
			states.addState(PRESSED_UNCHECKED, samsungFocusedUnchecked);

			states.addState(FOCUSED_CHECKED, holoFocused);
			states.addState(FOCUSED_UNCHECKED, holoUnFocused);

			states.addState(ENABLED_UNCHECKED, samsungNormalUncheckedNoFocus);
			states.addState(ENABLED_CHECKED, samsungNormalChecked);
			states.addState(HALF_FOCUSED_CHECKED, halfImportant);
			states.addState(HALF_FOCUSED_UNCHECKED, halfNotImportant);

			states.addState(HALF_UNFOCUSED_CHECKED, halfImportantFocused);
			states.addState(HALF_UNFOCUSED_UNCHECKED, halfNotImportantFocused);
			// Every state is either checked or unchecked, so these two sets catch whatever is
			// left, and the mark always has an image.
			states.addState(UNCHECKED, halfNotImportant);
			states.addState(CHECKED, halfImportant);

			checkedItem.setCheckMarkDrawable(states);

			layout.addView(checkedItem, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The holder keeps the label so a recycled row can be relabelled without searching its
			// children.
			OptionViewHolder holder = new OptionViewHolder(this);
			holder.label = titleLabel;
			layout.setTag(holder);
		}
		OptionViewHolder holder = (OptionViewHolder)convertView.getTag();
		if (null != holder) {
			PaymentOption item = (PaymentOption)this.getItem(position);
			// A null item leaves a recycled row showing its previous text.
			if (null != item) {
				holder.label.setText(item.getName());
			}
			// getView is never called for an empty list, so in that case selectedOption is not set
			// here.
			if ((!this.initialSelectionDone) && (position == 0)) {
				// Pre select first one on the list.
				this.listView.setItemChecked(position, true);
				this.initialSelectionDone = true;
				// Must set also selected item variable.
				this.owner.selectedOption = (PaymentOption)getItem(position);
			}
		}
		return convertView;
	}
}
