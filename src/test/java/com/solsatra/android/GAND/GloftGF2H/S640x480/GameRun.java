/*
 * Base class for the 640x480 game tests. start launches Start, takes the activity it asks for and
 * builds GloftGF2H from that intent, then pins the game's clock through the default time zone.
 * finish tears the activity down and drops the pinned zone. The helpers advance the main looper in
 * 16 ms frames and send touches, drags and taps in view coordinates. pixel renders the whole view
 * to read one colour.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.robolectric.Shadows.shadowOf;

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
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The 640x480 game started as Start starts it on an 800x480 screen (frame 802x480, scale 800/802), its clock
 * reading clockAtStart (midday unless a test says otherwise) from before the first frame, whatever the host's hour.
 */
@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameRun {
    ActivityController<GloftGF2H> game;
    /**
     * Noon in ms, 43,200,000.
     */
    int clockAtStart = 12 * 3600 * 1000;

    @Before
    public void start() {
        // A first guess 100 ms ahead puts the zone in place before the first frame reads the hour.
        setClock(System.currentTimeMillis() + 100);
        GloftGF2H.controller = null;
        Intent next = shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity();
        game = Robolectric.buildActivity(GloftGF2H.class, next).setup();
        idle(100);
        setClock(GameController.now());   // to the millisecond, now that the game's clock runs
        idle(16);
    }

    /** A time zone in which the time now reads clockAtStart. */
    void setClock(long now) {
        // Takes the gap modulo one day, then moves it into ±12 h. For example, a clock of 12:00
        // when UTC reads 18:00 gives 18 h, used as -6 h.
        long offset = Math.floorMod(clockAtStart - now, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000 ? offset - 86400000 : offset), "farm"));
    }

    @After
    public void finish() {
        game.pause().stop().destroy();
        // null restores the platform's default zone.
        TimeZone.setDefault(null);
    }

    static void idle(int ms) {
        // Each loop is one 16 ms frame, so ms is rounded up to a multiple of 16.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    View view() { return game.get().getWindow().getDecorView(); }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
        idle(16);
    }

    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Ten moves, each a tenth further along, and then the lift at the end point.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    int pixel(int x, int y) {
        // A fresh 800 by 480 bitmap, the screen's size, on each call.
        Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        return b.getPixel(x, y);
    }

}
