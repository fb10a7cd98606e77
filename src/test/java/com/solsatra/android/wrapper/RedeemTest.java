/*
 * Robolectric tests of the wrapper's redeem dialog and init handling, run on a plain Activity with
 * a local RedeemServer that accepts only GIFT100. Each dialog test opens the dialog through
 * FederationHandler, types a code and confirms. It then polls the main looper until an alert
 * appears and compares that alert's message. The messages differ by cause: an unknown code, a
 * failed request or no network. The last test drives handleInitResult directly with status codes.
 */
package com.solsatra.android.wrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import engine.core.config.GameSettings;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import redeem.RedeemServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    private RedeemServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new RedeemServer(0, Map.of("GIFT100", "100"));
        System.setProperty("redeem.url", "http://localhost:" + server.port() + "/redeem");
        // ActivityHolder receives the activity before any test calls showBillingDialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHolder.setActivity(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the redeem dialog as the game does, enters the code and confirms. */
    private void redeem(String code) {
        // The looper is run first so that any posted work that shows the dialog is done before the
        // dialog is looked up.
        FederationHandler.showBillingDialog();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(code);
        dialog.findViewById(android.R.id.button1).performClick();
        // The dialog must close as soon as the code is confirmed, before any reply exists.
        assertFalse(dialog.isShowing());
    }

    /** Runs the main looper until the reply's effect shows, for at most five seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeping lets the reply thread run, and idling the looper delivers what it posted. If
        // the condition never holds, the caller's assertion fails afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String alert() throws InterruptedException {
        // If no alert showed within the wait, getLatestAlertDialog is null and the shadow call
        // fails the test.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void anUnknownCodeShowsTheCodeError() throws Exception {
        redeem("NOPE");
        // An unknown code gets the code-error text. An empty code and an unreachable server share
        // the generic failure text.
        assertEquals("兑换码错误，请重新输入！", alert());
    }

    @Test
    public void anEmptyCodeShowsTheFailure() throws Exception {
        redeem("");
        assertEquals("兑换失败，请重试！", alert());
    }

    @Test
    public void noServerShowsTheFailure() throws Exception {
        // Stopping the server first makes the request fail even though the code is valid.
        server.stop();
        redeem("GIFT100");
        assertEquals("兑换失败，请重试！", alert());
    }

    @Test
    public void noNetworkShowsTheWifiAlert() throws Exception {
        // With no active network the wifi alert shows, even though the server is up and the code
        // is valid.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        redeem("GIFT100");
        assertEquals("请检查wifi网络是否连接好！", alert());
    }

    @Test
    public void initFailureMarksTheLauncherNotReadyAndSuccessInitializes() {
        // ready is static, so it is set true first to show that handleInitResult(500) clears it.
        GameSettings.ready = true;
        FederationHandler.handleInitResult(500);
        assertFalse(GameSettings.ready);
        assertFalse(FederationHandler.federationInitialized);
        // Status 200 sets federationInitialized, which 500 had left false.
        FederationHandler.handleInitResult(200);
        assertTrue(FederationHandler.federationInitialized);
    }
}
