/*
 * Robolectric tests of GameConfig's store dialogs over a PurchaseService holding a numbered
 * catalogue. The item list pages in 15 more rows when scrolled to its end, up to
 * GameConfig.MAX_ITEMS. The payment dialog has an option list, a price summary, and purchase and
 * cancel buttons. A purchase goes through a confirmation dialog, after which the service's paid
 * flag decides whether an error or an information dialog shows. Most steps post work to the main
 * looper, so tests idle it between clicks, and while a purchase answer waits GameConfig blocks
 * further clicks.
 */
package com.welrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import store.PurchaseService;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private PurchaseService service;

    private GameConfig store(int items) {
        ArrayList<String> catalogue = new ArrayList<String>();
        for (int i = 1; i <= items; i++) catalogue.add("Item " + i);
        // The service is kept so that a test can switch it to paid with setPaid; otherwise it
        // answers unpaid.
        service = new PurchaseService(catalogue);
        return new GameConfig(activity, service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last row triggers the next page, and the idle lets that load finish.
        list.setSelection(list.getCount() - 1);
        idle();
    }

    /** The payment dialog's views in the order the owner lays them out: label, list, summary, purchase, cancel. */
    private static ViewGroup paymentViews(GameConfig config) {
        // The owner's layout is the first child inside android.R.id.custom. Tests reach its views
        // by index, so reordering the layout breaks them.
        return (ViewGroup) ((ViewGroup) config.paymentDialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static GameConfig payment(GameConfig config, PaymentOption... options) {
        ArrayList<PaymentOption> list = new ArrayList<PaymentOption>();
        for (PaymentOption option : options) list.add(option);
        // Every payment dialog here sells Gold coins at 0.99 USD; an option's price changes only
        // the last part of the summary.
        config.showPayment("Gold coins", "0.99", "USD", list);
        idle();
        return config;
    }

    /**
     * The last argument marks an option available, and only available options may open a
     * confirmation.
     */
    private static final PaymentOption CARD = new PaymentOption("Credit card", "0.99", "USD", "card", true);
    private static final PaymentOption PHONE = new PaymentOption("Phone bill", "1.19", "USD", "phone", true);

    @Test
    public void itemListShowsTheFirstPageAndLoadsTheNext15AtTheEnd() {
        GameConfig config = store(50);
        config.showItems();
        idle();
        ListView list = config.listView;
        // With 50 items, 15 show at first. One scroll to the end adds the next 15, so Item 16 sits
        // at position 15, and the footer is gone once the page arrives.
        assertEquals(15, list.getCount());
        assertEquals("Item 1", list.getItemAtPosition(0).toString());
        scrollToEnd(list);
        assertEquals(30, list.getCount());
        assertEquals("Item 16", list.getItemAtPosition(15).toString());
        assertFalse(config.loadingMore);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void paymentShowsTheFirstOptionPicksAnotherAndAnUnpaidPurchaseShowsTheError() {
        GameConfig config = payment(store(0), CARD, PHONE);
        ListView list = (ListView) paymentViews(config).getChildAt(1);
        TextView summary = (TextView) paymentViews(config).getChildAt(2);
        assertSame(CARD, config.selectedOption);
        assertEquals(0, list.getCheckedItemPosition());
        // The summary reads product (product price): option price, so picking PHONE changes only
        // its last part, to 1.19 USD.
        assertEquals("Gold coins (0.99 USD): 0.99 USD", summary.getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertSame(PHONE, config.selectedOption);
        assertEquals("Gold coins (0.99 USD): 1.19 USD", summary.getText().toString());

        ((Button) paymentViews(config).getChildAt(3)).performClick();
        assertTrue(config.confirmDialog.isShowing());
        ((AlertDialog) config.confirmDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The service is unpaid by default, so confirming shows the Error dialog while the payment
        // dialog stays open for another try.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(result).getTitle().toString());
        assertEquals("Purchase failed. Try later.", shadowOf(result).getMessage().toString());
        assertTrue(config.paymentDialog.isShowing());
    }

    @Test
    public void cancelClosesTheDialogsAndForgetsTheirSelection() {
        GameConfig config = store(50);
        config.showItems();
        idle();
        // Index 1 in dialogs is the item list, and selectedIds holds the picked item under that
        // same index.
        Dialog items = config.dialogs.get(1);
        config.listView.performItemClick(null, 2, 2);
        assertEquals("Item 3", config.selectedIds.get(1));
        // Cancelling the dialog itself, without any button, must still clear the selection.
        items.cancel();
        idle();
        assertFalse(items.isShowing());
        assertTrue(config.selectedIds.isEmpty());

        payment(config, CARD, PHONE);
        Dialog dialog = config.paymentDialog;
        ((Button) paymentViews(config).getChildAt(4)).performClick();
        idle();
        // Child 4, the cancel button, must also drop the dialog reference and the selected option,
        // not just hide the dialog.
        assertFalse(dialog.isShowing());
        assertNull(config.paymentDialog);
        assertNull(config.selectedOption);
    }

    @Test
    public void tapsWhileAPurchaseWaitsDoNothing() {
        GameConfig config = payment(store(50), CARD, PHONE);
        Button purchase = (Button) paymentViews(config).getChildAt(3);
        purchase.performClick();
        Dialog confirm = config.confirmDialog;
        idle();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the posted click and leaves the purchase answer queued. That is the
        // window in which clicks stay blocked.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's click; the answer waits
        assertTrue(GameConfig.isClickBlocked());
        // A click while blocked must not replace confirmDialog.
        purchase.performClick();
        assertSame(confirm, config.confirmDialog);
        idle();
        assertFalse(GameConfig.isClickBlocked());
        purchase.performClick();
        // Once the answer is handled, a click opens a fresh confirmation.
        assertTrue(config.confirmDialog != confirm && config.confirmDialog.isShowing());
    }

    @Test
    public void aPaidPurchaseShowsTheProductAndClosesThePayment() {
        GameConfig config = payment(store(0), CARD);
        Dialog dialog = config.paymentDialog;
        // A paid answer closes the payment dialog and shows the product name as the information
        // message.
        service.setPaid(true);
        ((Button) paymentViews(config).getChildAt(3)).performClick();
        ((AlertDialog) config.confirmDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Information", shadowOf(result).getTitle().toString());
        assertEquals("Gold coins", shadowOf(result).getMessage().toString());
        assertFalse(dialog.isShowing());
        assertNull(config.selectedOption);
    }

    @Test
    public void unavailableOrNullOptionsOpenNoConfirmation() {
        PaymentOption prepaid = new PaymentOption("Prepaid card", "0.99", "USD", "prepaid", false);
        GameConfig config = payment(store(0), CARD, prepaid, null);
        ListView list = (ListView) paymentViews(config).getChildAt(1);
        TextView summary = (TextView) paymentViews(config).getChildAt(2);
        Button purchase = (Button) paymentViews(config).getChildAt(3);
        // Row 1 is the unavailable prepaid option: the purchase button is disabled and a click
        // opens no confirmation.
        list.performItemClick(list.getChildAt(1), 1, 1);
        purchase.performClick();
        assertFalse(purchase.isEnabled());
        assertNull(config.confirmDialog);

        // Row 2 holds null, so the selection becomes null, the summary shows 0.99 USD and a
        // purchase click opens nothing.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(config.selectedOption);
        assertEquals("Gold coins (0.99 USD): 0.99 USD", summary.getText().toString());
        purchase.performClick();
        assertNull(config.confirmDialog);
    }

    @Test
    public void pagingStopsAtTheThresholdOrWhenTheServiceHasNoMore() {
        GameConfig config = store(100);
        config.showItems();
        idle();
        // Six scrolls at 15 rows a page would pass 100 rows, but the count must stop at MAX_ITEMS
        // with no footer left.
        for (int i = 0; i < 6; i++) scrollToEnd(config.listView);
        assertEquals(GameConfig.MAX_ITEMS, config.listView.getCount());
        assertEquals(0, config.listView.getFooterViewsCount());

        config = store(20);
        config.showItems();
        idle();
        // Twenty items give 15 rows, then the remaining 5. The second scroll finds nothing more
        // and must leave no loading state or footer behind.
        scrollToEnd(config.listView);
        scrollToEnd(config.listView);
        assertEquals(20, config.listView.getCount());
        assertFalse(config.loadingMore);
        assertEquals(0, config.listView.getFooterViewsCount());
    }
}
