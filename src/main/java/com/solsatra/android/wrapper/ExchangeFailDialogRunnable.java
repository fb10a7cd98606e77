/*
 * Shows a confirm-only prompt saying the redemption failed and asking the user to retry.
 */
package com.solsatra.android.wrapper;

import android.app.AlertDialog;

final class ExchangeFailDialogRunnable implements Runnable {
	public final void run() {
		new AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("提示")
				.setMessage("兑换失败，请重试！").setPositiveButton("确定", null).show();
	}
}
