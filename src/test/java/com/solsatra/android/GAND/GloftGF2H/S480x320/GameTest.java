/*
 * Plays the farm game on a 480x320 landscape screen through touch events on the activity's decor
 * view, and checks the game's static state and drawn pixels. Before each test the time zone is set
 * so local time is midday, the game's statics are cleared as for a new process, and the activity
 * is built and run for 100 ms. Taps at fixed screen points hit things placed by the starting
 * camera; tapOn works out where an entity stands now. Waits advance the paused main looper, and
 * ShadowSystemClock.advanceBy moves the system clock ahead.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftGF2H.J2meRunner;
import com.solsatra.android.wrapper.ActivityHolder;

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
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(J2meRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameTest {
    private ActivityController<GloftGF2H> game;
    private View view;

    /** Starts the game as a new process would (no game in memory), its clock reading midday whatever the host's hour. */
    @Before
    public void startGame() {
        // Offset that brings local time to 12:00. At 09:00 UTC it is 3 h; at 15:00 UTC it is 21 h,
        // which is over half a day and becomes −3 h, so it stays within half a day either way.
        long offset = Math.floorMod(12 * 3600000L - System.currentTimeMillis(), 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000 ? offset - 86400000 : offset), "farm"));
        // The statics are reset before the activity is built, so setup finds no game in memory and
        // uses the 480x320/ screen path.
        GloftGF2H.controller = null;
        GameEntity.entityLists = null;
        ActivityHolder.screenPath = "480x320/";
        game = Robolectric.buildActivity(GloftGF2H.class).setup();
        view = game.get().getWindow().getDecorView();
        idle(100);
    }

    @After
    public void resetClock() {
        // null restores the JVM's own default zone for later test classes.
        TimeZone.setDefault(null);
    }

    private static void idle(int ms) {
        // Runs whole 16 ms frames, so time rounds up: 50 ms runs four frames, 64 ms.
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

    /** Taps an entity where it stands now; an animal that has wandered out of the view is first dragged to its middle. */
    private void tapOn(GameEntity e) {
        // An entity is drawn at its world position minus focusEntity's, so dx and dy are its
        // offset from the view's centre at 240, 160.
        int dx = e.x - Game.focusEntity.x - 240, dy = e.y - Game.focusEntity.y - 160;
        // Within 8 pixels of an edge or beyond it, the camera is first dragged by the whole
        // offset, starting half of it to one side of the centre and ending half to the other. For
        // dx 300 the finger goes from 390 to 90, bringing the entity to the middle.
        if (Math.abs(dx) > 232 || Math.abs(dy) > 152) {
            for (int i = 0; i <= 10; i++)
                touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 240 + dx / 2 - dx * i / 10, 160 + dy / 2 - dy * i / 10);
            touch(MotionEvent.ACTION_UP, 240 - dx / 2, 160 - dy / 2);
            idle(1000);
        }
        // The screen position is recomputed after any drag, since focusEntity has moved.
        tap(e.x - Game.focusEntity.x, e.y - Game.focusEntity.y);
    }

    private static GameEntity find(int kind, int id) {
        GameEntity[] found = new GameEntity[10];
        // At most ten matches are gathered; the first one, or null, is returned.
        GameEntity.collectByKindAndId(1, kind, id, found, 10);
        return found[0];
    }

    private Bitmap shot() {
        // At mdpi the 480x320 dp screen is 480x320 pixels, so the bitmap matches the decor view.
        Bitmap shot = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        return shot;
    }

    @Test
    public void theFarmAndTheHudAreDrawn() {
        Bitmap shot = shot();
        // Sample points are fixed to the starting camera and layout.
        assertEquals("plot", 0xFF6D4C41, shot.getPixel(64, 270));
        assertEquals("guide", 0xFFFF6F00, shot.getPixel(172, 205));
        assertEquals("barn", 0xFFC62828, shot.getPixel(80, 150));
        assertEquals("fence", 0xFF8D6E63, shot.getPixel(20, 111));
        assertEquals("coin icon of the HUD", 0xFFFFC107, shot.getPixel(16, 12));
    }

    @Test
    public void theFarmShowsWhenTheGameIsStartedAgainAfterItClosed() {
        game.pause().stop().destroy();
        // GloftGF2H.controller is not cleared here, so the new activity meets the game left in
        // memory and must still show the farm.
        game = Robolectric.buildActivity(GloftGF2H.class).setup();
        view = game.get().getWindow().getDecorView();
        idle(100);
        assertEquals("plot", 0xFF6D4C41, shot().getPixel(64, 270));
    }

    @Test
    public void draggingPansTheCamera() {
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        // Five moves of 20 left and 10 up, 100 by 50 in all; the focus is expected at 340, 380.
        for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, 300 - 20 * i, 200 - 10 * i);
        touch(MotionEvent.ACTION_UP, 200, 150);
        assertEquals(340, Game.focusEntity.x);
        assertEquals(380, Game.focusEntity.y);
    }

    @Test
    public void aTapOnOpenGroundSendsTheGuideThereAndABlockedCellDoesNot() {
        tap(240, 80);
        // The waits give the guide time to walk before its position is read; the second tap is on
        // a blocked cell.
        idle(1000);
        assertEquals(400, Game.guide.x);
        assertEquals(545, Game.guide.y);
        tap(240, 250);
        idle(1500);
        assertEquals(480, Game.guide.x);
        assertEquals(580, Game.guide.y);
    }

    @Test
    public void aSeedFromThePlotsMenuIsPlantedForItsPriceAndTooFewCoinsShowAMessage() {
        tap(64, 270);
        assertEquals(Game.SEED_MENU, Game.screenId);
        tap(240, 80);
        assertEquals(490, Game.coins);
        assertEquals(-1, Game.screenId);
        // With 30 coins the option at 240, 130 of the second plot's menu asks for 10 more, so it
        // costs 40; no coins are taken and a message screen opens.
        Game.coins = 30;
        tap(128, 270);
        tap(240, 130);
        assertEquals(30, Game.coins);
        assertEquals(Game.MESSAGE, Game.screenId);
        assertEquals("You need 10 more coins.", Game.msgText);
    }

    @Test
    public void aCropFinishedForGemsIsHarvestedIntoCoinsExperienceAndStorageUnlessStorageIsFull() {
        tap(64, 270);
        tap(240, 80);
        tap(64, 270);
        // The option at 240, 285 finishes the growing crop for gems, leaving 9.
        tap(240, 285);
        assertEquals(9, Game.gems);
        tap(64, 270);
        idle(3000);
        // The harvest raises the 490 left after planting to 505, adds 5 experience and puts one of
        // item 1 into storage.
        assertEquals(505, Game.coins);
        assertEquals(5, Game.xp);
        assertEquals(1, Game.countHeld(1));
        tap(64, 270);
        tap(240, 80);
        tap(64, 270);
        tap(240, 285);
        // With one slot, already filled by the harvested item, the next harvest is refused with a
        // message.
        Game.slots = 1;
        tap(64, 270);
        assertEquals(Game.MESSAGE, Game.screenId);
        assertEquals("Your storage is full.", Game.msgText);
    }

    @Test
    public void anAnimalGivesItsProductIsFedAndAYoungAnimalGrowsUp() {
        GameEntity cow = find(54, 0), chick = find(54, 1);
        tapOn(chick);
        tap(240, 285);
        assertEquals(2, chick.entityId);
        assertFalse(chick.hasFlag(32));
        assertEquals(1, Game.getPlayerLevel());
        Game.items[1] = 1;
        tapOn(chick);   // fed, the grown chick shows no need that would take a tap near it
        tapOn(cow);
        tap(240, 285);
        idle(50);
        assertTrue(cow.hasFlag(16));
        tapOn(cow);
        idle(3000);
        assertEquals(1, Game.countHeld(3));
        assertTrue(cow.hasFlag(4));
        // Item 1 is set to one just before feeding, so the 0 at the check shows that the feed used
        // it.
        Game.items[1] = 1;
        tapOn(cow);
        assertEquals(0, Game.countHeld(1));
        assertFalse(cow.hasFlag(4));
    }

    @Test
    public void aWorkshopsCraftIsCollectedAndStartsAgain() {
        GameEntity shop = find(52, 0);
        assertEquals(2, shop.state);
        tapOn(shop);
        tap(240, 285);
        assertEquals(3, shop.state);
        tapOn(shop);
        // The wait lets the craft finish; collecting it brings coins to 520 and three of item 6,
        // and the workshop is back in state 2 for another craft.
        idle(3000);
        assertEquals(520, Game.coins);
        assertEquals(3, Game.countHeld(6));
        assertEquals(2, shop.state);
    }

    @Test
    public void anObstacleIsClearedAndALockedZoneIsBought() {
        GameEntity rock = find(48, 0);
        tapOn(rock);
        idle(3000);
        assertNull(find(48, 0));
        assertEquals(520, Game.coins);
        // x and y are world pixels; divided by Game.TILE they give the rock's cell, which must now
        // be walkable.
        assertTrue(Game.isWalkable(rock.x / Game.TILE, rock.y / Game.TILE));
        touch(MotionEvent.ACTION_DOWN, 400, 200);
        // A 400-pixel drag to the left moves the view before the tap at 440, 200 opens screen 13.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, 400 - 100 * i, 200);
        touch(MotionEvent.ACTION_UP, 0, 200);
        tap(440, 200);
        assertEquals(13, Game.screenId);
        tap(240, 140);
        // Buying zone 5 takes the 520 coins left after the rock down to 320.
        assertEquals(320, Game.coins);
        assertTrue(Game.isZoneUnlocked(5));
    }

    @Test
    public void progressIsKeptWhenTheGameIsQuitAndStartedAgain() {
        tap(64, 270);
        tap(240, 80);
        tapOn(find(48, 0));
        idle(3000);
        game.pause().stop().destroy();
        // startGame clears the statics first, so the coins, the cleared rock and the growing plot
        // can only come from the game's saved state: 490 after planting plus 20 for the rock gives
        // 510.
        startGame();
        assertEquals(510, Game.coins);
        assertNull(find(48, 0));
        assertEquals(1, growingPlots());
    }

    private static int growingPlots() {
        // Expects at least three plots of kind 49 and counts those in state 3.
        GameEntity[] plots = new GameEntity[3];
        GameEntity.collectByKind(1, 49, plots, 3);
        int growing = 0;
        for (GameEntity plot : plots) growing += plot.state == 3 ? 1 : 0;
        return growing;
    }

    @Test
    public void aVisitShowsTheNeighboursFarmAndHomeBringsTheOwnFarmBack() {
        tap(64, 270);
        tap(240, 80);
        // The button at 440, 12 switches to mode 1 for a visit, where the own workshop is absent,
        // and back to mode 0.
        tap(440, 12);
        assertEquals(1, Game.mode);
        assertNull(find(52, 0));
        tap(440, 12);
        assertEquals(0, Game.mode);
        assertNotNull(find(52, 0));
        assertEquals(1, growingPlots());
    }

    @Test
    public void theEventHallsEventStartsAndEndsAndTheMailboxGivesItsDailyReward() {
        GameEntity mailbox = find(50, 12);
        // Kind 50 id 18 is tapped to start the event; the mailbox then carries flag 16 until its
        // reward, which brings coins to 550, is collected.
        tapOn(find(50, 18));
        assertEquals(1, Game.phase);
        assertTrue(mailbox.hasFlag(16));
        tapOn(mailbox);
        idle(3000);
        assertEquals(0, Game.phase);
        assertEquals("The helper has finished.", Game.msgText);
        assertEquals(550, Game.coins);
        assertFalse(mailbox.hasFlag(16));
    }

    @Test
    public void aSoldCropLeavesItsPlotEmptyForItsValue() {
        tap(64, 270);
        tap(240, 80);
        // The button at 357, 12 turns selling on; the next tap on the planted plot sells its crop
        // and turns selling off.
        tap(357, 12);
        assertTrue(Game.selling);
        tap(64, 270);
        idle(3000);
        assertEquals(0, growingPlots());
        assertEquals(5, Game.xp);
        assertFalse(Game.selling);
    }

    @Test
    public void theFarmDarkensAtNight() {
        assertEquals(0xFF6D4C41, shot().getPixel(64, 270));
        // From the midday set in startGame, 11 hours on is 23:00 local, so the plot's sample pixel
        // must change.
        ShadowSystemClock.advanceBy(Duration.ofHours(11));
        idle(16);
        assertNotEquals(0xFF6D4C41, shot().getPixel(64, 270));
    }

    @Test
    public void theHallsSecondEventBringsTheMerchantWithItsMusicUntilItEndsAndAPauseStopsIt() {
        tapOn(find(50, 18));
        idle(3000);
        tap(240, 140);
        tapOn(find(50, 18));
        assertEquals(2, Game.phase);
        assertTrue(SpriteInstance.isSoundPlaying(Game.CH_MUSIC));
        assertNotNull(anyOf(24));
        game.pause();
        // Pausing the activity must stop the music channel.
        assertFalse(SpriteInstance.isSoundPlaying(Game.CH_MUSIC));
        game.resume();
        // 6.5 s after resuming, the event has ended: phase is back to 0, no entity of kind 24 is
        // left and no screen is open.
        idle(6500);
        assertEquals(0, Game.phase);
        assertNull(anyOf(24));
        assertEquals(-1, Game.screenId);
    }

    private static GameEntity anyOf(int kind) {
        GameEntity[] found = new GameEntity[1];
        GameEntity.collectByKind(1, kind, found, 1);
        return found[0];
    }

    @Test
    public void aNeighboursAnimalGivesOneOfItsProductOrOfItsSecondProduct() {
        tap(440, 12);
        Game.dropChances[20] = 100;
        int[] second = DataTable.tables[0].rows[2];
        second[19] = 0;    // its product never drops, its second product (item 4) always does
        second[20] = 1;
        second[21] = 4;
        second[22] = 100;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
        idle(100);
        tapOn(find(54, 0));
        idle(3000);
        // The first animal yields one of item 3; the second, tapped after, yields one of item 4.
        assertEquals(1, Game.countHeld(3));
        tapOn(find(54, 2));
        idle(3000);
        assertEquals(1, Game.countHeld(4));
        // dropChances is static and would outlive this test, so it is set back to 0 at the end.
        Game.dropChances[20] = 0;
    }

    @Test
    public void workshopAndAnimalTimersGoOnAfterAVisit() {
        // Seventy seconds pass in all, 40 before and 30 after a visit and return; the timers must
        // have run on across it, leaving the workshop in state 3, an animal with id 2 present and
        // the first animal with flag 16.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        tap(440, 12);
        tap(440, 12);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle(100);
        assertEquals(3, find(52, 0).state);
        assertNotNull(find(54, 2));
        assertTrue(find(54, 0).hasFlag(16));
    }
}
