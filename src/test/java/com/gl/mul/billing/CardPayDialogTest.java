/*
 * Robolectric tests of the card payment dialog, run against a local CardPayServer. Before each
 * test, a plain game activity starts a payment through MulBilling, the started choice activity is
 * built, and the card option is opened. Each test then fills the dialog's spinners and fields,
 * confirms, and waits on the main looper for the server's answer, judging it by the toast, the
 * wait dialog, the results list and whether the choice activity is finishing.
 */
package com.gl.mul.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cardpay.CardPayServer;

import com.solsatra.android.GAND.GloftGF2H.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardPayDialogTest {
    CardPayServer server;
    Activity choice;
    /**
     * Filled by the callback passed to MulBilling.pay; a paid card should add exactly one true.
     */
    List<Boolean> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, read back with getPort to build the order's
        // address.
        server = new CardPayServer(0);
        openCardScreen();
    }

    void openCardScreen() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MulBilling.pay(game, new PayOrder("http://localhost:" + server.getPort() + "/", "cash1", "Cash", "10"), null, results::add);
        choice = Robolectric.buildActivity(MulBilling.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Item 3 of the choice list, then other_pay_1, opens the card dialog; idle runs the looper
        // work these clicks queued.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        dialog().findViewById(R.id.other_pay_1).performClick();
        idle();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    static Dialog dialog() {
        // When another dialog, such as the wait dialog, was shown later, the last shown
        // CardPayDialog is taken instead; get throws if none was shown.
        return ShadowDialog.getLatestDialog() instanceof CardPayDialog ? ShadowDialog.getLatestDialog() : ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof CardPayDialog).reduce((a, b) -> b).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void enterCard(String number, String password) {
        ((Spinner) dialog().findViewById(R.id.SZF_select)).setSelection(1);
        idle();
        ((Spinner) dialog().findViewById(R.id.SZF_price)).setSelection(2);
        idle();
        ((EditText) dialog().findViewById(R.id.cardNum)).setText(number);
        ((EditText) dialog().findViewById(R.id.cardPassword)).setText(password);
        dialog().findViewById(R.id.confirm).performClick();
    }

    void awaitResult() throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, while the wait dialog shows, idling
        // each time so the server's answer is handled on the main looper.
        for (int i = 0; i < 200 && CardPayDialog.waitCheck.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void confirmShowsTheWaitDialogThenTheServersFailure() throws Exception {
        enterCard("1234", "9876");
        assertTrue(CardPayDialog.waitCheck.isShowing());
        assertEquals("1", CardPayDialog.cardType);
        assertEquals("50", CardPayDialog.cardPrice);
        awaitResult();
        assertFalse(CardPayDialog.waitCheck.isShowing());
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        // By default the server answers with a failure, so nothing is credited and the card dialog
        // stays open.
        assertTrue(results.isEmpty());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void theOkAndPaymentButtonsShowThemselvesPressedThenReleased() {
        CardPayDialog card = (CardPayDialog) dialog();
        TextView button = new TextView(card.getContext());
        // Each listener swaps the button's background on press and release; touch reports which
        // drawable resource it was made from.
        assertEquals(R.drawable.chd_dialog_ok_02, touch(new OkButtonTouchListener(card), button, MotionEvent.ACTION_DOWN));
        assertEquals(R.drawable.chd_dialog_ok_01, touch(new OkButtonTouchListener(card), button, MotionEvent.ACTION_UP));
        assertEquals(R.drawable.chd_botton_other_002, touch(new ButtonTouchListener(card), button, MotionEvent.ACTION_DOWN));
        assertEquals(R.drawable.chd_botton_other_001, touch(new ButtonTouchListener(card), button, MotionEvent.ACTION_UP));
    }

    static int touch(View.OnTouchListener listener, TextView button, int action) {
        // Times, coordinates and meta state are all 0; the tests vary only the action.
        listener.onTouch(button, MotionEvent.obtain(0, 0, action, 0, 0, 0));
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void anEmptyNumberShowsTheCodesMessageAndSendsNothing() {
        enterCard("", "9876");
        assertFalse(CardPayDialog.waitCheck.isShowing());
        assertEquals("Enter the card number and the password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRememberedCardIsFilledInNextTime() throws Exception {
        ((CheckBox) dialog().findViewById(R.id.rememberNum)).setChecked(true);
        enterCard("1234", "9876");
        awaitResult();
        // Cancel finishes the choice activity, so openCardScreen below starts a fresh payment
        // whose dialog should show the remembered card.
        dialog().findViewById(R.id.SZF_cancel).performClick();
        assertTrue(choice.isFinishing());

        openCardScreen();
        assertEquals("1234", ((EditText) dialog().findViewById(R.id.cardNum)).getText().toString());
        assertEquals("9876", ((EditText) dialog().findViewById(R.id.cardPassword)).getText().toString());
        assertEquals(1, ((Spinner) dialog().findViewById(R.id.SZF_select)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) dialog().findViewById(R.id.SZF_price)).getSelectedItemPosition());
        assertTrue(((CheckBox) dialog().findViewById(R.id.rememberNum)).isChecked());
    }

    @Test
    public void aPaidCardClosesThePaymentAndCreditsOnce() throws Exception {
        // The server then answers that the card is paid, which should credit true once and close
        // both the dialog and the choice activity.
        server.paid = true;
        enterCard("1234", "9876");
        awaitResult();
        assertEquals("Payment done", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(true), results);
        assertFalse(dialog().isShowing());
        assertTrue(choice.isFinishing());
    }
}
