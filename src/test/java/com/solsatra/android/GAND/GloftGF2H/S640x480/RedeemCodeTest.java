/*
 * Robolectric tests of redeem codes inside the running game, against a local RedeemServer that
 * knows one code, GIFT100, worth 100 cash. The server's port is read back after it starts and
 * passed on through the redeem.url system property. One test goes through the cash-box dialog and
 * waits for the reply to arrive. The other feeds a reply straight to FederationHandler.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.solsatra.android.wrapper.FederationHandler;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import redeem.RedeemServer;

/** Redeem codes in the 640x480 game as Start starts it on an 800x480 screen. */
public class RedeemCodeTest extends GameRun {
    private RedeemServer server;

    @Before
    public void startServer() throws Exception {
        server = new RedeemServer(0, Map.of("GIFT100", "100"));
        System.setProperty("redeem.url", "http://localhost:" + server.port() + "/redeem");
    }

    @After
    public void stopServer() {
        // The server is stopped after every test, so each test starts its own.
        server.stop();
    }

    @Test
    public void aKnownCodeEnteredFromTheCashBoxCreditsItsCashOnce() throws Exception {
        int cash = GameController.cash();
        // The tap on the HUD cash box at (220, 20) opens the redeem dialog, and button1 is its
        // positive button.
        tap(220, 20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("GIFT100");
        dialog.findViewById(android.R.id.button1).performClick();
        // The reply comes back off the game loop, so the test sleeps 10 ms and runs a 16 ms frame,
        // up to 500 times, until cash changes.
        for (int i = 0; i < 500 && GameController.cash() == cash; i++) {
            Thread.sleep(10);
            idle(16);
        }
        // Half a second more gives a duplicate credit time to show, so the total must be exactly
        // 100 more.
        idle(500);
        assertEquals(cash + 100, GameController.cash());
    }

    @Test
    public void aGoodReplyForThe480VariantLeavesThisOneAlone() {
        int cash = GameController.cash();
        // With FederationHandler.resolution set to 1, a successful 100-cash reply must not credit
        // this game.
        FederationHandler.resolution = 1;
        FederationHandler.handleResponse("100", "requestId_irisRedeemCoupon", 200, "OK");
        assertEquals(cash, GameController.cash());
    }
}
