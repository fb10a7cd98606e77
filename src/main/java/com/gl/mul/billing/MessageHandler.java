package com.gl.mul.billing;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	MessageHandler() {
	}

	@Override
	public final void handleMessage(final Message msg) {
	}
}
