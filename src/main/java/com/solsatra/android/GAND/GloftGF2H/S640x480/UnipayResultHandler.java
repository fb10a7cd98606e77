/*
 * Maps a Unicom payment result code onto GameController. Codes 9 and 15 count as success: both
 * show the success text and grant the item, and 9 also reports the stored unipayCode for tracking.
 * Code 2 shows the failure text, and code 3 restarts the purchase with alipayRetry set.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import com.solsatra.android.wrapper.ActivityHolder;
import com.gl.mul.billing.MulBilling;
import com.unicom.dcLoader.Utils.UnipayPayResultListener;

public final class UnipayResultHandler implements UnipayPayResultListener {
    @Override
    public final void PayResult(String transactionId, int resultCode, String message) {
        // The two if statements are separate, so code 9 grants here and then matches none of the
        // later branches; code 15 is the one handled below.
        if (resultCode == 9) {
            MulBilling.runTracking(GameController.unipayCode);
            String tmpmessage = GameController.getText(844);
            if (tmpmessage == null) {
                tmpmessage = "";
            }
            tmpmessage = GameController.replace(tmpmessage, "%item", GameController.itemName);
            GameController.notify(23, tmpmessage);
            GameController.grantItem((int) GameController.itemAmounts[GameController.currentItemIndex()]);
        }
        if (resultCode == 15) {
            String tmpmessage = GameController.getText(844);
            if (tmpmessage == null) {
                tmpmessage = "";
            }
            tmpmessage = GameController.replace(tmpmessage, "%item", GameController.itemName);
            GameController.notify(23, tmpmessage);
            GameController.grantItem((int) GameController.itemAmounts[GameController.currentItemIndex()]);
        } else if (resultCode == 2) {
            String tmpmessage2 = GameController.getText(845);
            if (tmpmessage2 == null) {
                tmpmessage2 = "";
            }
            GameController.notify(24, tmpmessage2);
        } else if (resultCode == 3) {
            MulBilling.g_activity = ActivityHolder.getActivity();
            GameController.alipayRetry = true;
            MulBilling.retryPurchase();
        }
    }
}
