/*
 * Records the chosen face value when the price spinner changes: it stores the position in
 * priceIndex and derives cardPrice from the matching entry of the price array for the current
 * cardType. The array is looked up by resource name again on every selection rather than read from
 * priceArray.
 */
package com.gl.mul.billing;

import android.view.View;
import android.widget.AdapterView;

final class PriceSelectListener implements AdapterView.OnItemSelectedListener {
	PriceSelectListener(CardPayDialog cardPayDialog) {
	}

	@Override
	public final void onItemSelected(AdapterView adapterView, View view,
			int position, long id) {
		CardPayDialog.priceIndex = position;
		String strArray[] = null;
		// cardType must hold a decimal number here or parseInt throws; 0, 1 and 2 map to
		// cardPriceCMCC, cardPriceUnicom and cardPriceTelecom, anything else to cardPriceCMCC, as
		// in showCardView.
		switch (Integer.parseInt(CardPayDialog.cardType)) {
		case 0:
			strArray = CardPayDialog.g_activity
					.getResources()
					.getStringArray(
							CardPayDialog.g_activity
									.getResources()
									.getIdentifier(
											"cardPriceCMCC",
											"array",
											CardPayDialog.g_activity
													.getPackageName()));
			break;
		case 1:
			strArray = CardPayDialog.g_activity
					.getResources()
					.getStringArray(
							CardPayDialog.g_activity
									.getResources()
									.getIdentifier(
											"cardPriceUnicom",
											"array",
											CardPayDialog.g_activity
													.getPackageName()));
			break;
		case 2:
			strArray = CardPayDialog.g_activity
					.getResources()
					.getStringArray(
							CardPayDialog.g_activity
									.getResources()
									.getIdentifier(
											"cardPriceTelecom",
											"array",
											CardPayDialog.g_activity
													.getPackageName()));
			break;
		default:
			strArray = CardPayDialog.g_activity
					.getResources()
					.getStringArray(
							CardPayDialog.g_activity
									.getResources()
									.getIdentifier(
											"cardPriceCMCC",
											"array",
											CardPayDialog.g_activity
													.getPackageName()));
			break;
		}
		// position is valid as long as the spinner's adapter was built from the same array chosen
		// here.
		String s = strArray[position];
		// Only the text before the first space is kept, so "30 abc" gives "30"; an entry with no
		// space is kept whole.
		CardPayDialog.cardPrice = s.split(" ")[0];
	}

	@Override
	public final void onNothingSelected(AdapterView adapterview) {
	}
}
