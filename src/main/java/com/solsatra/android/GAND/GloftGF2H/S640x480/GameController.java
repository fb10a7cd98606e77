package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solsatra.android.wrapper.ActivityHolder;
import com.solsatra.android.wrapper.FederationHandler;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the 640x480 game: loads the game data and sprites, creates the farm's actors, and runs the
 * frame loop on the main looper (time, input into GLLib's pointer state, update, draw, HUD). It
 * holds the world (camera, zoom, path grid, areas) and the player's state that GameActor reads.
 */
public class GameController implements Runnable {
    /**
     * TILE is world units per tile, GRID is the path grid's side in tiles, and FRAME_MS is the
     * wait between frames. With AREA_COLUMNS 32, GRID 96 holds three areas across.
     */
    static final int TILE = 24, GRID = 96, FRAME_MS = 16;
    /** Tile values of the map: 255 is open sky, 2 water and 3 fence block walking. */
    static final int TILE_SKY = 255, TILE_WATER = 2, TILE_FENCE = 3;
    /** Columns per expansion area: area 0 is the starting farm, areas 1.. are bought. */
    static final int AREA_COLUMNS = 32;

    static boolean advanceTutorial, animalTutorialDone, areaHighlighted, cameraLocked, groundDirty, skyDirty,
            popupShown, popupUsesCash, showHint, soundActive, startupDone, storageWarningShown, tutorialPaused,
            wanderTriggered;
    static boolean[] areaPrompted = new boolean[8];
    static int allowedActions = 0xFF, boostCount, eventMode, expansionLevel, fenceX, fenceY, guideAction, guideIndex,
            menuMode = -1, menuParam, numberFormat, pendingItemCount, popupId, seedCashCost, seedCoinCost, seedDuration,
            seedItemId, seedLevel, seedProduct, seedSprite, seedSubtype, seedXp, selectedArea, soundDuration = 60,
            soundTimer, stateIndex, swipeEndX, swipeEndY, swipeStartX, swipeStartY, swipeTime, timerPercent,
            toolMode = -1, touchMode, tutorialCounter, tutorialStep = -1, touchX, touchY, visitMode, zoom = 100;
    static byte seedCategory;
    static long checkTime, nextEventTime, startupTime;
    static long[] boostStarts = new long[4], boostDurations = new long[4];
    static int[] chances = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    static int[] collectibleLevels = {1, 1, 1, 1}, emptyPlotItems = {0}, featureIds = new int[32],
            guideActions = new int[8], itemFrames = new int[128], itemIds = new int[32], itemSpriteIds = new int[128],
            stateStack = new int[8];
    static short[] questItemIds = new short[8];
    /**
     * drawHud writes each box's x and y into hudLayout[1][slot][2] and [3]; redeemTapped reads
     * slot 6.
     */
    static int[][][] hudLayout = new int[2][96][4];
    /**
     * One byte per tile, row by row: 1 blocked, 0 open.
     */
    static byte[] pathGrid;
    static String popupText, timerText;
    static Object startupHandle;
    static GameActor camera, focusedActor, guide, hintActor, infoActor, timerActor;
    static GameActor[] guideTargets = new GameActor[8];
    static SpriteSet[] sprites = new SpriteSet[160], uiSprites = new SpriteSet[160];

    /** Columns of the crop table (2): item, level, coin cost, cash cost, seconds to grow, xp, sprite, product, name text. */
    static final int SEED_ITEM = 0, SEED_LEVEL = 1, SEED_COINS = 2, SEED_CASH = 3, SEED_TIME = 4, SEED_XP = 5,
            SEED_SPRITE = 6, SEED_PRODUCT = 7, SEED_NAME = 8;
    static int coins, cash, xp, level = 1, storage, specialItems, timerLeft;
    /** Xp needed for level 2, 3, ... */
    static int[] levels = new int[0], items = new int[128], collectibles = new int[24];
    static boolean[] collectibleFound = new boolean[24];
    static boolean seedMenuOpen;
    static String messageTitle;
    /**
     * Keyed by kind * 1000 + item.
     */
    private static final java.util.Map<Integer, Integer> progress = new java.util.HashMap<>();
    static boolean[] unlocked = new boolean[256];
    /**
     * Sprite queue 0 holds world sprites and queue 1 holds UI sprites; each empties when it is
     * loaded.
     */
    private static int[][] queues = {new int[0], new int[0]};
    private static String[] texts = new String[1000];
    /**
     * pressStart -1 means no press has happened yet.
     */
    private static long clockBase, uptimeBase, pressStart = -1, pressEnd;
    private static BitmapFont font;
    /** The ground map: u16 width and height in tiles, then a byte a tile. */
    private static byte[] map;

    private final GameCanvas canvas = new GameCanvas();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long lastFrame;

    public GameController(MIDlet midlet, Display display) {
        ActivityHolder.setActivity(midlet);
        FederationHandler.resolution = 2;
        display.setCurrent(canvas);
        // The view is the whole canvas; viewHeight is its full height.
        GLLib.canvasWidth = GLLib.screenWidth = canvas.getWidth();
        GLLib.canvasHeight = GLLib.screenHeight = GLLib.viewHeight = canvas.getHeight();
        // Loading runs here, before start, because frame needs camera and the map.
        load();
    }

    /** Starts the frame loop: one frame every FRAME_MS on the main looper. */
    public void start() {
        // A second start while running would post a second loop, so it returns.
        if (running) return;
        running = true;
        // lastFrame is reset here, so the first frame after a pause does not count the whole pause
        // as elapsed time.
        lastFrame = SystemClock.uptimeMillis();
        // startupHandle stays set for the life of the process, so later starts do not start
        // another thread.
        if (startupHandle == null) {
            startupHandle = new Object();
            Thread t = new Thread(new StartupDelayTask(this));
            // A daemon thread does not keep the process alive.
            t.setDaemon(true);
            t.start();
        }
        handler.post(this);
    }

    /** Ends the frame loop and the sound; drops still flying are credited at once, and the farm is saved. */
    public void stop() {
        running = false;
        // The frame already posted is removed; run checks running as well.
        handler.removeCallbacks(this);
        AnimatedLayer.stopAll();
        // Drops still in the air are credited before saving, so they are not lost.
        GameActor.collectPendingDrops();
        while (GameActor.actorLists[3] != null) GameActor.actorLists[3].remove();
        // The save runs last, after the credits, so it holds them.
        save();
    }

    @Override
    public void run() {
        // A frame posted before stop still arrives here and must not run.
        if (!running) return;
        long t = SystemClock.uptimeMillis();
        // elapsed is the time since the last frame started: FRAME_MS plus however long that frame
        // took.
        frame((int) (t - lastFrame));
        lastFrame = t;
        // The next frame is posted only after this one ends, so frames never overlap; a slow frame
        // delays the next.
        handler.postDelayed(this, FRAME_MS);
    }

    // ----- loading -----

    /** Loads texts, tables, sprites, the map and the starting farm. */
    static void load() {
        // now() is built from the wall clock read here plus uptime. A clock change while the game
        // runs does not move game time until the next load.
        clockBase = System.currentTimeMillis();
        uptimeBase = SystemClock.uptimeMillis();
        popupShown = seedMenuOpen = storageWarningShown = false;
        timerActor = focusedActor = null;
        menuMode = -1;
        zoom = 100;
        expansionLevel = pendingItemCount = 0;
        toolMode = -1;
        moving = null;
        java.util.Arrays.fill(areaPrompted, false);
        progress.clear();
        for (int i = 0; i < featureIds.length; i++) featureIds[i] = i;
        // Ids 0..31 are unlocked by default; an unlocked line in a save replaces the whole table.
        java.util.Arrays.fill(unlocked, 0, 32, true);
        texts = new String[1000];
        // Lines have the form "id TAB text". Lines without a tab, or starting with one, are
        // skipped. Ids must be below 1000.
        for (String line : text("/text").split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        DataTable.load(text("/tables"));
        font = new BitmapFont("/font");
        String[] farm = text("/farm").split("\n");
        for (String line : farm) {
            String[] f = line.trim().split("\\s+");
            // The purse line also resets xp, level and items to the start. restore later
            // overwrites them from a save.
            if (f[0].equals("purse")) {
                coins = Integer.parseInt(f[1]);
                cash = Integer.parseInt(f[2]);
                xp = 0;
                level = 1;
                java.util.Arrays.fill(items, 0);
            } else if (f[0].equals("storage")) {
                storage = Integer.parseInt(f[1]);
            } else if (f[0].equals("levels")) {
                levels = new int[f.length - 1];
                for (int i = 1; i < f.length; i++) levels[i - 1] = Integer.parseInt(f[i]);
            } else if (f[0].equals("items")) {
                // items sprite: item i is frame i of that ui sprite
                for (int i = 0; i < itemSpriteIds.length; i++) {
                    // Every item takes the sprite from this line; only the frame changes.
                    itemSpriteIds[i] = Integer.parseInt(f[1]);
                    itemFrames[i] = i;
                }
            } else if (f[0].equals("sprites") || f[0].equals("ui")) {
                int q = f[0].equals("ui") ? 1 : 0;
                // Each line queues its ids, then loads them from pack 9 (world) or 11 (UI) and
                // closes the pack.
                for (int i = 1; i < f.length; i++) queueSprite(q, Integer.parseInt(f[i]), 15, 0, 24, 0, -1);
                openPack(q == 0 ? "/9" : "/11");
                loadQueued(q);
                closePack();
            }
        }
        map = GLLib.readAll("/map");
        AnimatedLayer.initLayers(GLLib.canvasWidth, GLLib.canvasHeight, TILE, TILE);
        // The first 4 bytes hold the width and height, so the tiles start at 4.
        AnimatedLayer.initLayer(0, map, java.util.Arrays.copyOfRange(map, 4, map.length), null, sprites[0], TILE, TILE, 0, 0, false);
        initSound();
        // restore runs after the sounds are loaded. It gives the saved lines, or the starting farm
        // when no save exists.
        buildFarm(restore(farm));
    }

    /** Builds a farm from its lines (the starting farm, a saved one or a neighbour's): the path grid and the actors. */
    static void buildFarm(String[] farm) {
        GameActor.init();
        // built is cleared so farmLines writes only this farm's actors.
        built.clear();
        pathGrid = new byte[GRID * GRID];
        int w = GLLib.readUnsignedShort(map, 0), h = GLLib.readUnsignedShort(map, 2);
        for (int y = 0; y < GRID; y++)
            for (int x = 0; x < GRID; x++) {
                // Tiles outside the map count as sky, so they are blocked.
                int tile = x < w && y < h ? map[4 + y * w + x] & 0xFF : TILE_SKY;
                pathGrid[y * GRID + x] = (byte) (tile == TILE_SKY || tile == TILE_WATER || tile == TILE_FENCE ? 1 : 0);
            }
        for (String line : farm) {
            String[] f = line.trim().split("\\s+");
            // An = line holds the state of the actor on the line before it, so it must come right
            // after that line. It is handled before the number check below, which skips it.
            if (f[0].equals("=")) restoreState(f);
            // Keyword lines (purse, events, progress and so on) are skipped here.
            if (f.length < 2 || !f[0].matches("\\d+")) continue;
            int[] params = new int[f.length - 2];
            for (int i = 2; i < f.length; i++) params[i - 2] = Integer.parseInt(f[i]);
            int type = Integer.parseInt(f[0]), subtype = Integer.parseInt(f[1]);
            GameActor a = GameActor.createActor(type, type == 13 || type == 10 ? 0 : 1, params);
            // A negative subtype keeps whatever createActor set.
            if (subtype >= 0) a.subtype = subtype;
            if (type == 13) camera = a;
            if (type == 42) guide = a;
            setup(a);
            // Types 48, and 50 without flag 1, block their footprint; unregister opens it again.
            if (!a.hasFlags(1) && (type == 50 || type == 48)) mark(a, 1);
            built(a, params);
        }
        GameActor.updateAreaVisibility(1);
    }

    /** Marks an actor's footprint (width x height tiles around its tile) as blocked (1) or open (0). */
    private static void mark(GameActor a, int value) {
        int[] tile = new int[2];
        worldToTile(new int[] {a.x, a.y}, tile);
        // The footprint is centred on the actor's tile. Width 3 at tile 10 covers 9..11; width 2
        // covers 9..10. Cells outside the grid are skipped.
        for (int y = tile[1] - (a.height >> 1); y < tile[1] - (a.height >> 1) + a.height; y++)
            for (int x = tile[0] - (a.width >> 1); x < tile[0] - (a.width >> 1) + a.width; x++)
                if (x >= 0 && y >= 0 && x < GRID && y < GRID) pathGrid[y * GRID + x] = (byte) value;
    }

    private static String text(String name) {
        byte[] b = GLLib.readAll(name);
        // A missing asset reads as empty text.
        return b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    static void queueSprite(int q, int id, int a, int b, int c, int d, int e) {
        int[] grown = java.util.Arrays.copyOf(queues[q], queues[q].length + 1);
        grown[grown.length - 1] = id;
        queues[q] = grown;
    }

    static void openPack(String name) { GLLib.openPack(name); }

    static void closePack() { GLLib.openPack(null); }

    /** Loads the sprites queued in q from the open pack; the entry index is the sprite id. */
    static void loadQueued(int q) {
        for (int id : queues[q]) {
            byte[] data = GLLib.packEntry(id);
            // Missing or empty entries are skipped, and their slot keeps the sprite it had.
            if (data == null || data.length == 0) continue;
            SpriteSet s = new SpriteSet();
            s.loadFromBytes(data, 0);
            (q == 0 ? sprites : uiSprites)[id] = s;
        }
        queues[q] = new int[0];
    }

    // ----- the frame -----

    void frame(int elapsed) {
        // beginFrame comes first, so the pointer checks below see this frame's events.
        GLLib.beginFrame(elapsed);
        touchX = GLLib.touchX;
        touchY = GLLib.touchY;
        long t = SystemClock.uptimeMillis();
        if (GLLib.pointerPressed(0)) {
            pressStart = t;
            swipeStartX = swipeEndX = touchX;
            swipeStartY = swipeEndY = touchY;
        }
        if (GLLib.pointerReleased(0)) {
            pressEnd = t;
            swipeEndX = touchX;
            swipeEndY = touchY;
            swipeTime = pressDuration();
        }
        wanderTriggered = false;
        // camera is the farm's type 13 actor; farm data without one would make this call fail.
        camera.handleCameraInput();
        // A release more than 8 pixels from its press is a drag, not a tap.
        if (GLLib.pointerReleased(0) && !moved()) tap();
        camera.updateCamera();
        GameActor.updateAll();
        updateWorld();
        // Actors are re-sorted after they move, before the repaint.
        GameActor.resort(1);
        canvas.repaint();
    }

    private static boolean moved() {
        // For example, a swipe of 9 pixels on either axis counts as moved.
        return Math.abs(swipeEndX - swipeStartX) > 8 || Math.abs(swipeEndY - swipeStartY) > 8;
    }

    /**
     * A tap closes an open message, picks a row of the seed menu or the timer panel's button, or
     * goes to the actor under it; on open ground the guide walks there.
     */
    private static void tap() {
        // Each step returns once it handles the tap, so one tap does only one thing, in this
        // order.
        if (redeemTapped()) return;
        if (popupShown) {
            popupShown = false;
            storageWarningShown = false;
            if (popupUsesCash) buyCash();
            // State 13 is the land offer: the message closes first, then tapOffer checks for its
            // buy button.
            if (stateStack[stateIndex] == 13) tapOffer();
            return;
        }
        if (seedMenuOpen) {
            int[] seeds = seedChoices();
            // A tap at touchY 160 falls in row (160 - 110) / 44 = 1. Taps above the first row are
            // ruled out by the touchY check below.
            int row = (touchY - MENU_Y - 40) / ROW;
            // The menu closes on any tap, whether or not it picks a row.
            seedMenuOpen = false;
            if (touchX >= MENU_X && touchX < MENU_X + MENU_W && touchY >= MENU_Y + 40 && row < seeds.length) chooseSeed(seeds[row]);
            return;
        }
        if (timerActor != null) {
            // This is the same area that drawTimerPanel gives its button: the right 230 pixels of
            // the bottom 64.
            boolean onButton = touchX >= GLLib.canvasWidth - 230 && touchY >= GLLib.canvasHeight - 64;
            // The panel always closes. A failed finish closes it here and shows the shortage
            // popup.
            if (!onButton || !finishTimerNow()) setSelection(false, null);
            // A tap off the button goes on to the other checks.
            if (onButton) return;
        }
        if (onVisitButton()) return;
        GameActor t = GameActor.findTouchTarget();
        // focusedActor is set even to null, so chooseSeed plants only on a plot tapped just
        // before.
        focusedActor = t;
        if (tapFarm(t)) return;
        if (t == null) {
            menuMode = -1;
            if (guide != null) guide.handleTap();
        } else if (t.type == 49) {
            // A plot in state 5, or in state 1 in plant mode (menuMode 0), takes the tap;
            // otherwise it is selected.
            if (t.state == 5 || t.state == 1 && menuMode == 0) t.onPlotTap();
            else {
                menuMode = -1;
                t.onPlotSelect();
            }
        } else if (t.type == 50) {
            onBuildingTap(t);
        }
    }

    void paint(Graphics g) {
        // The shape and text helpers draw through this Graphics.
        GLLib.graphics = g;
        // The clip is reset to the full view each frame, so a clip narrowed last frame does not
        // carry over.
        GLLib.setClip(0, 0, GLLib.canvasWidth, GLLib.canvasHeight);
        GLLib.setColor(0xFF000000);
        GLLib.fillRect(0, 0, GLLib.canvasWidth, GLLib.canvasHeight);
        // Later draws cover earlier ones: actors, then HUD, panels and popups, with the tools on
        // top.
        GameActor.drawAll();
        drawHud();
        drawVisitButton();
        if (timerActor != null) drawTimerPanel();
        if (seedMenuOpen) drawSeedMenu();
        if (popupShown) drawMessage();
        if (popupShown && stateStack[stateIndex] == 13) drawBuyButton();
        drawTools();
    }

    static final int MENU_X = 220, MENU_Y = 70, MENU_W = 360, ROW = 44;

    private static void panel(int x, int y, int w, int h) {
        GLLib.setColor(0xFFF0E0B0);
        // A 3-pixel light border around a dark fill.
        GLLib.fillRect(x - 3, y - 3, w + 6, h + 6);
        GLLib.setColor(0xFF4A3020);
        GLLib.fillRect(x, y, w, h);
    }

    /** The HUD: coins, cash, xp, level and the storage; drops fly to their boxes. */
    private static void drawHud() {
        // The box shows all stored items over the storage capacity.
        String[] labels = {"C " + coins, "$ " + cash, "XP " + xp, "LV " + level, "Box " + itemTotal(5) + "/" + storage};
        int[] slots = {21, 6, 26, 27, 59};
        for (int i = 0; i < labels.length; i++) {
            // The boxes are 130 pixels apart: x 8, 138, 268, 398 and 528.
            int x = 8 + i * 130;
            GLLib.setColor(0xFF2B2B2B);
            GLLib.fillRect(x, 6, 122, 28);
            drawText(labels[i], x + 8, 12, 0, 0, 0, 0, 20, 0, false, false);
            // Drops fly to these slots, so they must follow the boxes as drawn.
            hudLayout[1][slots[i]][2] = x;
            hudLayout[1][slots[i]][3] = 6;
        }
        // Slots 28 and 80..83 share slot 59's array, so they follow the storage box.
        hudLayout[1][28] = hudLayout[1][59];
        for (int i = 80; i < 84; i++) hudLayout[1][i] = hudLayout[1][59];
    }

    private static void drawSeedMenu() {
        int[] seeds = seedChoices();
        panel(MENU_X, MENU_Y, MENU_W, 40 + seeds.length * ROW);
        drawText(getText(904), MENU_X + MENU_W / 2, MENU_Y + 12, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        for (int i = 0; i < seeds.length; i++) {
            // seedChoices gives only rows that exist.
            int[] row = DataTable.tables[2].rows[seeds[i]];
            int y = MENU_Y + 40 + i * ROW;
            GLLib.setColor(i % 2 == 0 ? 0xFF6A4A30 : 0xFF5A3A25);
            GLLib.fillRect(MENU_X + 6, y, MENU_W - 12, ROW - 4);
            // The coin price shows when it is above 0; otherwise the cash price does.
            String cost = row[SEED_COINS] > 0 ? "C " + row[SEED_COINS] : "$ " + row[SEED_CASH];
            drawText(getText(row[SEED_NAME]) + "   " + cost + "   " + row[SEED_TIME] + "s", MENU_X + 16, y + 12, 0, 0, 0, 0, 20, 0, false, false);
        }
    }

    private static void drawTimerPanel() {
        int y = GLLib.canvasHeight - 64;
        panel(8, y, GLLib.canvasWidth - 16, 56);
        GLLib.setColor(0xFF202020);
        GLLib.fillRect(20, y + 34, 300, 12);
        GLLib.setColor(0xFF40D040);
        // The bar is 300 pixels wide, 3 per percent.
        GLLib.fillRect(20, y + 34, 3 * timerPercent, 12);
        drawText(timerText + "  " + timerPercent + "%", 20, y + 10, 0, 0, 0, 0, 20, 0, false, false);
        GLLib.setColor(0xFF30A050);
        GLLib.fillRect(GLLib.canvasWidth - 230, y + 6, 214, 44);
        drawText(replace(getText(905), "%d", "" + finishCost()), GLLib.canvasWidth - 123, y + 18, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
    }

    private static void drawMessage() {
        int w = 460, x = (GLLib.canvasWidth - w) / 2, y = 150;
        panel(x, y, w, 120);
        drawText(messageTitle == null ? "" : messageTitle, x + w / 2, y + 16, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        drawText(popupText == null ? "" : popupText, x + w / 2, y + 52, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        drawText(getText(popupUsesCash ? 907 : 906), x + w / 2, y + 88, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
    }

    private final class GameCanvas extends Canvas {
        @Override
        protected void paint(Graphics g) { GameController.this.paint(g); }

        @Override
        protected void pointerPressed(int x, int y, int id) { GLLib.pointer(id, GLLib.PRESSED, x, y); }

        @Override
        protected void pointerDragged(int x, int y, int id) { GLLib.pointer(id, GLLib.DRAGGED, x, y); }

        @Override
        protected void pointerReleased(int x, int y, int id) { GLLib.pointer(id, GLLib.RELEASED, x, y); }
    }

    // ----- world -----

    /** Screen pixels to world units: world = camera + screen * 100 / zoom. */
    static void screenToWorld(int[] in, int[] out) {
        // With camera x 100 and zoom 200, screen x 50 is world x 125.
        out[0] = camera.x + in[0] * 100 / zoom;
        out[1] = camera.y + in[1] * 100 / zoom;
    }

    static void worldToScreen(int[] in, int[] out) {
        // Integer division truncates, so going from screen to world and back can land a pixel off.
        out[0] = (in[0] - camera.x) * zoom / 100;
        out[1] = (in[1] - camera.y) * zoom / 100;
    }

    static void worldToTile(int[] in, int[] out) {
        // floorDiv maps negative coordinates to negative tiles: world x -1 is tile -1, not 0.
        out[0] = Math.floorDiv(in[0], TILE);
        out[1] = Math.floorDiv(in[1], TILE);
    }

    /** A tile's centre in world units. */
    static void tileToWorld(int[] in, int[] out) {
        // For example, tile 2 has its centre at world 60.
        out[0] = in[0] * TILE + TILE / 2;
        out[1] = in[1] * TILE + TILE / 2;
    }

    /** Open ground of an owned area. */
    static boolean isWalkable(int x, int y) {
        // Cells outside the grid, blocked cells, and cells of unowned areas are not walkable.
        return x >= 0 && y >= 0 && x < GRID && y < GRID && pathGrid[y * GRID + x] == 0 && isAreaOwned(areaAt(x, y));
    }

    /** Whether any cell of the w x h rectangle at (x, y) is blocked or outside the grid. */
    static boolean isBlocked(int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (i < 0 || j < 0 || i >= GRID || j >= GRID || pathGrid[j * GRID + i] != 0) return true;
        return false;
    }

    /**
     * Only the column decides the area: x 40 is in area 1, and a negative x is in area 0.
     */
    static int areaAt(int x, int y) { return x < 0 ? 0 : x / AREA_COLUMNS; }

    /**
     * Areas up to expansionLevel are owned, so owning area 2 also means owning area 1.
     */
    static boolean isAreaOwned(int area) { return area <= expansionLevel; }

    static String getDeviceName() { return Build.MODEL; }

    /** Game time in ms (wall clock at start plus the time the looper has run). */
    static long now() { return clockBase + SystemClock.uptimeMillis() - uptimeBase; }

    static long currentTime() { return now(); }

    /** How long pointer 0 has been (or was last) held, in ms. */
    static int pressDuration() {
        // Before any press this is 0.
        if (pressStart < 0) return 0;
        // While the pointer is held, the time counts up to now; after a release it stops at the
        // release.
        return (int) ((GLLib.pointerHeld(0) ? SystemClock.uptimeMillis() : pressEnd) - pressStart);
    }

    /**
     * An unknown id gives an empty string, never null.
     */
    static String getText(int id) { return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : ""; }

    static void log(String s) { Log.d("GameController", s); }

    // ----- text -----

    /** Draws s with the game font; anchor as Graphics' (HCENTER, RIGHT). */
    static void drawText(String s, int x, int y, int a, int b, int c, int d, int anchor, int fontId, boolean e, boolean f) {
        // Text drawn before the font loads draws nothing.
        if (font == null) return;
        font.setColor(0xFFFFFF);
        int w = 0;
        // The width is summed first because the anchor shift needs it.
        for (int i = 0; i < s.length(); i++) w += font.charWidth(s.charAt(i));
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2; else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        // drawChar gives the advance to the next character.
        for (int i = 0; i < s.length(); i++) x += font.drawChar(GLLib.graphics, s.charAt(i), x, y);
    }

    static String replace(String s, String a, String b) { return s.replace(a, b); }

    static String formatNumber(int v, int fmt, String sep) {
        String digits = Integer.toString(Math.abs(v));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before each group of three counted from the right: -1234567 with "
            // " gives "-1 234 567".
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(sep);
            out.append(digits.charAt(i));
        }
        return (v < 0 ? "-" : "") + out;
    }

    // ----- the player -----

    static int coins() { return coins; }

    static int cash() { return cash; }

    static int playerLevel() { return level; }

    static void addCoins(int n) { coins += n; }

    static void addCash(int n) { cash += n; }

    /** Adds xp; each threshold of the game data that xp reaches raises the level by one. */
    static void addExperience(int n) {
        // A loop, because one large gain can pass several thresholds. With levels {100, 250}, xp
        // 260 takes level 1 to 3. The level stops at levels.length + 1.
        xp += n;
        while (level - 1 < levels.length && xp >= levels[level - 1]) level++;
    }

    /** Checks that the player has n coins; the plot then charges them when it is planted. */
    static boolean spendCoins(int n) { return coins >= n; }

    /**
     * Like spendCoins, this only checks; nothing is taken.
     */
    static boolean spendCash(int n) { return cash >= n; }

    /** Takes n coins; false and nothing taken when short. */
    static boolean chargeCoins(int n) {
        // All or nothing: a short purse is left unchanged.
        if (coins < n) return false;
        coins -= n;
        return true;
    }

    static boolean chargeCash(int n) {
        if (cash < n) return false;
        cash -= n;
        return true;
    }

    static boolean isUnlocked(int id) { return id >= 0 && id < unlocked.length && unlocked[id]; }

    static void unlockItem(int id) { if (id >= 0 && id < unlocked.length) unlocked[id] = true; }

    static boolean isFeatureOn(int f) { return isUnlocked(featureIds[f]); }

    // ----- storage -----

    /** Stored items; category 5 is the storage, which holds every item. */
    static void addItem(int cat, int item, int n) { items[item] += n; }

    static int itemCount(int item) { return item >= 0 && item < items.length ? items[item] : 0; }

    static int itemTotal(int cat) {
        int total = 0;
        // cat is not read; the total counts every item.
        for (int n : items) total += n;
        return total;
    }

    static int storageCapacity() { return storage; }

    /** Items on their way to the storage (drops still flying). */
    static void adjustStoredCount(int d) { pendingItemCount = Math.max(0, pendingItemCount + d); }

    /** With room again, the storage warning may show the next time it fills. */
    static void refreshStorage() { if (itemTotal(5) < storage) storageWarningShown = false; }

    /**
     * The count never goes below 0.
     */
    static void consumeItem(int amount, int item) { items[item] = Math.max(0, items[item] - amount); }

    static void addBonusItem(int n) { items[5] += n; }

    static void addSpecialItem(int n) { specialItems += n; }

    static void addCollectible(int n, int idx) { collectibles[idx] += n; }

    static void setCollectibleFound(boolean f, int idx) { if (idx >= 0 && idx < collectibles.length) collectibleFound[idx] = f; }

    /**
     * An index of 0..23.
     */
    static int randomCollectible() { return GLLib.random(0, collectibles.length); }

    /** Counts what the player does (item, amount, kind); quests and events read these tallies. */
    static void updateQuests(int item, int n, int kind) { tally(kind, item, n); }

    static void recordEvent(int item, int n, int kind) { tally(kind, item, n); }

    static void recordProduction(int item, int n, int kind, boolean mature) { tally(kind, item, n); }

    /**
     * Kind 2 with item 15 is key 2015. Items must stay below 1000, or one kind's tally runs into
     * the next.
     */
    private static void tally(int kind, int item, int n) { progress.merge(kind * 1000 + item, n, Integer::sum); }

    // ----- menus, messages and the timer panel -----

    /** The action an actor asks for: 0 plant, 1 harvest or collect, 4 feed or attend, 7 collect produce. */
    static void openMenu(int kind, GameActor a) {
        if (kind == 0) a.plantSeed();
        else if (kind == 1 && a.type == 49) a.harvestPlot();
        else if (kind == 1 && a.type == 52) a.collectWorkshop();
        else if (kind == 4) a.serveNeed();
        else if (kind == 7) a.collectProduct();
    }

    /** Mode 0 opens the seed menu for the focused plot; mode 1 is the harvest tool. */
    static void setCursorMode(int m) {
        // Mode 0 leaves menuMode as it is; chooseSeed sets it to 0 when a seed is picked.
        if (m == 0) seedMenuOpen = true;
        else menuMode = m;
    }

    /**
     * Only show with kind 0 opens the seed menu; any other call closes it.
     */
    static void showMenu(boolean show, int kind, int p) { seedMenuOpen = show && kind == 0; }

    /** The crops the player may plant: table 2's rows up to the player's level. */
    static int[] seedChoices() {
        int n = 0;
        // Table 2 must be loaded; missing rows are skipped.
        int[][] rows = DataTable.tables[2].rows;
        int[] out = new int[rows.length];
        for (int i = 0; i < rows.length; i++) if (rows[i] != null && rows[i][SEED_LEVEL] <= level) out[n++] = i;
        return java.util.Arrays.copyOf(out, n);
    }

    /** Takes crop sub as the seed, and plants it on the focused plot (charging its cost). */
    static void chooseSeed(int sub) {
        // Rows need columns 0..8: this reads up to 7, and drawSeedMenu reads the name at 8.
        int[] row = DataTable.tables[2].rows[sub];
        seedSubtype = sub;
        seedItemId = row[SEED_ITEM];
        seedLevel = row[SEED_LEVEL];
        seedCoinCost = row[SEED_COINS];
        seedCashCost = row[SEED_CASH];
        seedDuration = row[SEED_TIME];
        seedXp = row[SEED_XP];
        seedSprite = row[SEED_SPRITE];
        seedProduct = row[SEED_PRODUCT];
        seedCategory = 2;
        seedMenuOpen = false;
        // menuMode is set to 0 before onPlotTap, so the plot sees plant mode.
        menuMode = 0;
        if (focusedActor != null && focusedActor.type == 49) focusedActor.onPlotTap();
    }

    static void setGameState(int s) {
        // The top of the stack is replaced; nothing is pushed.
        stateStack[stateIndex] = s;
        // State 35 is the shortage message, with a cash or coin title; state 13 is the land offer
        // with the area's price.
        if (s == 35) showMessage(getText(popupUsesCash ? 901 : 900), popupText, 0, 0);
        else if (s == 13) showMessage(getText(902), replace(getText(903), "%d", "" + areaPrice()), 0, 0);
    }

    static void showMessage(String title, String body, int c, int d) {
        messageTitle = title;
        popupText = body;
        popupShown = true;
    }

    static void showMessageById(int t, int b, int c, int d) { showMessage(getText(t), getText(b), c, d); }

    static void showPopup(int t, int b, int c, int d) { showMessageById(t, b, c, d); }

    static void showNotice(int t, int c, int d) { showMessage(getText(t), "", c, d); }

    static void showDialog(int t, int b, int c, int d, int e) { showMessageById(t, b, c, d); }

    /** Selecting a growing actor opens its timer panel. */
    static void setSelection(boolean on, GameActor a) {
        // The percent and text stay empty until setTimerProgress runs.
        timerActor = on ? a : null;
        timerPercent = 0;
        timerText = "";
    }

    static boolean isTimerPanelOpen() { return timerActor != null; }

    static void setTimerProgress(int elapsed, int total) {
        int left = Math.max(0, total - elapsed);
        // A total of 0 or less reads as done (100 percent). Elapsed 30 of 120 gives 25.
        timerPercent = total <= 0 ? 100 : Math.min(100, elapsed * 100 / total);
        // There is no zero padding: 3725 seconds left shows as "1:2:5".
        timerText = left / 3600 + ":" + left / 60 % 60 + ":" + left % 60;
        timerLeft = left;
    }

    /** The icon of a timer: 0 up to a minute, 1 up to an hour, 2 longer. */
    static int timerIconFor(int secs) { return secs <= 60 ? 0 : secs <= 3600 ? 1 : 2; }

    /** Cash that finishing the open timer now costs: one per started 10 minutes. */
    static int finishCost() { return Math.max(1, (timerLeft + 599) / 600); }

    /** Finishes the open timer at once for cash; when short, nothing is taken and the not-enough-cash popup shows. */
    static boolean finishTimerNow() {
        if (timerActor == null) return false;
        // 601 seconds left cost 2; 0 seconds still cost 1.
        if (!chargeCash(finishCost())) {
            shortOf(finishCost(), true);
            return false;
        }
        // The actor's timer ends before the panel closes.
        timerActor.finishTimer();
        setSelection(false, null);
        return true;
    }

    // ----- hints, the tutorial, deliveries and orders (nothing in the game data drives them); nearness; leaving -----

    static boolean canHighlight(GameActor a) { return true; }

    static void clearHint() {}

    static int gridSelectionFrame(int w, int h) { return 16; }

    static boolean isDeliveryActive() { return false; }

    /**
     * Near means within 100 world units on both axes, a square rather than a circle.
     */
    static boolean isNear(GameActor a, GameActor b) { return Math.abs(a.x - b.x) < 100 && Math.abs(a.y - b.y) < 100; }

    static boolean isOrderReady() { return false; }

    static int tutorialIndex() { return -1; }

    /** An actor leaves the farm: the ground it blocked opens. */
    static void unregister(GameActor a) {
        if (a.type == 48 || a.type == 50 && !a.hasFlags(1)) mark(a, 0);
    }

    // ----- redeem codes (FederationHandler) -----

    /** The redeem server's reply to a good code: the cash it grants, credited and shown on the HUD. */
    public static void processResponse(String result) { addCash(Integer.parseInt(result.trim())); }

    /** A tap on the HUD's cash box opens the redeem dialog. */
    private static boolean redeemTapped() {
        // Slot 6 is the cash box drawn by drawHud. Before the first drawHud it reads as position
        // 0, 0.
        int[] box = hudLayout[1][6];
        // The same 122 x 28 size that drawHud fills.
        if (touchX < box[2] || touchX >= box[2] + 122 || touchY < box[3] || touchY >= box[3] + 28) return false;
        FederationHandler.showBillingDialog();
        return true;
    }

    // ----- purchases: the cash pack, bought through the carriers, Alipay or a prepaid card (com.gl.mul.billing) -----

    static final mm.purchasesdk.Purchase chinaPayer = new mm.purchasesdk.Purchase();
    static final BillingPurchaseListener payCallback = new BillingPurchaseListener();
    static final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Index 0 of itemAmounts and of each code list is the same pack; currentItemIndex picks it in
     * all of them.
     */
    static final int[] itemAmounts = {50};
    static String itemName = "50 cash", itemPrice = "10", unipayCode;
    static com.gl.mul.billing.PayOrder currentOrder;
    static boolean alipayRetry;
    static android.app.Activity chinaActivity, unipayActivity;

    static String[] itemCodes() { return new String[] {"cash50"}; }

    static String[] telecomAliases() { return new String[] {"cash50"}; }

    static String[] leasePaycodes() { return new String[] {"001"}; }

    static String[] leaseCustomCodes() { return new String[] {"cash50"}; }

    static int currentItemIndex() { return 0; }

    /** Opens the purchase of the cash pack: the choice of payment shows over the game. */
    static void buyCash() {
        // Cleared first, so closing the next popup does not start another purchase.
        popupUsesCash = false;
        android.app.Activity activity = ActivityHolder.getActivity();
        currentOrder = new com.gl.mul.billing.PayOrder(activity.getString(com.solsatra.android.GAND.GloftGF2H.R.string.billing_server),
                itemCodes()[currentItemIndex()], itemName, itemPrice);
        com.gl.mul.billing.MulBilling.pay(activity, currentOrder, new ChinaBillingCallbacks(), paid -> {
            // The cash is granted only in this callback, after the payment is reported.
            grantItem(itemAmounts[currentItemIndex()]);
            notify(23, replace(getText(844), "%item", itemName));
        });
    }

    /** A paid purchase: the pack's cash. */
    static void grantItem(int amount) { addCash(amount); }

    /** A purchase's outcome (23 paid, 24 and 27 failed) shown to the player. */
    static void notify(int kind, String message) { showMessage("", message, kind, 0); }

    // ----- buildings, events, day and night, sound, visiting a neighbour, keeping progress -----

    /** Night runs from NIGHT_FROM to NIGHT_TO o'clock; a daily building is ready again after a day. */
    static final int NIGHT_FROM = 20, NIGHT_TO = 6, DAY_SECONDS = 86400;
    /** Sound channels: effects, music, animals. */
    static final int CH_EFFECTS = 0, CH_MUSIC = 1, CH_ANIMALS = 2;
    /** The app's private file that keeps the player's farm. */
    static final String SAVE = "farm";
    static long bonusTime;
    static int eventIndex;
    static SocialUser neighbour;
    private static int eventDelay, eventInterval, lastEventMode;
    private static int[] eventKinds = {}, soundLengths = new int[62];
    /**
     * Indexed by channel; play and isChannelBusy use CH_EFFECTS, CH_MUSIC and CH_ANIMALS.
     */
    private static long[] channelEnds = new long[8];
    private static boolean night, saveNeeded;
    private static String[] homeFarm;
    private static GameActor lastBuilt;
    /**
     * Keyed by identity: each actor maps to the params of its own farm line.
     */
    private static final java.util.Map<GameActor, int[]> built = new java.util.IdentityHashMap<>();

    /** Each frame: day and night, events, the sound channels, and saving when asked. */
    private static void updateWorld() {
        // This changes once per switch between day and night and marks the sky and ground for
        // redrawing.
        if (isNight() != night) {
            night = !night;
            skyDirty = groundDirty = true;
        }
        updateEvents();
        // A channel past its computed end that AnimatedLayer still reports as playing is handed to
        // hideLayer.
        for (int ch = 0; ch < GameConfig.maxChannels; ch++)
            if (!isChannelBusy(ch) && AnimatedLayer.isPlaying(ch)) AnimatedLayer.hideLayer(ch, true);
        AnimatedLayer.pump();
        // While visiting, a pending save waits until the player is home.
        if (saveNeeded && visitMode == 0) save();
    }

    static boolean isNight() {
        // Uses the local hour: 20:00 to 05:59 is night.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now());
        int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
        return hour >= NIGHT_FROM || hour < NIGHT_TO;
    }

    // ----- buildings -----

    /** Birds and such show by day. */
    static boolean isAmbientActive() { return !isNight(); }

    /** The market is busy while the merchant is here. */
    static boolean isMarketActive() { return eventMode == 2; }

    /**
     * After restore, bonusTime 0 means the bonus is ready at once.
     */
    static boolean hasBonusReady() { return now() >= bonusTime; }

    /** A notified building gives what it shows: the daily reward's coins, or the bonus's boost of plots and workshops. */
    static void onBuildingTap(GameActor a) {
        // Only at home, and only a building showing its notice, gives anything.
        if (visitMode != 0 || !a.notified) return;
        int value = DataTable.tables[3].rows[a.subtype][0];
        if (a.subtype == 14) {
            // Boost starts are in seconds; the duration is the building's value from table 3.
            boostStarts[boostCount % boostStarts.length] = now() / 1000;
            boostDurations[boostCount % boostStarts.length] = value;
            boostCount = Math.min(boostCount + 1, boostStarts.length);
            GameActor.markAllBoosted();
            // The bonus is ready again after 86 400 000 ms.
            bonusTime = now() + DAY_SECONDS * 1000L;
        } else {
            // Other buildings drop their value where they stand and restart their timer.
            GameActor.createActor(47, 3, new int[] {0, 0, 14}).setupDrop(a.x, a.y, 37, 1000, false, false, value);
            a.timerStart = now() / 1000;
        }
        a.notified = false;
        a.clearFlags(16);
        a.removeIcon();
        setSaveNeeded(true);
    }

    // ----- events -----

    /** Starts the next event (the farm data's kinds in turn) when its time has come; times the one after when it has ended. */
    private static void updateEvents() {
        // Events stop while visiting.
        if (visitMode != 0) return;
        // When an event ends (the mode goes back to 0), the next is due eventInterval seconds
        // later: 600 means ten minutes.
        if (eventMode == 0 && lastEventMode != 0) {
            nextEventTime = now() + eventInterval * 1000L;
            setSaveNeeded(true);
        }
        lastEventMode = eventMode;
        // An event starts only after startupDone, with kinds in the farm data, and once its time
        // has come.
        if (eventMode != 0 || !startupDone || eventKinds.length == 0 || now() < nextEventTime) return;
        // Kinds are used in turn and wrap around: kind 1 starts a wave, any other kind the
        // merchant.
        if (eventKinds[eventIndex++ % eventKinds.length] == 1) GameActor.startWave();
        else GameActor.startMerchantEffect();
        // Recorded after the start, so the check above compares against the mode this start set.
        lastEventMode = eventMode;
    }

    /** The merchant has gone: its sparkles go with it. */
    static void stopEvent() {
        for (GameActor a = GameActor.actorLists[1]; a != null; a = a.next)
            if (a.type == 24) a.type = -1;
    }

    // ----- sound -----

    /** Opens the sound channels and loads the clips of the sound pack; a clip's length comes from its WAV header. */
    static void initSound() {
        AnimatedLayer.initChannels(GameConfig.maxChannels);
        openPack("/sounds");
        for (int i = 0; i < soundLengths.length; i++) {
            byte[] clip = GLLib.packEntry(i);
            // This reads the standard 44-byte WAV header: the byte rate is at 28 and the data size
            // at 40, both u32. 88200 bytes at 44100 bytes a second last 2000 ms. Clips under 44
            // bytes get 0.
            int rate = clip == null || clip.length < 44 ? 0 : GLLib.readUnsignedShort(clip, 28) | GLLib.readUnsignedShort(clip, 30) << 16;
            soundLengths[i] = rate == 0 ? 0 : (int) ((GLLib.readUnsignedShort(clip, 40) | (long) GLLib.readUnsignedShort(clip, 42) << 16) * 1000 / rate);
        }
        closePack();
        // Only clips with a known length are loaded; the others never play.
        for (int i = 0; i < soundLengths.length; i++)
            if (soundLengths[i] > 0) AnimatedLayer.loadSound("/sounds", i, false, 0);
        closePack();
    }

    static void playSound(int id) { play(CH_EFFECTS, id, 1); }

    static void playAnimalSound(int id) { play(CH_ANIMALS, id, 1); }

    /**
     * A looping track has loop count 0, which means without end.
     */
    static void playMusic(int id, boolean loop) { play(CH_MUSIC, id, loop ? 0 : 1); }

    /** Schedules a clip on a channel (0 loops: without end); the channel is busy for the clip's length, sound on or off. */
    private static void play(int ch, int id, int loops) {
        // Ids outside 0..61 are ignored.
        if (id < 0 || id >= soundLengths.length) return;
        // The busy time is tracked even with sound off. A 2000 ms clip with loops 2 keeps the
        // channel busy for 4 s; loops 0 keeps it busy until the next play on that channel.
        channelEnds[ch] = loops == 0 ? Long.MAX_VALUE : now() + (long) soundLengths[id] * loops;
        if (SoundOptions.enabled) AnimatedLayer.scheduleSound(ch, id, loops, 100, 0);
    }

    static boolean isChannelBusy(int ch) { return now() < channelEnds[ch]; }

    // ----- visiting a neighbour -----

    private static final int VISIT_X = 8, VISIT_W = 122, VISIT_H = 28;

    /**
     * 8 pixels above the bottom edge.
     */
    private static int visitY() { return GLLib.canvasHeight - VISIT_H - 8; }

    /** The plainest control: a button at the bottom left visits the neighbour, and there, goes home. */
    private static void drawVisitButton() {
        GLLib.setColor(visitMode == 0 ? 0xFF2B2B2B : 0xFF205080);
        GLLib.fillRect(VISIT_X, visitY(), VISIT_W, VISIT_H);
        drawText(visitMode == 0 ? "VISIT" : "HOME", VISIT_X + 8, visitY() + 6, 0, 0, 0, 0, 20, 0, false, false);
        if (neighbour != null) drawText(neighbour.getName(), VISIT_X + VISIT_W + 8, visitY() + 6, 0, 0, 0, 0, 20, 0, false, false);
    }

    private static boolean onVisitButton() {
        // The button does nothing during an event.
        if (touchX < VISIT_X || touchX >= VISIT_X + VISIT_W || touchY < visitY() || touchY >= visitY() + VISIT_H || eventMode != 0) return false;
        if (visitMode == 0) visit(); else goHome();
        return true;
    }

    /** Keeps the player's farm (drops still flying are credited) and builds the neighbour's that the social network gives. */
    static void visit() {
        neighbour = new SocialUser();
        String farm = text("/neighbour");
        // The name is the text between the first space and the first newline; the file must have
        // both, or substring throws.
        neighbour.setName(farm.substring(farm.indexOf(' ') + 1, farm.indexOf('\n')));
        neighbour.setProperty(SAVE, farm);
        // Order matters: drops are credited, the home lines are kept, and the save runs while
        // visitMode is still 0, so it writes the home farm.
        GameActor.collectPendingDrops();
        homeFarm = farmLines();
        save();
        visitMode = 1;
        buildFarm(((String) neighbour.getProperty(SAVE)).split("\n"));
    }

    /** Leaves the neighbour's farm: the player's is built again as it was left. */
    static void goHome() {
        // Drops are collected before the farm is rebuilt.
        GameActor.collectPendingDrops();
        visitMode = 0;
        neighbour = null;
        // homeFarm holds the = lines too, so each actor gets its state back.
        buildFarm(homeFarm);
        homeFarm = null;
    }

    // ----- keeping progress -----

    static void setSaveNeeded(boolean b) { saveNeeded = b; }

    private static void built(GameActor a, int[] params) {
        built.put(a, params);
        // Kept so the = line that follows goes to this actor.
        lastBuilt = a;
    }

    /** The farm's actors as lines: "type subtype params" where they stand now, then "= state fields" of the one before. */
    static String[] farmLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Only lists 0 and 1 are saved.
        for (int list = 0; list < 2; list++)
            for (GameActor a = GameActor.actorLists[list]; a != null; a = a.next) {
                int[] p = built.get(a);
                // Actors not built from a farm line, or gone (type below 0), are skipped.
                if (p == null || a.type < 0) continue;
                StringBuilder l = new StringBuilder().append(a.type).append(' ').append(a.subtype);
                // Params 0 and 1 are the position and are written where the actor stands now; the
                // rest as built.
                for (int i = 0; i < p.length; i++) l.append(' ').append(i == 0 ? a.x : i == 1 ? a.y : p[i]);
                lines.add(l.toString());
                // need and notice flags (4, 16, 256) are raised again by the actors' own timers
                lines.add("= " + a.state + " " + (a.flags & ~(4 | 16 | 256)) + " " + a.spriteId + " " + a.frame + " " + a.itemId
                        + " " + a.productItem + " " + a.xpReward + " " + a.plotCategory + " " + a.growDuration + " " + a.plantTime
                        + " " + a.craftStart + " " + a.craftDuration + " " + a.timerStart + " " + a.needStart + " " + a.needInterval
                        + " " + a.feedCount + " " + a.growthStart + " " + a.growthDuration);
            }
        return lines.toArray(new String[0]);
    }

    /** Gives the actor built last the state of its "=" line. */
    private static void restoreState(String[] f) {
        GameActor a = lastBuilt;
        // A line with fewer than 18 values leaves the actor as built.
        if (a == null || f.length < 19) return;
        long[] v = new long[f.length - 1];
        for (int i = 1; i < f.length; i++) v[i - 1] = Long.parseLong(f[i]);
        // Plots and workshops take their state through their setters; type 54 keeps the state it
        // was built with.
        if (a.type == 49) a.setPlotState((int) v[0]);
        else if (a.type == 52) a.setWorkshopState((int) v[0]);
        else if (a.type != 54) a.state = (int) v[0];
        a.flags = (int) v[1];
        a.spriteId = (int) v[2];
        a.frame = (int) v[3];
        a.itemId = (int) v[4];
        a.productItem = (int) v[5];
        a.xpReward = (int) v[6];
        a.plotCategory = (byte) v[7];
        a.growDuration = (int) v[8];
        a.plantTime = v[9];
        a.craftStart = v[10];
        a.craftDuration = (int) v[11];
        a.timerStart = v[12];
        a.needStart = v[13];
        a.needInterval = (int) v[14];
        a.feedCount = (int) v[15];
        a.growthStart = v[16];
        a.growthDuration = (int) v[17];
    }

    /** Writes the player's farm to the app's private file: purse, progress, storage, items, then the actors' lines. */
    static void save() {
        StringBuilder out = new StringBuilder();
        out.append("purse ").append(coins).append(' ').append(cash).append('\n');
        out.append("progress ").append(xp).append(' ').append(level).append(' ').append(expansionLevel).append(' ')
                .append(nextEventTime).append(' ').append(eventIndex).append(' ').append(bonusTime).append('\n');
        for (int i = 0; i < boostCount; i++) out.append("boost ").append(boostStarts[i]).append(' ').append(boostDurations[i]).append('\n');
        out.append("storage ").append(storage).append(' ').append(specialItems).append("\nstored");
        for (int n : items) out.append(' ').append(n);
        out.append("\ncollectibles");
        for (int n : collectibles) out.append(' ').append(n);
        out.append("\nunlocked");
        for (int i = 0; i < unlocked.length; i++) if (unlocked[i]) out.append(' ').append(i);
        out.append('\n');
        // While visiting, the home lines kept at visit time are written, not the neighbour's
        // actors.
        for (String line : visitMode == 0 ? farmLines() : homeFarm) out.append(line).append('\n');
        // Mode 0 is Context.MODE_PRIVATE; each save replaces the whole file.
        try (java.io.OutputStream o = ActivityHolder.getActivity().openFileOutput(SAVE, 0)) {
            o.write(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            // A failed save is only logged. saveNeeded is still cleared, so it is not retried
            // every frame.
            log("not saved: " + e);
        }
        saveNeeded = false;
    }

    /** Reads the events line of the farm data, then the saved farm with its purse and progress; a first start gets the starting farm. */
    static String[] restore(String[] farm) {
        // The events line comes from the farm data, not from the save.
        for (String line : farm) {
            String[] f = line.trim().split("\\s+");
            if (!f[0].equals("events")) continue;
            eventDelay = Integer.parseInt(f[1]);
            eventInterval = Integer.parseInt(f[2]);
            eventKinds = new int[f.length - 3];
            for (int i = 3; i < f.length; i++) eventKinds[i - 3] = Integer.parseInt(f[i]);
        }
        // Reset first, so values a save lacks read as 0.
        visitMode = eventMode = lastEventMode = eventIndex = boostCount = expansionLevel = 0;
        bonusTime = 0;
        String saved;
        try (java.io.InputStream in = ActivityHolder.getActivity().openFileInput(SAVE)) {
            saved = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Without a save, the starting farm is used and the first event comes eventDelay
            // seconds after now.
            nextEventTime = now() + eventDelay * 1000L;
            return farm;
        }
        // The saved lines are also the farm lines; buildFarm skips their keyword lines.
        String[] lines = saved.split("\n");
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            long[] v = new long[f.length];
            // Every word after the first must be a number, or parseLong throws; v[0] stays 0.
            for (int i = 1; i < f.length; i++) v[i] = Long.parseLong(f[i]);
            if (f[0].equals("purse")) {
                coins = (int) v[1];
                cash = (int) v[2];
            } else if (f[0].equals("progress")) {
                xp = (int) v[1];
                level = (int) v[2];
                expansionLevel = (int) v[3];
                nextEventTime = v[4];
                eventIndex = (int) v[5];
                bonusTime = v[6];
            } else if (f[0].equals("boost")) {
                // At most four boost lines fit in the arrays.
                boostStarts[boostCount] = v[1];
                boostDurations[boostCount++] = v[2];
            } else if (f[0].equals("storage")) {
                storage = (int) v[1];
                specialItems = (int) v[2];
            } else if (f[0].equals("stored") || f[0].equals("collectibles")) {
                int[] to = f[0].equals("stored") ? items : collectibles;
                // Extra values are ignored; a short line leaves the later entries as they were.
                for (int i = 1; i < f.length && i <= to.length; i++) to[i - 1] = (int) v[i];
            } else if (f[0].equals("unlocked")) {
                // This line replaces the whole unlock table; ids must be below 256.
                java.util.Arrays.fill(unlocked, false);
                for (int i = 1; i < f.length; i++) unlocked[(int) v[i]] = true;
            }
        }
        return lines;
    }

    // ----- animals, workshops, obstacles, selling and moving, land -----

    /** The HUD's tool buttons set toolMode: move or sell the object tapped next. */
    static final int TOOL_MOVE = 0, TOOL_SELL = 1, TOOL_W = 70;
    /** The buy button of the land offer, in the lower right of the message panel. */
    static final int BUY_W = 110, BUY_Y = 228;
    /** The object being moved: the next tap on free ground places it. */
    static GameActor moving;

    /** An actor of the farm takes its values from its row: animals 0, decorations 4, workshops 5, obstacles 11. */
    static void setup(GameActor a) {
        if (a.type == 54) {
            int[] row = DataTable.tables[0].rows[a.subtype];
            a.itemId = row[1];
            a.productValue = row[7];
            a.soundId = (byte) row[12];
            a.feedsToMature = row[14];
            a.bonusReward = row[16];
            a.feedAmount = row[23];
            a.feedItem = (short) row[25];
            // Animals start their need timer on setup; those with flag 32 also start growing.
            a.resetNeedTimer();
            if (a.hasFlags(32)) a.startGrowth();
        } else if (a.type == 52) {
            int[] row = DataTable.tables[5].rows[a.subtype];
            a.itemId = row[0];
            a.productItem = row[1];
            a.craftDuration = row[2];
            a.xpReward = row[3];
        } else if (a.type == 20 || a.type == 48) {
            // Decorations (20) read table 4 and obstacles (48) read table 11, both at column 0.
            a.itemId = DataTable.tables[a.type == 20 ? 4 : 11].rows[a.subtype][0];
        }
    }

    /** A tap on a tool button, with a tool, or on an animal, workshop or obstacle; false leaves it to the rest. */
    static boolean tapFarm(GameActor t) {
        // The two tools cover the right 140 pixels: with width 640, x 500..569 is Move (0) and
        // 570..639 is Sell (1), as drawTools draws them.
        int tool = (touchX - (GLLib.canvasWidth - 2 * TOOL_W)) / TOOL_W;
        if (touchY < 40 && touchX >= GLLib.canvasWidth - 2 * TOOL_W) {
            // Tapping the active tool turns it off; any tool tap cancels a move.
            toolMode = toolMode == tool ? -1 : tool;
            moving = null;
        } else if (moving != null) {
            // A move in progress takes the next tap, whatever lies under it.
            place();
        } else if (toolMode == TOOL_SELL) {
            if (t != null && t.getSellValue() > 0) t.sell();
        } else if (toolMode == TOOL_MOVE) {
            // Only decorations (type 20) can be moved.
            if (t != null && t.type == 20) t.beginMove();
        } else if (t == null) {
            // false hands taps on empty ground back to tap.
            return false;
        } else if (t.type == 54) {
            t.onAnimalTap();
        } else if (t.type == 52) {
            if (t.state == 3) t.onWorkshopTap();
            else {
                menuMode = -1;
                t.onWorkshopSelect();
            }
        } else if (t.type == 48) {
            clear(t);
        } else {
            return false;
        }
        return true;
    }

    static void beginMove(GameActor a) { moving = a; }

    /** Places the moved object on the tapped tile if its footprint there is free, owned ground. */
    private static void place() {
        int[] tile = new int[2], world = new int[2];
        screenToWorld(new int[] {touchX, touchY}, world);
        worldToTile(world, tile);
        // Centred the same way as mark.
        int left = tile[0] - (moving.width >> 1), top = tile[1] - (moving.height >> 1);
        for (int y = top; y < top + moving.height; y++)
            for (int x = left; x < left + moving.width; x++)
                if (!isWalkable(x, y)) return;
        tileToWorld(tile, world);
        moving.x = moving.targetX = world[0];
        moving.y = moving.targetY = world[1];
        moving.state = 0;
        moving = null;
    }

    /** Clearing an obstacle costs the coins of its row (column 2). */
    static void clear(GameActor t) {
        int cost = DataTable.tables[11].rows[t.subtype][2];
        if (chargeCoins(cost)) t.clearObstacle();
        else shortOf(cost, false);
    }

    /** The offer of state 13 is closed by a tap; a tap on its button buys the selected area. */
    private static void tapOffer() {
        // The offer closes on any tap; a tap on the button also buys.
        stateStack[stateIndex] = 0;
        if (touchX >= buyX() && touchX < buyX() + BUY_W && touchY >= BUY_Y && touchY < BUY_Y + 34) buyArea();
    }

    /**
     * The message panel is 460 wide and centred; the button sits 10 pixels inside its right edge.
     * With width 640 it covers 430..539.
     */
    private static int buyX() { return (GLLib.canvasWidth + 460) / 2 - BUY_W - 10; }

    static int areaPrice() { return DataTable.tables[6].rows[selectedArea][0]; }

    /** Buys the selected area for the coins of its row in table 6: it is owned, its ground walkable. */
    static void buyArea() {
        int price = areaPrice();
        if (!chargeCoins(price)) {
            shortOf(price, false);
            return;
        }
        // max, so buying a lower area never lowers expansionLevel.
        expansionLevel = Math.max(expansionLevel, selectedArea);
        areaPrompted[selectedArea] = true;
        areaHighlighted = false;
        GameActor.updateAreaVisibility(1);
    }

    /** The popup that tells how many more coins (or cash) a price needs, as GameActor's plantSeed shows it. */
    private static void shortOf(int price, boolean inCash) {
        // Shows what is missing: a price of 500 with 320 coins gives "180".
        popupText = replace(getText(inCash ? 381 : 379), "%d", formatNumber(price - (inCash ? cash() : coins()), numberFormat, " "));
        popupId = inCash ? 20 : 19;
        popupUsesCash = inCash;
        // State 35 opens the shortage message built above.
        setGameState(35);
    }

    /** The buy button in the offer's message panel. */
    private static void drawBuyButton() {
        GLLib.setColor(0xFF30A050);
        GLLib.fillRect(buyX(), BUY_Y, BUY_W, 34);
        drawText(getText(908), buyX() + BUY_W / 2, BUY_Y + 9, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
    }

    private static void drawTools() {
        String[] labels = {"Move", "Sell"};
        for (int i = 0; i < 2; i++) {
            int x = GLLib.canvasWidth - (2 - i) * TOOL_W;
            GLLib.setColor(toolMode == i ? 0xFFE0A020 : 0xFF2B2B2B);
            GLLib.fillRect(x + 2, 6, TOOL_W - 4, 28);
            drawText(labels[i], x + TOOL_W / 2, 12, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        }
    }
}
