// Stand-in for the Alipay payment module: charges nothing. A payment fails on the main thread, or
// succeeds once a test has set paid.
package com.gl.alipay.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class GLAlipay {
    /** Set only by a test. */
    public static boolean paid;

    private GLAlipay() {}

    public static void pay(Activity activity, Object order, boolean retry, final AlipayCallBacK callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) callback.Alipay_success();
            else callback.Alipay_fail();
        });
    }
}
