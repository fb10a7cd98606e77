// Stand-in for the China Unicom payment SDK: charges nothing. A payment is answered on the main
// thread with UNPAID (2), or with PAID (9) once a test has set paid.
package com.unicom.dcLoader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Utils {
    public static final int PAID = 9, UNPAID = 2;
    /** Set only by a test. */
    public static boolean paid;
    private static final Utils INSTANCE = new Utils();

    public interface UnipayPayResultListener {
        void PayResult(String orderId, int code, String message);
    }

    public static Utils getInstances() { return INSTANCE; }

    public void setBaseInfo(Activity activity, boolean a, boolean b, String info) {}

    public void pay(Activity activity, String payCode, String customCode, String name, String price, final String orderId,
            final UnipayPayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.PayResult(orderId, paid ? PAID : UNPAID, paid ? "paid" : "unpaid"));
    }
}
