package com.welrirel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Handles payment option selection.
 *
 */
final class OptionSelectListener implements AdapterView.OnItemClickListener {

	private GameConfig owner;
	private ArrayList items;
	private Button confirmButton;
	private TextView priceView;

	/**
	 * Creates listener for the option list of the payment dialog.
	 * @param owner
	 * @param items The payment option collection.
	 * @param confirmButton The confirmation button to disable when nothing is selected.
	 * @param priceView Shows the price.
	 */
	OptionSelectListener(GameConfig owner, ArrayList items, Button confirmButton, TextView priceView) {
		this.owner = owner;
		this.items = items;
		this.confirmButton = confirmButton;
		this.priceView = priceView;
	}
	
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position indexes the same list that backs the adapter.
		owner.selectedOption = (PaymentOption)this.items.get(position);
		if (owner.selectedOption == null) {
			this.confirmButton.setEnabled(false);
			return;
		}
		String priceAndUnit = owner.selectedOption.getPrice();
		// The summary combines the option's price and currency with the product's name, price and
		// currency.
		this.priceView.setText(SummaryFormatter.format(priceAndUnit, owner.selectedOption.getCurrency(), owner.productPrice, owner.productName, owner.priceCurrency));
	}

}
