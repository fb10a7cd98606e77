package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftGF2H.J2meRunner;
import com.solsatra.android.GAND.GloftGF2H.Start;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The 640x480 game started as Start starts it on an 800x480 screen (frame 802x480, scale 800/802). */
@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameTest {
    private ActivityController<GloftGF2H> game;

    @Before
    public void start() {
        GloftGF2H.controller = null;
        Intent next = shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity();
        game = Robolectric.buildActivity(GloftGF2H.class, next).setup();
        idle(100);
    }

    @After
    public void finish() {
        game.pause().stop().destroy();
    }

    private static void idle(int ms) {
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private View view() { return game.get().getWindow().getDecorView(); }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
        idle(16);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private int pixel(int x, int y) {
        Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void theFarmStartsAndDraws() {
        assertTrue(GameController.camera != null && GameController.guide != null);
        assertEquals(0xFF10B5F2, pixel(300, 100));               // sky
        assertEquals(0xFF5FB040, pixel(300, 450));               // grass
        assertEquals(0xFFD03030, pixel(110, 280));               // house
        assertEquals(0xFF7A4A22, pixel(400, 260));               // plot soil
        assertEquals(0xFF8040C0, pixel(428, 350));               // the guide
        assertEquals(0xFF707070, pixel(688, 420));               // the rock
        assertEquals(0xFF2B2B2B, pixel(12, 10));                 // HUD
    }

    @Test
    public void dragPansTheCameraWithinTheFarm() {
        drag(600, 400, 300, 300);
        assertEquals(300, GameController.camera.x, 2);
        assertEquals(100, GameController.camera.y, 2);
        drag(100, 100, 700, 400);
        drag(100, 100, 700, 400);
        assertEquals(0, GameController.camera.x);
        assertEquals(0, GameController.camera.y);
        for (int i = 0; i < 8; i++) drag(700, 400, 100, 100);
        assertEquals(64 * 24 - GLLib.ri, GameController.camera.x);
        assertEquals(48 * 24 - GLLib.rj, GameController.camera.y);
    }

    @Test
    public void aShortSwipeFlings() {
        drag(500, 300, 400, 300);
        int released = GameController.camera.x;
        idle(300);
        assertTrue(GameController.camera.x > released);
    }

    @Test
    public void aTapOnOpenGroundSendsTheGuideAlongAPath() {
        GameActor guide = GameController.guide;
        tap(560, 430);
        assertEquals(1, guide.state);
        idle(3000);
        assertEquals(0, guide.state);
        assertEquals(561, guide.x, 2);
        assertEquals(430, guide.y, 2);
    }

    @Test
    public void aTapOnABlockedCellLeavesTheGuide() {
        GameActor guide = GameController.guide;
        tap(780, 420);
        idle(500);
        assertNotEquals(1, guide.state);
        assertEquals(430, guide.x);
    }

    @Test
    public void screenWorldAndTileTransforms() {
        GameController.camera.x = 300;
        GameController.camera.y = 100;
        GameController.zoom = 50;
        int[] world = new int[2], screen = new int[2], tile = new int[2];
        GameController.screenToWorld(new int[] {40, 20}, world);
        assertEquals(380, world[0]);
        assertEquals(140, world[1]);
        GameController.worldToScreen(world, screen);
        assertEquals(40, screen[0]);
        assertEquals(20, screen[1]);
        GameController.zoom = 100;
        GameController.worldToTile(new int[] {47, -1}, tile);
        assertEquals(1, tile[0]);
        assertEquals(-1, tile[1]);
        GameController.tileToWorld(tile, world);
        assertEquals(36, world[0]);
        assertEquals(-12, world[1]);
    }

    @Test
    public void walkability() {
        assertTrue(GameController.isWalkable(10, 17));          // grass
        assertFalse(GameController.isWalkable(10, 3));          // sky
        assertFalse(GameController.isWalkable(22, 21));         // water
        assertFalse(GameController.isWalkable(32, 20));         // fence
        assertFalse(GameController.isWalkable(4, 10));          // the house's footprint
        assertFalse(GameController.isWalkable(40, 20));         // an area not owned yet
        assertFalse(GameController.isWalkable(-1, 20));
        assertTrue(GameController.isBlocked(3, 9, 2, 2));
        assertFalse(GameController.isBlocked(8, 16, 4, 4));
    }
}
