package com.solsatra.android.GAND.GloftGF2H.S480x320;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftGF2H.J2meRunner;
import com.solsatra.android.wrapper.ActivityHolder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameTest {
    private View view;

    @Before
    public void startGame() {
        GloftGF2H.controller = null;
        GameEntity.entityLists = null;
        ActivityHolder.screenPath = "480x320/";
        view = Robolectric.buildActivity(GloftGF2H.class).setup().get().getWindow().getDecorView();
        idle(100);
    }

    private static void idle(int ms) {
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle(16);
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void theFarmAndTheHudAreDrawn() {
        Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        assertEquals("plot", 0xFF6D4C41, shot.getPixel(64, 270));
        assertEquals("guide", 0xFFFF6F00, shot.getPixel(172, 205));
        assertEquals("barn", 0xFFC62828, shot.getPixel(80, 150));
        assertEquals("fence", 0xFF8D6E63, shot.getPixel(20, 111));
        assertEquals("coin icon of the HUD", 0xFFFFC107, shot.getPixel(16, 12));
    }

    @Test
    public void draggingPansTheCamera() {
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, 300 - 20 * i, 200 - 10 * i);
        touch(MotionEvent.ACTION_UP, 200, 150);
        assertEquals(340, Game.focusEntity.x);
        assertEquals(380, Game.focusEntity.y);
    }

    @Test
    public void aTapOnOpenGroundSendsTheGuideThereAndABlockedCellDoesNot() {
        tap(240, 80);
        idle(1000);
        assertEquals(400, Game.guide.x);
        assertEquals(545, Game.guide.y);
        tap(240, 250);
        idle(1500);
        assertEquals(480, Game.guide.x);
        assertEquals(580, Game.guide.y);
    }
}
