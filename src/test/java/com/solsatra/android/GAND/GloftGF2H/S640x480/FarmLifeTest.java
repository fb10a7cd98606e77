package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftGF2H.J2meRunner;
import com.solsatra.android.GAND.GloftGF2H.Start;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Buildings, events, day and night, sound, visiting and keeping progress, each game started at 19:59:50 (the clock's time zone set for it). */
@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FarmLifeTest {
    private ActivityController<GloftGF2H> game;

    @Before
    public void start() {
        long offset = Math.floorMod((19 * 3600 + 59 * 60 + 50) * 1000L - System.currentTimeMillis(), 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000 ? offset - 86400000 : offset), "farm"));
        SoundOptions.enabled = true;
        launch();
    }

    private void launch() {
        GloftGF2H.controller = null;
        Intent next = shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity();
        game = Robolectric.buildActivity(GloftGF2H.class, next).setup();
        idle(100);
    }

    @After
    public void finish() {
        TimeZone.setDefault(null);
        if (game != null) game.pause().stop().destroy();
    }

    private static void idle(int ms) {
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void tap(float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            game.get().getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            idle(16);
        }
    }

    private int pixel(int x, int y) {
        Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        game.get().getWindow().getDecorView().draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private static GameActor building(int subtype) {
        GameActor[] found = new GameActor[1];
        GameActor.findActors(1, 50, subtype, found, 1);
        return found[0];
    }

    private static int count(int type) {
        return GameActor.findActorsOfType(1, type, new GameActor[50], 50);
    }

    /** Runs frames until the startup delay (real time) has passed and the first event is due. */
    private static void untilEventTime() throws InterruptedException {
        while (!GameController.startupDone) Thread.sleep(50);
        idle((int) Math.max(0, GameController.nextEventTime - GameController.now()) + 32);
    }

    @Test
    public void aReadyDailyRewardShowsItsNoticeAndATapCreditsItOnce() {
        GameActor daily = building(11);
        assertTrue(daily.notified && daily.hasFlags(16));
        assertEquals(0xFFFFE000, pixel(370 - 63, 440 - 117));   // the notice
        int coins = GameController.coins;
        tap(370, 440);
        idle(2000);
        assertEquals(coins + 50, GameController.coins);
        assertFalse(daily.notified);
        assertNotEquals(0xFFFFE000, pixel(370 - 63, 440 - 117));
        tap(370, 440);
        idle(2000);
        assertEquals(coins + 50, GameController.coins);
    }

    @Test
    public void theMerchantComesOnItsTimeWithItsMusicAndGoesWhenItEnds() throws Exception {
        untilEventTime();
        assertEquals(2, GameController.eventMode);
        assertTrue(count(24) > 0);
        assertTrue(AnimatedLayer.isPlaying(GameController.CH_MUSIC));   // the stand-in's player started
        assertTrue(GameController.isMarketActive());
        idle(5500);
        assertEquals(2, GameController.eventMode);
        idle(600);
        assertEquals(0, GameController.eventMode);
        assertFalse(AnimatedLayer.isPlaying(GameController.CH_MUSIC));
        assertEquals(0, count(24));
        assertEquals(GameController.now() + 600000, GameController.nextEventTime, 1000);
    }

    @Test
    public void theSkyTurnsToNightWithTheClock() {
        assertFalse(GameController.isNight());
        assertEquals(0xFF10B5F2, pixel(300, 100));
        idle(10100);
        assertTrue(GameController.isNight());
        assertEquals(0xFF16BBF4, pixel(300, 100));
    }

    @Test
    public void visitingTheNeighbourAndComingBack() {
        GameController.coins = 70;
        tap(60, 455);
        assertEquals(1, GameController.visitMode);
        assertEquals("Anna", GameController.neighbour.getName());
        assertEquals(2, count(49));
        assertEquals(0, count(52));
        assertEquals(0xFFD03030, pixel(650, 280));   // Anna's house
        tap(60, 455);
        assertEquals(0, GameController.visitMode);
        assertEquals(3, count(49));
        assertEquals(1, count(52));
        assertEquals(0xFFD03030, pixel(110, 280));   // the player's house
        assertEquals(70, GameController.coins);
    }

    @Test
    public void aPlantedPlotCoinsAndLevelAreAsTheyWereAfterAQuit() {
        GameActor[] plots = new GameActor[3];
        GameActor.findActorsOfType(1, 49, plots, 3);
        GameActor plot = plots[1];
        GameController.seedCoinCost = 5;
        GameController.seedDuration = 120;
        GameController.seedSprite = 20;
        GameController.seedItemId = 3001;
        GameController.coins = 40;
        GameController.level = 3;
        plot.applySeedSelection(0);
        plot.plantSeed();
        long planted = plot.plantTime;
        game.pause().stop().destroy();
        GameController.coins = 0;
        GameController.level = 1;
        launch();
        GameActor.findActorsOfType(1, 49, plots, 3);
        assertEquals(3, plots[1].state);
        assertEquals(planted, plots[1].plantTime);
        assertEquals(120, plots[1].growDuration);
        assertEquals(3001, plots[1].itemId);
        assertEquals(1, plots[0].state);
        assertEquals(35, GameController.coins);
        assertEquals(3, GameController.level);
    }
}
