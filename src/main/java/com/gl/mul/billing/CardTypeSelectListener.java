/*
 * Each card-type pick looks up that type's price string array by resource name in the app's
 * package. It then rebuilds the amount spinner's list and adapter from that array, updating
 * CardPayDialog's shared static fields in step.
 */
package com.gl.mul.billing;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/** The card type (0 CMCC, 1 Unicom, 2 Telecom) sets the amounts that can be chosen. */
final class CardTypeSelectListener implements AdapterView.OnItemSelectedListener {
	/**
	 * Indexed by spinner position, so position 1 loads the array resource named cardPriceUnicom.
	 */
	private static final String[] PRICES = {"cardPriceCMCC", "cardPriceUnicom", "cardPriceTelecom"};

	CardTypeSelectListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
		CardPayDialog.cardType = String.valueOf(position);
		Resources res = CardPayDialog.g_activity.getResources();
		CardPayDialog.priceArray = res.getStringArray(res.getIdentifier(PRICES[position], "array", CardPayDialog.g_activity.getPackageName()));
		// The list is cleared before refilling so that amounts of the earlier card type do not
		// remain.
		CardPayDialog.priceList.clear();
		for (int i = 0; i < CardPayDialog.priceArray.length; i++)
			CardPayDialog.priceList.add(CardPayDialog.priceArray[i]);
		CardPayDialog.priceSelectArrayAdapter = new ArrayAdapter<String>(CardPayDialog.g_activity, android.R.layout.simple_spinner_item, CardPayDialog.priceArray);
		CardPayDialog.priceSelectArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CardPayDialog.priceSelect.setAdapter(CardPayDialog.priceSelectArrayAdapter);
		// The amount index chosen earlier is selected again on the new adapter.
		CardPayDialog.priceSelect.setSelection(CardPayDialog.priceIndex, true);
	}

	@Override
	public final void onNothingSelected(AdapterView adapterView) {
	}
}
