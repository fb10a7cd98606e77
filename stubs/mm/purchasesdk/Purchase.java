// Stand-in for the China Mobile purchase SDK: charges nothing. An order is answered on the main
// thread with UNPAID (401), or with PAID (102) once a test has set paid.
package mm.purchasesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Purchase {
    public static final int PAID = 102, UNPAID = 401;
    /** Set only by a test. */
    public static boolean paid;

    public void order(Activity activity, final String payCode, int count, boolean confirm, final OnPurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(paid ? PAID : UNPAID, new java.util.HashMap()));
    }
}
