// Stand-in for the China Telecom payment SDK: charges nothing. A payment fails with UNPAID (-104) on
// the main thread, or succeeds once a test has set paid.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class EgamePay {
    public static final int UNPAID = -104;
    /** Set only by a test. */
    public static boolean paid;

    private EgamePay() {}

    public static void pay(Activity activity, String alias, final EgamePayListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) listener.paySuccess();
            else listener.payFailed(UNPAID);
        });
    }
}
