/*
 * Drives animals, the workshop, the rock, the sell and move tools and locked land through taps on
 * a fresh game with 50 coins. first looks up one actor by type and subtype. tapOn turns the
 * actor's world position into view coordinates, dragging the camera first when the actor lies near
 * or past the view's edge. Each touch runs one 16 ms frame, and the longer idles let timers,
 * walking and flying drops run on.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Animals, the workshop, the rock, selling and moving, and land, played by taps as the player does. */
public class FarmTest extends GameRun {
    private static GameActor first(int type, int subtype) {
        GameActor[] out = new GameActor[1];
        // Returns null when no actor has that type and subtype.
        return GameActor.findActors(1, type, subtype, out, 1) == 1 ? out[0] : null;
    }

    /** Taps an actor where it stands now (the view is 800 wide for the game's 802); one that has wandered out of the view is first dragged to its middle. */
    private void tapOn(GameActor a) {
        // Scales world x by 800/802 and measures from the view's centre; an actor 401 world units
        // right of the camera gives dx 0. The tap point sits 4 above the actor's y.
        float dx = (a.x - GameController.camera.x) * 800 / 802f - 400, dy = a.y - GameController.camera.y - 4 - 240;
        // 392 and 232 keep the tap at least 8 px inside the 800 by 480 view.
        if (Math.abs(dx) > 392 || Math.abs(dy) > 232) {
            // Drags against the offset by dx and dy in all, so the camera brings the actor to the
            // middle; with dx 500 the drag runs from x 650 to 150.
            drag(400 + dx / 2, 240 + dy / 2, 400 - dx / 2, 240 - dy / 2);
            // Lets the camera settle before the position is read again.
            idle(1000);
        }
        tap((a.x - GameController.camera.x) * 800 / 802f, a.y - GameController.camera.y - 4);
    }

    @Test
    public void feedingAHungryChickenTakesOneFeedAndClearsTheNeed() {
        GameActor chicken = first(54, 1);
        chicken.requestNeed(4);
        tapOn(chicken);
        assertTrue(GameController.popupShown);
        assertEquals("Not enough feed.", GameController.messageTitle);
        // Closes the message.
        tap(400, 100);
        // Two feed, of which feeding takes one.
        GameController.items[1] = 2;
        tapOn(chicken);
        assertEquals(1, GameController.itemCount(1));
        assertFalse(chicken.hasFlags(4));
        assertEquals(3, chicken.state);
    }

    @Test
    public void collectingTheChickensEggFliesItToTheStorage() {
        GameActor chicken = first(54, 1);
        idle(100);
        assertTrue(chicken.hasFlags(16));
        tapOn(chicken);
        assertTrue(GameActor.hasPendingDrops(3));
        assertEquals(0, GameController.itemCount(4));
        idle(3000);
        assertEquals(1, GameController.itemCount(4));
        assertFalse(GameActor.hasPendingDrops(3));
        // Once its egg is collected, the chicken asks for feed again (flag 4, as in the feeding
        // test).
        assertTrue(chicken.hasFlags(4));
    }

    @Test
    public void theWorkshopCraftsAndItsProductIsCollected() {
        GameActor workshop = first(52, 0);
        tapOn(workshop);
        assertEquals(workshop, GameController.timerActor);
        // 21 s lets the craft finish.
        idle(21000);
        assertEquals(3, workshop.state);
        tapOn(workshop);
        idle(3000);
        assertEquals(3, GameController.itemCount(7));
        // Coins rise from 50 to 53 with the collection.
        assertEquals(53, GameController.coins());
        assertEquals(2, workshop.state);
    }

    @Test
    public void theRockStaysWhenCoinsAreShort() {
        GameController.coins = 4;
        tap(688, 420);
        assertEquals("Not enough coins", GameController.messageTitle);
        // The rock costs 5, so 4 coins fall one short.
        assertEquals("You need 1 more coins.", GameController.popupText);
        assertEquals(4, GameController.coins());
        assertNotNull(first(48, 0));
    }

