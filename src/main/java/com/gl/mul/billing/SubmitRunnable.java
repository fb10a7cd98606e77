/*
 * Runs the card payment off the UI thread in three requests over the shared HttpClient: an order
 * request carrying the card fields, a confirm request built from the first parsed reply, and after
 * a 3 s pause a result request whose body must be exactly SUCCESS. An empty parsed reply or any
 * other result body ends the chain, and each run posts exactly one MSG_SUCCESS or MSG_FAIL message
 * to CardPayDialog.handler.
 */
package com.gl.mul.billing;

import android.os.Bundle;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class SubmitRunnable implements Runnable
{
	SubmitRunnable(ConfirmClickListener confirmclicklistener)
	{
	}

	@Override
	public final void run()
	{
		Message msg = new Message();
		Bundle data = new Bundle();
		// Card number and password are URL-encoded; cardType and cardPrice are appended unencoded.
		String url = CardPayDialog.order.getOrderUrl()+"&cardTypeCombine=" + CardPayDialog.cardType + "&card_price=" + CardPayDialog.cardPrice + "&card_number=" + encode(CardPayDialog.cardNumber) + "&card_password="
				+ encode(CardPayDialog.cardPassword);
		CardPayDialog.HTTP.url = url;
		String resp = PayOrder.parseResponse(CardPayDialog.HTTP.request());
		// An empty parsed reply counts as failure at this step.
		if (!resp.equals("")) {
			url = CardPayDialog.order.getConfirmUrl(resp);
			url += "&cardTypeCombine=" + CardPayDialog.cardType + "&card_price=" + CardPayDialog.cardPrice + "&card_number=" + encode(CardPayDialog.cardNumber) + "&card_password="+encode(CardPayDialog.cardPassword);
			CardPayDialog.HTTP.url = url;
			resp = PayOrder.parseResponse(CardPayDialog.HTTP.request());
			if (!resp.equals("")) {
				url = CardPayDialog.order.getResultUrl(resp);
				CardPayDialog.HTTP.url = url;
				try {
					// Waits 3000 ms before asking for the result; if interrupted, the stack trace
					// is printed and the request still goes ahead.
					Thread.sleep(3000L);
				}catch(InterruptedException i){
					i.printStackTrace();
				}
				resp = CardPayDialog.HTTP.request();
				// The raw body is compared without parsing, so any other text, including SUCCESS
				// with surrounding whitespace, counts as failure.
				if(!resp.equals("SUCCESS")){
					msg.what = CardPayDialog.MSG_FAIL;
					CardPayDialog.handler.sendMessage(msg);
				} else {
					msg.what = CardPayDialog.MSG_SUCCESS;
					CardPayDialog.handler.sendMessage(msg);
				}
			} else {
				msg.what = CardPayDialog.MSG_FAIL;
				CardPayDialog.handler.sendMessage(msg);
			}
		} else {
			msg.what = CardPayDialog.MSG_FAIL;
			CardPayDialog.handler.sendMessage(msg);
		}
	}

	/**
	 * Percent-encodes in UTF-8; the catch branch returns the value unchanged, though Java
	 * platforms always support UTF-8.
	 */
	private static String encode(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
