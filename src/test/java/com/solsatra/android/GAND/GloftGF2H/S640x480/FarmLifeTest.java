/*
 * Plays the farm's timed and social parts on a game whose clock starts ten seconds before 20:00.
 * It covers the daily reward and bonus buildings, the merchant and fence-wave events with their
 * music, and nightfall. It also covers a visit to the neighbour and back, and progress kept across
 * a quit and restart. Helpers find a building by subtype among type 50 actors and count the actors
 * of a type. The event tests wait in real time for the game's startup, then idle until
 * nextEventTime, since events are due against GameController.now().
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Buildings, events, day and night, sound, visiting, keeping progress; the clock reads 19:59:50 once the game has started. */
public class FarmLifeTest extends GameRun {
    @Before
    @Override
    public void start() {
        // Set before the game starts, because another test in this class turns this static field
        // off.
        SoundOptions.enabled = true;
        // 71,990,000 ms, ten seconds before 20:00, so idling 10.1 s in
        // theSkyTurnsToNightWithTheClock crosses the hour.
        clockAtStart = (19 * 3600 + 59 * 60 + 50) * 1000;
        super.start();
    }

    private static GameActor building(int subtype) {
        GameActor[] found = new GameActor[1];
        // Fills only the first slot; found[0] stays null if no building has the subtype.
        GameActor.findActors(1, 50, subtype, found, 1);
        return found[0];
    }

    private static int count(int type) {
        // Returns how many actors of the type were found, at most 50.
        return GameActor.findActorsOfType(1, type, new GameActor[50], 50);
    }

    /** Runs frames until the startup delay (real time) has passed and the first event is due. */
    private static void untilEventTime() throws InterruptedException {
        while (!GameController.startupDone) Thread.sleep(50);
        // The +32 runs two frames past the due time. For an event 1000 ms away this asks for 1032
        // ms, which the 16 ms steps round up to 65 frames, 1040 ms.
        idle((int) Math.max(0, GameController.nextEventTime - GameController.now()) + 32);
    }

    @Test
    public void aReadyDailyRewardShowsItsNoticeAndATapCreditsItOnce() {
        GameActor daily = building(11);
        assertTrue(daily.notified && daily.hasFlags(16));
        // The notice is sampled 63 left of and 117 above the building's tap point.
        assertEquals(0xFFFFE000, pixel(370 - 63, 440 - 117));   // the notice
        int coins = GameController.coins;
        tap(370, 440);
        idle(2000);
        assertEquals(coins + 50, GameController.coins);
        assertFalse(daily.notified);
        assertNotEquals(0xFFFFE000, pixel(370 - 63, 440 - 117));
        // A second tap on the same building adds nothing more.
        tap(370, 440);
        idle(2000);
        assertEquals(coins + 50, GameController.coins);
    }

    @Test
    public void theMerchantComesOnItsTimeWithItsMusicAndGoesWhenItEnds() throws Exception {
        untilEventTime();
        assertEquals(2, GameController.eventMode);
        assertTrue(count(24) > 0);
        assertTrue(AnimatedLayer.isPlaying(GameController.CH_MUSIC));   // the music player started
        assertTrue(GameController.isMarketActive());
        // At 5.5 s the merchant is still there and by 6.1 s it has gone, so its stay ends between
        // the two.
        idle(5500);
        assertEquals(2, GameController.eventMode);
        idle(600);
        assertEquals(0, GameController.eventMode);
        assertFalse(AnimatedLayer.isPlaying(GameController.CH_MUSIC));
        assertEquals(0, count(24));
        // The next event is then ten minutes off, within a second.
        assertEquals(600000, GameController.nextEventTime - GameController.now(), 1000);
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
        tap(370, 440);                                 // the daily reward's coins fly
        tap(60, 455);
        assertEquals(100, GameController.coins);       // credited on leaving
        assertEquals(1, GameController.visitMode);
        assertEquals("Anna", GameController.neighbour.getName());
        // Anna's farm shows 2 plots (type 49) and no workshop (type 52); the player's own farm has
        // 3 and 1.
        assertEquals(2, count(49));
        assertEquals(0, count(52));
        assertEquals(0xFFD03030, pixel(650, 280));   // Anna's house
        tap(60, 455);
        assertEquals(0, GameController.visitMode);
        assertEquals(3, count(49));
        assertEquals(1, count(52));
        assertEquals(0xFFD03030, pixel(110, 280));   // the player's house
        assertEquals(100, GameController.coins);
    }

