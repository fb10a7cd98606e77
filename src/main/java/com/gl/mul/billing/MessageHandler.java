package com.gl.mul.billing;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/** The card payment's outcome (MSG_SUCCESS or MSG_FAIL): closes the wait dialog and tells the player. */
final class MessageHandler extends Handler {
	MessageHandler() {
	}

	@Override
	public final void handleMessage(final Message msg) {
		// Any value other than MSG_SUCCESS counts as a failed payment.
		boolean paid = msg.what == CardPayDialog.MSG_SUCCESS;
		CardPayDialog.waitCheck.dismiss();
		Toast.makeText(
				CardPayDialog.g_activity,
				CardPayDialog.g_activity.getResources().getIdentifier(
						paid ? "paySuccess" : "payFail", "string",
						CardPayDialog.g_activity.getPackageName()), 0).show();
		// The callback is set by the CardPayDialog constructor, so a dialog must have been built
		// first.
		CardPayDialog.callback.payResult(paid);
	}
}
