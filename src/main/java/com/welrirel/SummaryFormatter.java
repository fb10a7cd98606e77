package com.welrirel;

/**
 * The price summary of the payment dialog, e.g. "Gold coins (0.99 USD): 7 CNY".
 */
final class SummaryFormatter {

	static String format(String price, String currency, String productPrice, String productName,
			String productCurrency) {
		// Nulls print as "null". The option's price and currency come last.
		return productName + " (" + productPrice + " " + productCurrency + "): " + price + " " + currency;
	}
}
