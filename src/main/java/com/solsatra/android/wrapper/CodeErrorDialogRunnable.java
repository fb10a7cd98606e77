/*
 * Shows a confirm-only prompt saying the redemption code is wrong and should be entered again.
 */
package com.solsatra.android.wrapper;

import android.app.AlertDialog;

final class CodeErrorDialogRunnable implements Runnable {
	public final void run() {
		new AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("提示")
				.setMessage("兑换码错误，请重新输入！").setPositiveButton("确定", null).show();
	}
}
