package com.gl.mul.billing;

import android.app.Activity;

/** The game's side of each payment method; each is called with the payment choice's activity. */
public interface ChinaBillingListener {
	/**
	 * Telecom and Unicom get only the order's tracking address, not the order itself.
	 */
	void payTelecom(Activity activity, String trackingUrl);

	void payUnicom(Activity activity, String trackingUrl);

	void payChinaMobile(Activity activity, PayOrder order);

	void payAlipay(Activity activity, PayOrder order);
}
