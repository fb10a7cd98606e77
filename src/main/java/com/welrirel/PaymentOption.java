package com.welrirel;

/**
 * A way to pay for the product: its name, the price in its currency, the code the purchase
 * service takes, and whether it can be used now.
 */
public final class PaymentOption {
	/**
	 * Every field is final and set once, so one option can be shared by the adapter, the listeners
	 * and the confirm dialog.
	 */
	private final String name;
	private final String price;
	private final String currency;
	private final String code;
	private final boolean available;

	public PaymentOption(String name, String price, String currency, String code, boolean available) {
		this.name = name;
		this.price = price;
		this.currency = currency;
		this.code = code;
		this.available = available;
	}

	String getName() {
		return name;
	}

	String getPrice() {
		return price;
	}

	String getCurrency() {
		return currency;
	}

	String getCode() {
		return code;
	}

	boolean isAvailable() {
		return available;
	}
}