    @Test
    public void aPlantedPlotCoinsAndLevelAreAsTheyWereAfterAQuit() {
        GameController.addExperience(60);
        tap(500, 260);
        tap(400, 130);                                  // wheat, 10 coins
        GameActor[] plots = new GameActor[3];
        GameActor.findActorsOfType(1, 49, plots, 3);
        long planted = plots[1].plantTime;
        game.pause().stop().destroy();
        // Calls GameRun's start directly, so this class's sound and clock settings are not applied
        // again; the controller is nulled and the activity rebuilt, and only what the game kept
        // comes back.
        super.start();
        GameActor.findActorsOfType(1, 49, plots, 3);
        assertEquals(1, plots[0].state);
        assertTrue(plots[1].state == 3 || plots[1].state == 4);   // growing (real time passes between the starts)
        assertEquals(planted, plots[1].plantTime);
        // 30 s is wheat's grow time and sprite 20 its planted look, as in CropTest.
        assertEquals(30, plots[1].growDuration);
        assertEquals(20, plots[1].spriteId);
        assertEquals(40, GameController.coins);
        // 60 xp lands on level 3.
        assertEquals(3, GameController.level);
    }

    @Test
    public void theFenceWaveTakesItsTurnAndEndsWithTheGuidesDialog() throws Exception {
        // Picks the fence wave; the other event tests get the merchant from the index the game
        // starts with.
        GameController.eventIndex = 1;
        untilEventTime();
        assertEquals(1, GameController.eventMode);
        assertEquals(1, count(23));
        idle(4000);
        assertEquals(0, GameController.eventMode);
        assertTrue(GameController.popupShown);
        assertEquals("Well done!", GameController.messageTitle);
        // 5 s of slack rather than the merchant's 1 s, since the wave can end anywhere within the
        // 4 s idle.
        assertEquals(600000, GameController.nextEventTime - GameController.now(), 5000);
    }

    @Test
    public void withTheSoundOffTheMerchantKeepsItsTimeAndNoPlayerStarts() throws Exception {
        SoundOptions.enabled = false;
        untilEventTime();
        assertEquals(2, GameController.eventMode);
        assertFalse(AnimatedLayer.isPlaying(GameController.CH_MUSIC));
        idle(5500);
        assertEquals(2, GameController.eventMode);
        idle(600);
        assertEquals(0, GameController.eventMode);
    }

    @Test
    public void theBonusBoostsEveryPlotAndWorkshopOnce() {
        GameActor bonus = building(14);
        assertTrue(bonus.notified);
        tap(40, 410);
        assertEquals(1, GameController.boostCount);
        GameActor[] boosted = new GameActor[4];
        // The three plots fill the first three slots and the workshop goes in the fourth.
        GameActor.findActorsOfType(1, 49, boosted, 3);
        GameActor[] workshop = new GameActor[1];
        GameActor.findActorsOfType(1, 52, workshop, 1);
        boosted[3] = workshop[0];
        for (GameActor a : boosted) assertTrue(a.hasFlags(1024));
        idle(100);
        assertFalse(bonus.notified);
        assertTrue(bonus.animation != null);
        // Tapping the bonus again leaves the count at 1.
        tap(40, 410);
        assertEquals(1, GameController.boostCount);
    }

    @Test
    public void quittingWhileVisitingKeepsThePlayersFarm() {
        tap(60, 455);
        assertEquals(1, GameController.visitMode);
        game.pause().stop().destroy();
        super.start();
        // Restarting after a visit lands back on the player's own farm, with its 3 plots and
        // workshop.
        assertEquals(0, GameController.visitMode);
        assertEquals(3, count(49));
        assertEquals(1, count(52));
    }

    @Test
    public void pausingTheGameStopsTheEventMusic() throws Exception {
        untilEventTime();
        assertTrue(AnimatedLayer.isPlaying(GameController.CH_MUSIC));
        game.pause();
        // Pausing alone stops the music channel.
        assertFalse(AnimatedLayer.isPlaying(GameController.CH_MUSIC));
    }
}
