/*
 * Receives the outcome of an Alipay payment started by ChinaBillingCallbacks.payAlipay and applies
 * it to GameController's shared static purchase state. On success it grants the amount stored for
 * the current item and shows a message, on failure it shows a different message, and on cancel it
 * only logs.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.util.Log;

import com.gl.alipay.billing.AlipayCallBacK;

final class AlipayResultCallback implements AlipayCallBacK {
    AlipayResultCallback(ChinaBillingCallbacks chinaBillingCallbacks) {
    }

    @Override
    public final void Alipay_success() {
        // The item index is read from shared state when the callback fires, so it must still point
        // at the item being bought.
        GameController.grantItem((int) GameController.itemAmounts[GameController.currentItemIndex()]);
        String message = GameController.getText(844);
        if (message == null) {
            message = "";
        }
        message = GameController.replace(message, "%item", GameController.itemName);
        GameController.notify(23, message);
        Log.v("GF3", "#######################   ALIPAY_PAY    X6   Alipay_success");
    }

    @Override
    public final void Alipay_fail() {
        String message = GameController.getText(845);
        if (message == null) {
            message = "";
        }
        GameController.notify(24, message);
        Log.v("GF3", "#######################   ALIPAY_PAY    X5   Alipay_fail");
    }

    @Override
    public final void Alipay_cancel() {
        Log.v("GF3", "#######################   ALIPAY_PAY    X4  Alipay_cancel ");
    }
}
