/*
 * Listens for purchase SDK events, but only the billing-finish event does anything. Result 102
 * counts as success: it shows text 844 with the item name, grants the current item's amount and
 * reports the tracking URL of GameController.currentOrder. Results 401 and 222 set alipayRetry and
 * restart the purchase through MulBilling, and any other result is ignored.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.util.Log;

import com.solsatra.android.wrapper.ActivityHolder;
import com.gl.mul.billing.MulBilling;
import com.gl.mul.billing.PayOrder;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

final class BillingPurchaseListener implements OnPurchaseListener {
    @Override
    public final void onAfterApply() {
    }

    @Override
    public final void onAfterDownload() {
    }

    @Override
    public final void onBeforeApply() {
    }

    @Override
    public final void onBeforeDownload() {
    }

    @Override
    public final void onBillingFinish(int errorId, HashMap objs) {
        // The success branch reads GameController.currentOrder, which payChinaMobile stores before
        // it places the order.
        if (errorId == 102) {
            String message = GameController.getText(844);
            if (message == null) {
                message = "";
            }
            message = GameController.replace(message, "%item", GameController.itemName);
            GameController.notify(23, message);
            GameController.grantItem((int) GameController.itemAmounts[GameController.currentItemIndex()]);
            MulBilling.runTracking(GameController.currentOrder.getGDMMURL());
            Log.v("GF3", "#######################  runTracking  = " + GameController.currentOrder.getGDMMURL() + "    IGPCODE = " + PayOrder.IGPCODE + "   MMCMCC_bUrl.itemID = " + GameController.currentOrder.itemID + " MMCMCC_bUrl.gliveID = " + PayOrder.gliveID + "   MMCMCC_bUrl.ggi = " + PayOrder.ggi);
        } else if (errorId == 401 || errorId == 222) {
            MulBilling.g_activity = ActivityHolder.getActivity();
            // With alipayRetry set, the next payAlipay call does not finish its activity and then
            // clears the flag.
            GameController.alipayRetry = true;
            MulBilling.retryPurchase();
        }
    }

    @Override
    public final void onInitFinish(int errorId) {
    }

    @Override
    public final void onQueryFinish(int errorId, HashMap arg1) {
    }

    @Override
    public final void onUnsubscribeFinish(int errorId) {
    }
}
