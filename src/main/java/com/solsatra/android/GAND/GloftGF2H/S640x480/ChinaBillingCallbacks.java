/*
 * Implements the China billing listener, passing each pay request to the SDK for its carrier.
 * Telecom goes to Egame, Unicom to Unicom's Utils, China Mobile to GameController.chinaPayer and
 * Alipay to GLAlipay. Each method finishes the activity it was given, which payAlipay skips on a
 * retry, and starts the SDK on ActivityHolder's current activity. Product codes come from
 * GameController's per-item tables at currentItemIndex. Results come back in PaySdkCallbacks,
 * UnipayResultHandler, GameController.payCallback and AlipayResultCallback in that order.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.app.Activity;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;

import com.solsatra.android.wrapper.ActivityHolder;
import com.gl.alipay.billing.GLAlipay;
import com.gl.mul.billing.ChinaBillingListener;
import com.gl.mul.billing.PayOrder;
import com.unicom.dcLoader.Utils;

import java.util.Date;

final class ChinaBillingCallbacks implements ChinaBillingListener {
    @Override
    public final void payTelecom(Activity activity, String productId) {
        Log.v("GF3", "#######################  TELECOM_PAY X2");
        Log.v("GF3", "#######################     JSTC_PAYALIAS[currentItemId] = " + GameController.telecomAliases()[GameController.currentItemIndex()] + "    argUrl = " + productId);
        // The passed activity is finished first, and Egame then starts on ActivityHolder's
        // activity; productId is kept for tracking on success.
        activity.finish();
        EgamePay.pay(ActivityHolder.getActivity(), GameController.telecomAliases()[GameController.currentItemIndex()], new PaySdkCallbacks(this, productId));
    }

    @Override
    public final void payUnicom(Activity activity, String productId) {
        // Stored statically so that UnipayResultHandler can later report unipayCode for tracking.
        GameController.unipayActivity = activity;
        GameController.unipayCode = productId;
        GameController.unipayActivity.finish();
        Utils ins = Utils.getInstances();
        Activity activityw = ActivityHolder.getActivity();
        ins.setBaseInfo(activityw, false, true, "");
        Log.v("GF3", "####################### HCU_LEASE_PAYCODE[currentItemId] = " + GameController.leasePaycodes()[GameController.currentItemIndex()] + "     SHCU_LEASE_CUSTOMCODE[currentItemId] = " + GameController.leaseCustomCodes()[GameController.currentItemIndex()] + "     itemName = " + GameController.itemName + "    itemPrice = " + GameController.itemPrice + "      " + GameController.dateFormat.format(new Date()) + "0000000000");
        Utils ins2 = Utils.getInstances();
        Activity activityw2 = ActivityHolder.getActivity();
        String payCode = GameController.leasePaycodes()[GameController.currentItemIndex()];
        String customCode = GameController.leaseCustomCodes()[GameController.currentItemIndex()];
        String name = GameController.itemName;
        String price = GameController.itemPrice;
        String orderTime = GameController.dateFormat.format(new Date());
        StringBuilder orderIdBuilder = new StringBuilder(String.valueOf(orderTime));
        // Order id is the formatted date padded with zeros
        String orderId = orderIdBuilder + "0000000000";
        UnipayResultHandler tmpRs = new UnipayResultHandler();
        ins2.pay(activityw2, payCode, customCode, name, price, orderId, tmpRs);
    }

    @Override
    public final void payChinaMobile(Activity activity, PayOrder order) {
        Log.v("GF3", "####################### chinaBilling   X3");
        Log.v("GF3", "####################### chinaBilling   X5");
        GameController.chinaActivity = activity;
        // BillingPurchaseListener reads currentOrder for its tracking URL, so it must be set
        // before the order is placed.
        GameController.currentOrder = order;
        GameController.chinaActivity.finish();
        Log.v("GF3", "####################### MMCMCC_bUrl.getGDMMURL() = " + GameController.currentOrder.getGDMMURL());
        // Orders a quantity of 1 of the current item's code, and the result goes to
        // GameController.payCallback.
        GameController.chinaPayer.order(ActivityHolder.getActivity(), GameController.itemCodes()[GameController.currentItemIndex()], 1, true, GameController.payCallback);
    }

    @Override
    public final void payAlipay(Activity a, PayOrder order) {
        Log.v("GF3", "#######################   ALIPAY_PAY    X1");
        Log.v("GF3", "#######################   ALIPAY_PAY    X2");
        // A retry skips finishing the activity, and the flag is cleared before paying so that it
        // affects only this one call.
        if (!GameController.alipayRetry) {
            Log.v("GF3", "#######################   ALIPAY_PAY    X3a");
            a.finish();
        }
        GameController.alipayRetry = false;
        GLAlipay.pay(ActivityHolder.getActivity(), order, false, new AlipayResultCallback(this));
    }
}
