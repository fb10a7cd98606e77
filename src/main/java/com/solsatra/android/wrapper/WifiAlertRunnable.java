/*
 * Shows a confirm-only prompt on the current activity asking the user to check that the wifi
 * network is connected.
 */
package com.solsatra.android.wrapper;

import android.app.AlertDialog;

import com.gl.mul.billing.BillingDialogListener;

public final class WifiAlertRunnable implements Runnable {

	public WifiAlertRunnable(BillingDialogListener listener) {
	}

	public final void run() {
		new AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("提示")
				.setMessage("请检查wifi网络是否连接好！").setPositiveButton("确定", null).show();
	}
}
