package com.gl.mul.billing;

/** Hears how a card payment ended. */
public interface PayCallback {
	/**
	 * MulBilling forwards only paid results, and always as true.
	 */
	void payResult(boolean paid);
}
