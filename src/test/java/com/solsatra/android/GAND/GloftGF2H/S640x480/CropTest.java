/*
 * Plays crops through taps on a fresh game, which starts with 50 coins and 3 cash. Wheat is
 * planted from the seed menu, then grown, finished early for cash or left to ripen, and harvested.
 * Across these tests a plot reads state 1 before planting, 3 once planted, 4 after 16 s, 5 when
 * ready, and 1 again after the harvest. purseRules checks the coin and cash charges and the
 * experience levels directly, without taps.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Crops: plant, grow, finish, harvest, rewards; the purse rules under them. */
public class CropTest extends GameRun {
    private GameActor plot() { return GameActor.findTouchTarget(); }

    /** Taps the first plot, and wheat (10 coins, 30 s, 5 coins and 1 wheat at harvest) in the seed menu. */
    private GameActor plantWheat() {
        tap(400, 260);
        GameActor plot = GameController.focusedActor;
        assertTrue(GameController.seedMenuOpen);
        tap(400, 130);
        return plot;
    }

    @Test
    public void aSeedFromTheMenuIsPaidAndPlanted() {
        GameActor plot = plantWheat();
        assertFalse(GameController.seedMenuOpen);
        // 50 coins less wheat's 10.
        assertEquals(40, GameController.coins());
        assertEquals(3, plot.state);
        assertEquals(20, plot.spriteId);
    }

    @Test
    public void tooFewCoinsShowTheShortfallAndTakeNothing() {
        GameController.coins = 4;
        GameActor plot = plantWheat();
        assertTrue(GameController.popupShown);
        // Wheat costs 10 and the purse holds 4, so 6 are missing.
        assertEquals("You need 6 more coins.", GameController.popupText);
        assertEquals(4, GameController.coins());
        assertEquals(1, plot.state);
        // Taps away from the popup to close it.
        tap(400, 300);
        assertFalse(GameController.popupShown);
    }

    @Test
    public void theCropGrowsAndItsTimerFinishesForCash() {
        GameActor plot = plantWheat();
        idle(16000);
        assertEquals(4, plot.state);
        tap(400, 260);
        assertEquals(plot, GameController.timerActor);
        // 16 s of wheat's 30 s have run, leaving 14.
        assertEquals("0:0:14", GameController.timerText);
        tap(700, 440);
        // Finishing costs one of the 3 cash.
        assertEquals(2, GameController.cash());
        assertEquals(5, plot.state);
        assertFalse(GameController.isTimerPanelOpen());
    }

    @Test
    public void finishingWithTooLittleCashShowsTheCashPopupAndTakesNothing() {
        GameController.cash = 0;
        GameActor plot = plantWheat();
        tap(400, 260);
        tap(700, 440);
        assertTrue(GameController.popupShown && GameController.popupUsesCash);
        assertEquals(0, GameController.cash());
        assertEquals(3, plot.state);
    }

    @Test
    public void harvestDropsFlyToTheHudAndCredit() {
        GameController.chances[10] = 100;   // a collectible flies too
        GameActor plot = plantWheat();
        idle(31000);
        assertEquals(5, plot.state);
        tap(400, 260);
        // Set back to 10 once the harvest has rolled its drops, since the array is a static field.
        GameController.chances[10] = 10;
        assertEquals(1, plot.state);
        assertTrue(GameActor.hasPendingDrops(3));
        idle(3000);
        assertFalse(GameActor.hasPendingDrops(3));
        // 40 after planting, plus the 5 coins wheat gives.
        assertEquals(45, GameController.coins());
        assertEquals(1, GameController.itemCount(1));
    }

    @Test
    public void dropsStillFlyingAreCreditedWhenTheGamePauses() {
        plantWheat();
        idle(31000);
        tap(400, 260);
        // Pausing credits the drops still in flight at once, instead of letting them finish
        // flying.
        game.pause();
        assertFalse(GameActor.hasPendingDrops(3));
        assertEquals(45, GameController.coins());
        assertEquals(1, GameController.itemCount(1));
    }

    @Test
    public void aFullStorageStopsTheHarvestWithAMessage() {
        GameActor plot = plantWheat();
        idle(31000);
        // With 20 already in items[2], the harvest finds no room.
        GameController.items[2] = 20;
        tap(400, 260);
        assertEquals(5, plot.state);
        assertTrue(GameController.popupShown);
        assertEquals("Storage full", GameController.messageTitle);
    }

    @Test
    public void clearingTheRockGivesXpAndTheLevel() {
        tap(688, 420);
        idle(3000);
        assertEquals(20, GameController.xp);
        assertEquals(2, GameController.playerLevel());
        assertEquals(50 - 5 + 10, GameController.coins());
        // Clearing also frees tile (28, 17) for walking.
        assertTrue(GameController.isWalkable(28, 17));
    }

    @Test
    public void purseRules() {
        // 51 coins and 4 cash are each one more than the purse holds, so both charges are refused
        // and nothing is taken.
        assertFalse(GameController.chargeCoins(51));
        assertFalse(GameController.chargeCash(4));
        assertEquals(50, GameController.coins());
        assertEquals(3, GameController.cash());
        assertTrue(GameController.chargeCoins(50));
        assertEquals(0, GameController.coins());
        GameController.addExperience(19);
        // 19 xp is one short of the 20 that reaches level 2 in clearingTheRockGivesXpAndTheLevel.
        assertEquals(1, GameController.playerLevel());
        GameController.addExperience(100);
        // 119 xp in all reaches level 4.
        assertEquals(4, GameController.playerLevel());
    }
}
