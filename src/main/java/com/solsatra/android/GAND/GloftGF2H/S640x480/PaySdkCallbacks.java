/*
 * Handles the Egame payment result for payTelecom. Success reports the stored product id for
 * tracking and grants the current item's amount, and cancel restarts the purchase through
 * MulBilling with alipayRetry set. A failure shows text 858 only for error -104, and other failure
 * codes are only logged.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.util.Log;

import cn.egame.terminal.paysdk.EgamePayListener;

import com.solsatra.android.wrapper.ActivityHolder;
import com.gl.mul.billing.MulBilling;

final class PaySdkCallbacks implements EgamePayListener {
    private String url;

    PaySdkCallbacks(ChinaBillingCallbacks chinaBillingCallbacks, String argUrl) {
        // argUrl is the product id that payTelecom received, reused as the tracking argument on
        // success.
        this.url = argUrl;
    }

    @Override
    public final void payCancel() {
        Log.v("GF3", "#######################   JSTC  payCancel");
        MulBilling.g_activity = ActivityHolder.getActivity();
        GameController.alipayRetry = true;
        MulBilling.retryPurchase();
    }

    @Override
    public final void payFailed(int errorInt) {
        Log.v("GF3", "#######################    JSTC  payFailed  errorInt =  " + errorInt);
        if (-104 == errorInt) {
            String message = GameController.getText(858);
            if (message == null) {
                message = "";
            }
            GameController.notify(27, message);
        }
    }

    @Override
    public final void paySuccess() {
        Log.v("GF3", "#######################   JSTC  paySuccess");
        MulBilling.runTracking(this.url);
        GameController.grantItem((int) GameController.itemAmounts[GameController.currentItemIndex()]);
    }
}
