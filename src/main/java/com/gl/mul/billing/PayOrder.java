package com.gl.mul.billing;

/** One purchase (item and price) and the card-payment server's addresses for it. */
public final class PayOrder {
	public static String IGPCODE = "";
	public static String gliveID = "";
	public static String ggi = "";

	public String price;
	public String itemName;
	public String itemID;
	private String server;		// the server's address, ending with '/'

	public PayOrder(String server, String itemID, String itemName, String price) {
		this.server = server;
		this.itemID = itemID;
		this.itemName = itemName;
		this.price = price;
	}

	public String getOrderUrl() {
		// The parts are not URL-encoded. E.g. server "s/", item 7, price 6 gives
		// "s/order?item=7&price=6".
		return server + "order?item=" + itemID + "&price=" + price;
	}

	public String getConfirmUrl(String orderNo) {
		return server + "confirm?order=" + orderNo;
	}

	public String getResultUrl(String orderNo) {
		return server + "result?order=" + orderNo;
	}

	/** Where a carrier's payment is reported. */
	public String getGDMMURL() {
		return server + "track?item=" + itemID;
	}

	/** The order number of the server's "OK number" answer; "" for any other answer. */
	public static String parseResponse(String response) {
		// E.g. "OK 1234 " gives "1234", while "OK" alone or "ok 1" give "". A null response
		// throws.
		return response.startsWith("OK ") ? response.substring(3).trim() : "";
	}
}
