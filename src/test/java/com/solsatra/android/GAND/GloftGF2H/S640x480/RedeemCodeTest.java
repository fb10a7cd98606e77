package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solsatra.android.GAND.GloftGF2H.J2meRunner;
import com.solsatra.android.GAND.GloftGF2H.Start;
import com.solsatra.android.wrapper.FederationHandler;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import redeem.RedeemServer;

/** Redeem codes in the 640x480 game as Start starts it on an 800x480 screen. */
@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RedeemCodeTest {
    private RedeemServer server;
    private ActivityController<GloftGF2H> game;

    @Before
    public void start() throws Exception {
        server = new RedeemServer(0, Map.of("GIFT100", "100"));
        System.setProperty("redeem.url", "http://localhost:" + server.port() + "/redeem");
        GloftGF2H.controller = null;
        Intent next = shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity();
        game = Robolectric.buildActivity(GloftGF2H.class, next).setup();
        idle(100);
    }

    @After
    public void finish() {
        game.pause().stop().destroy();
        server.stop();
    }

    private static void idle(int ms) {
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        game.get().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        idle(16);
    }

    @Test
    public void aKnownCodeEnteredFromTheCashBoxCreditsItsCashOnce() throws Exception {
        int cash = GameController.cash();
        touch(MotionEvent.ACTION_DOWN, 220, 20);
        touch(MotionEvent.ACTION_UP, 220, 20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("GIFT100");
        dialog.findViewById(android.R.id.button1).performClick();
        for (int i = 0; i < 500 && GameController.cash() == cash; i++) {
            Thread.sleep(10);
            idle(16);
        }
        idle(500);
        assertEquals(cash + 100, GameController.cash());
    }

    @Test
    public void aGoodReplyForThe480VariantLeavesThisOneAlone() {
        int cash = GameController.cash();
        FederationHandler.resolution = 1;
        FederationHandler.handleResponse("100", "requestId_irisRedeemCoupon", 200, "OK");
        assertEquals(cash, GameController.cash());
    }
}
