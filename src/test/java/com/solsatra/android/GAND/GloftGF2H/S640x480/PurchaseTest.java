/*
 * Robolectric tests of the cash-pack purchase flow in the running game. A tap chain opens the
 * not-enough-cash popup, the popup starts the MulBilling payment choice, and the chosen payment
 * answers through one of several callback classes. Each payment class has a static paid flag that
 * decides its answer, and the game shows the outcome as popup text read from GameController. The
 * tests check that failures leave cash alone, that a paid answer adds 50 cash once, and that late
 * callbacks change nothing.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;

import com.gl.alipay.billing.GLAlipay;
import com.gl.mul.billing.MulBilling;
import com.solsatra.android.GAND.GloftGF2H.R;
import com.unicom.dcLoader.Utils;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Buying the cash pack from the running 640x480 game; the payment stand-ins answer unpaid unless a test sets them. */
public class PurchaseTest extends GameRun {
    /**
     * These are the popup texts the game shows after a payment answer; the tests compare them
     * exactly.
     */
    static final String PAID = "You bought 50 cash.", FAILED = "The payment failed.", NOT_SENT = "The payment was not sent.";

    @Before
    public void broke() {
        // All four paid flags are static and outlive a test, so each test starts from unpaid and
        // sets only the flag it needs.
        Purchase.paid = Utils.paid = EgamePay.paid = GLAlipay.paid = false;
        // Level 3 with zero cash makes the 1-cash berries unaffordable, and that is what opens the
        // not-enough-cash popup in choose.
        GameController.level = 3;
        GameController.cash = 0;
    }

    /** Berries (1 cash) on the first plot: the not-enough-cash popup; a tap on it opens the payment choice over the paused game. */
    private Activity choose(int payment) {
        tap(400, 260);
        tap(400, 220);
        assertEquals("Not enough cash", GameController.messageTitle);
        tap(400, 300);
        // Robolectric records started activities instead of launching them, so the payment choice
        // is built here from the intent the game started.
        Activity choice = Robolectric.buildActivity(MulBilling.class, shadowOf(game.get()).getNextStartedActivity()).setup().get();
        // The game is paused while the choice is clicked, as under a foreground activity. It is
        // then resumed and given one 16 ms frame to handle the answer.
        game.pause();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(payment);
        game.resume();
        idle(16);
        return choice;
    }

    /** The message that shows now; a tap closes it. */
    private String message() {
        // The text is read before tapping, because the tap that closes the popup would lose it.
        // Null means no popup was up.
        String text = GameController.popupShown ? GameController.popupText : null;
        tap(400, 300);
        return text;
    }

    @Test
    public void eachPaymentAnswersUnpaidAndItsFailureShowsWithTheCashUnchanged() {
        assertTrue(choose(0).isFinishing());            // China Mobile: unpaid, retried through Alipay
        assertEquals(FAILED, message());
        // After a failed payment the game activity itself must keep running.
        assertFalse(game.get().isFinishing());
        assertTrue(choose(1).isFinishing());            // China Unicom
        assertEquals(FAILED, message());
        assertTrue(choose(2).isFinishing());            // China Telecom
        assertEquals(NOT_SENT, message());
        Activity choice = choose(3);                    // other payments: Alipay
        // The last choice opens a second dialog. Clicking other_pay_2 in it sends the order, which
        // answers unpaid like the others.
        ShadowDialog.getLatestDialog().findViewById(R.id.other_pay_2).performClick();
        idle(16);
        assertTrue(choice.isFinishing());
        assertEquals(FAILED, message());
        // No failed payment may leave a further activity started behind the game.
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        assertEquals(0, GameController.cash());
    }

    @Test
    public void aPaidAnswerCreditsTheCashPackOnce() {
        // Purchase.paid governs payment 0. A result of exactly 50 shows the pack was credited
        // once, not twice.
        Purchase.paid = true;
        choose(0);
        assertEquals(PAID, message());
        assertEquals(50, GameController.cash());
    }

    @Test
    public void aCarrierCancelRetriesTheOrderThroughAlipayOverTheGame() {
        choose(2);
        message();
        GLAlipay.paid = true;
        // With GLAlipay now paid, a cancel arriving on PaySdkCallbacks must send the order through
        // GLAlipay while the game keeps running, clear alipayRetry and credit 50 cash.
        new PaySdkCallbacks(null, "").payCancel();
        idle(16);
        assertFalse(game.get().isFinishing());
        assertFalse(GameController.alipayRetry);
        assertEquals(PAID, message());
        assertEquals(50, GameController.cash());
    }

    @Test
    public void resultCodesGiveTheirOutcomes() {
        choose(1);
        message();
        // Result code 9 counts as a paid answer and credits the 50 cash.
        new UnipayResultHandler().PayResult("", 9, "");
        assertEquals(PAID, message());
        assertEquals(50, GameController.cash());
        // These three answers come after the order is settled. None may show a popup, start an
        // activity or change the 50 cash.
        new PaySdkCallbacks(null, "").payFailed(-1);
        new AlipayResultCallback(null).Alipay_cancel();
        GameController.payCallback.onBillingFinish(0, null);
        idle(16);
        assertNull(message());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        assertEquals(50, GameController.cash());
    }
}
