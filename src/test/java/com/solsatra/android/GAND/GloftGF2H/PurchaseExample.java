/*
 * Builds fifty item names, Item 1 to Item 50, and hands them in a PurchaseService to a GameConfig
 * bound to this activity. It then asks GameConfig for either the item list or a payment screen for
 * one product with three options.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.os.Bundle;

import com.welrirel.GameConfig;
import com.welrirel.PaymentOption;

import java.util.ArrayList;

import store.PurchaseService;

/**
 * How the app calls the purchase screens (com.welrirel): extra show=items (the default) shows the
 * item list, show=payment the payment options for a product.
 */
public class PurchaseExample extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 1; i <= 50; i++) items.add("Item " + i);
        GameConfig store = new GameConfig(this, new PurchaseService(items));
        // Compared from the constant's side, so a missing extra reads as not payment and the item
        // list shows.
        if ("payment".equals(getIntent().getStringExtra("show"))) {
            ArrayList<PaymentOption> options = new ArrayList<PaymentOption>();
            options.add(new PaymentOption("Credit card", "0.99", "USD", "card", true));
            options.add(new PaymentOption("Phone bill", "1.19", "USD", "phone", true));
            options.add(new PaymentOption("Prepaid card", "0.99", "USD", "prepaid", false));
            store.showPayment("Gold coins", "0.99", "USD", options);
        } else {
            store.showItems();
        }
    }
}
