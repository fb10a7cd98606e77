package com.gl.mul.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solsatra.android.wrapper.ActivityHolder;
import com.solsatra.android.wrapper.BillingDialogRunnable;
import com.solsatra.android.wrapper.FederationHandler;
import com.solsatra.android.wrapper.WifiAlertRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a redeem code to the redeem server (its address is the redeem.url setting) and hands the
 * reply to FederationHandler on the UI thread. Without a network it posts the wifi alert instead.
 */
public final class BillingDialogListener {
	public BillingDialogListener(BillingDialogRunnable runnable) {
	}

	/**
	 * The network is checked on the calling thread, and the request itself runs on a new thread
	 * because HttpURLConnection blocks.
	 */
	final void redeem(final String code) {
		final Activity activity = ActivityHolder.getActivity();
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network, or one not yet connected, the wifi alert goes up on the UI
		// thread and nothing is sent.
		if (network == null || !network.isConnected()) {
			activity.runOnUiThread(new WifiAlertRunnable(this));
			return;
		}
		new Thread(() -> send(activity, code)).start();
	}

	/** Runs off the UI thread; a reply that never came is handed on with code -1. */
	private static void send(Activity activity, String code) {
		int responseCode = -1;
		String message = null;
		String result = "";
		try {
			// The code is URL-encoded as UTF-8, so spaces and non-ASCII characters survive the
			// query string.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("redeem.url") + "?code="
					+ URLEncoder.encode(code, "UTF-8")).openConnection();
			responseCode = connection.getResponseCode();
			message = connection.getResponseMessage();
			// A non-200 body comes from the error stream, which may be null; result then stays "".
			InputStream in = responseCode == 200 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null)
				result = new String(in.readAllBytes(), "UTF-8");
			connection.disconnect();
		} catch (IOException e) {
			// An I/O failure is reported as code -1, with the exception's text as the message.
			responseCode = -1;
			message = e.toString();
		}
		// These are copied into finals so the UI-thread lambda can capture them.
		final int replyCode = responseCode;
		final String replyMessage = message, reply = result;
		activity.runOnUiThread(() -> FederationHandler.handleResponse(reply, "requestId_irisRedeemCoupon", replyCode,
				replyMessage));
	}
}