    @Test
    public void theSellToolSellsTheHedgeForItsValue() {
        tap(766, 20);
        assertEquals(GameController.TOOL_SELL, GameController.toolMode);
        tapOn(first(20, 0));
        assertNull(first(20, 0));
        idle(3000);
        // The hedge sells for 8; the rise from 50 to 58 arrives once the coins have flown.
        assertEquals(58, GameController.coins());
    }

    @Test
    public void theMoveToolPlacesTheHedgeOnFreeGround() {
        GameActor hedge = first(20, 0);
        tap(696, 20);
        tapOn(hedge);
        assertEquals(hedge, GameController.moving);
        tap(120, 290);
        // Only free ground takes it: the tap at (120, 290) does not place the hedge.
        assertEquals(hedge, GameController.moving);
        tap(560, 440);
        assertNull(GameController.moving);
        // The tap at view (560, 440) places it at world (564, 444).
        assertEquals(564, hedge.x);
        assertEquals(444, hedge.y);
    }

    @Test
    public void buyingTheLockedLandMakesItWalkable() {
        tap(797, 290);
        assertTrue(GameController.popupShown);
        assertEquals("Buy this land for 60 coins?", GameController.popupText);
        // Confirms the purchase; 50 coins are short of 60.
        tap(560, 240);
        assertEquals("Not enough coins", GameController.messageTitle);
        assertFalse(GameController.isAreaOwned(1));
        tap(400, 100);
        GameController.coins = 150;
        tap(797, 290);
        tap(560, 240);
        assertTrue(GameController.isAreaOwned(1));
        // 150 less the land's 60.
        assertEquals(90, GameController.coins());
        tap(797, 290);
        idle(5000);
        // Tapping the bought land walks the guide there, to within 4 world units.
        assertEquals(797, GameController.guide.x, 4);
    }

    @Test
    public void attendingACowStartsItsBonus() {
        GameActor cow = first(54, 3);
        first(54, 1).x = 1400; // the ready chicken, out of the way
        cow.requestNeed(256);
        tapOn(cow);
        assertEquals(7, cow.state);
        assertFalse(cow.hasFlags(256));
        assertNotNull(cow.effect);
        idle(2000);
        assertTrue(cow.bonusReady);
    }

    @Test
    public void theChickGrowsUpIntoAChicken() {
        GameActor chick = first(54, 0);
        assertTrue(chick.hasFlags(32));
        assertEquals(60, chick.growthDuration);
        // Moves the start back by the full 60, so growing completes on the next frame.
        chick.growthStart -= 60;
        idle(50);
        assertFalse(chick.hasFlags(32));
        assertEquals(1, chick.subtype);
        assertEquals(2001, chick.itemId);
        assertEquals(1, chick.feedAmount);
    }

    @Test
    public void wanderingAnimalsKeepToOpenOwnedGround() {
        GameActor[] animals = new GameActor[3];
        int[] tile = new int[2];
        for (int i = 0; i < 20; i++) {
            idle(1000);
            // Checks every animal found, up to 3, once a second for 20 s.
            for (int k = GameActor.findActorsOfType(1, 54, animals, 3) - 1; k >= 0; k--) {
                GameController.worldToTile(new int[] {animals[k].x, animals[k].y}, tile);
                assertTrue(GameController.isWalkable(tile[0], tile[1]));
            }
        }
    }

    @Test
    public void aReadyWorkshopWaitsWhenStorageIsAlmostFull() {
        GameActor workshop = first(52, 0);
        workshop.finishTimer();
        GameController.items[2] = 18;
        tapOn(workshop);
        assertEquals("Storage almost full", GameController.messageTitle);
        // 18 stored leaves too little room for the workshop's 3 items, so the workshop stays
        // ready.
        assertEquals("Room for 3 more items is needed.", GameController.popupText);
        assertEquals(3, workshop.state);
    }
}
