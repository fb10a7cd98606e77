/*
 * Forwards every message handled on this handler's thread to the owner's handleResult, passing
 * what, arg1 and obj cast to String.
 */
package com.welrirel;

import android.os.Handler;
import android.os.Message;

final class CallbackHandler extends Handler
{
    private GameConfig owner;

    CallbackHandler(GameConfig game) {
        this.owner = game;
    }

    public final void handleMessage(Message msg) {
        this.owner.handleResult(msg.what, msg.arg1, (String) msg.obj);
    }
}
