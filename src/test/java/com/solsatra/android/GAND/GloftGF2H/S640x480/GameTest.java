/*
 * Robolectric tests that run the 640x480 farm scene through the inherited GameRun helpers. Screen
 * pixels are sampled after startup, drags and taps move the shared camera and the guide actor, and
 * GameController's static transforms are checked with hand-set camera and zoom values. The tests
 * read and write GameController statics directly. The tile maths here uses 24-pixel tiles on a
 * farm 64 by 48 tiles in size.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The farm draws, the camera pans, the guide walks; the rules under them. */
public class GameTest extends GameRun {
    @Test
    public void theFarmStartsAndDraws() {
        assertTrue(GameController.camera != null && GameController.guide != null);
        // Each probe is a packed ARGB colour at a fixed screen point, so moving the starting
        // camera or any placement changes these expectations.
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
        // The finger moves 300 left and 100 up, and the camera moves 300 right and 100 down,
        // within 2 pixels: the camera goes opposite the finger.
        drag(600, 400, 300, 300);
        assertEquals(300, GameController.camera.x, 2);
        assertEquals(100, GameController.camera.y, 2);
        // Two drags of 600 right and 300 down would take the camera well below zero, so both axes
        // must clamp at 0.
        drag(100, 100, 700, 400);
        drag(100, 100, 700, 400);
        assertEquals(0, GameController.camera.x);
        assertEquals(0, GameController.camera.y);
        // Eight drags of 600 left and 300 up overshoot the farm, so the camera must stop at the
        // world size (64 by 48 tiles of 24 pixels) minus the canvas.
        for (int i = 0; i < 8; i++) drag(700, 400, 100, 100);
        assertEquals(64 * 24 - GLLib.canvasWidth, GameController.camera.x);
        assertEquals(48 * 24 - GLLib.canvasHeight, GameController.camera.y);
    }

    @Test
    public void aShortSwipeFlings() {
        // After a 100-pixel leftward drag the camera keeps moving right once released, so it must
        // pass the recorded position within 300 ms.
        drag(500, 300, 400, 300);
        int released = GameController.camera.x;
        idle(300);
        assertTrue(GameController.camera.x > released);
    }

    @Test
    public void aTapOnOpenGroundSendsTheGuideAlongAPath() {
        GameActor guide = GameController.guide;
        tap(560, 430);
        // State 1 is walking and 0 is standing. 3000 ms lets the walk finish, and the end point
        // may differ from the tap by up to 2 pixels.
        assertEquals(1, guide.state);
        idle(3000);
        assertEquals(0, guide.state);
        assertEquals(561, guide.x, 2);
        assertEquals(430, guide.y, 2);
    }

    @Test
    public void theGameGoesOnAfterAPauseAndResume() {
        // This chains the Robolectric lifecycle steps. The drag afterwards must still move the
        // camera the same 300 pixels as in the pan test.
        game.pause().stop().start().resume();
        drag(600, 400, 300, 300);
        assertEquals(300, GameController.camera.x, 2);
    }

    @Test
    public void theFarmShowsWhenTheGameIsStartedAgainAfterItClosed() {
        game.pause().stop().destroy();
        // A new activity built from the same intent must draw the farm again. idle gives it 100 ms
        // to reach its first frame.
        game = Robolectric.buildActivity(GloftGF2H.class, game.getIntent()).setup();
        idle(100);
        assertEquals(0xFF10B5F2, pixel(300, 100));               // sky
    }

    @Test
    public void zoomingKeepsTheWorldPointAtTheScreenCentre() {
        int halfW = GLLib.canvasWidth >> 1, halfH = GLLib.canvasHeight >> 1;
        // The camera is set by hand, so before zooming the world point under the screen centre is
        // the camera plus half the canvas.
        GameController.camera.x = 300;
        GameController.camera.y = 100;
        GameActor.setZoom(50);
        // After setZoom(50) the camera must have moved so that the same world point still maps to
        // the screen centre. Two pixels of tolerance absorb integer rounding.
        assertEquals(300 + halfW, (GameController.camera.x + halfW) * 100 / GameController.zoom, 2);
        assertEquals(100 + halfH, (GameController.camera.y + halfH) * 100 / GameController.zoom, 2);
    }

    @Test
    public void aTapOnABlockedCellLeavesTheGuide() {
        GameActor guide = GameController.guide;
        // The tap lands on a cell the guide cannot stand on. After 500 ms it must not be walking,
        // and its x must still be its starting 430.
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
        // The expected values match camera plus screen offset times 100 over zoom: 300 + 40*100/50
        // = 380 and 100 + 20*100/50 = 140. worldToScreen must turn that back into (40, 20).
        GameController.screenToWorld(new int[] {40, 20}, world);
        assertEquals(380, world[0]);
        assertEquals(140, world[1]);
        GameController.worldToScreen(world, screen);
        assertEquals(40, screen[0]);
        assertEquals(20, screen[1]);
        GameController.zoom = 100;
        // World x 47 falls in tile 1 (47/24 rounded down). World y -1 must give tile -1, not 0, so
        // negative coordinates round toward minus infinity.
        GameController.worldToTile(new int[] {47, -1}, tile);
        assertEquals(1, tile[0]);
        assertEquals(-1, tile[1]);
        // tileToWorld gives the tile centre: 1*24 + 12 = 36 and -1*24 + 12 = -12.
        GameController.tileToWorld(tile, world);
        assertEquals(36, world[0]);
        assertEquals(-12, world[1]);
    }

    @Test
    public void walkability() {
        // isWalkable takes tile coordinates. An off-map tile such as x = -1 counts as not
        // walkable.
        assertTrue(GameController.isWalkable(10, 17));          // grass
        assertFalse(GameController.isWalkable(10, 3));          // sky
        assertFalse(GameController.isWalkable(22, 21));         // water
        assertFalse(GameController.isWalkable(32, 20));         // fence
        assertFalse(GameController.isWalkable(4, 10));          // the house's footprint
        assertFalse(GameController.isWalkable(40, 20));         // an area not owned yet
        assertFalse(GameController.isWalkable(-1, 20));
        // isBlocked at origin (3, 9), next to the house footprint tile (4, 10), must report true,
        // while the open grass area at (8, 16) must not.
        assertTrue(GameController.isBlocked(3, 9, 2, 2));
        assertFalse(GameController.isBlocked(8, 16, 4, 4));
    }
}
