package com.solsatra.android.GAND.GloftGF2H.S480x320;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solsatra.android.wrapper.ActivityHolder;
import com.solsatra.android.wrapper.FederationHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's controller and world: it loads the data and sprites, builds the farm through
 * GameEntity, runs the frame loop on the main looper (time, pointer state, camera, taps, update,
 * draw, HUD) and keeps the state that GameEntity reads and changes. The world is a 96 by 96 grid of
 * 16-pixel tiles; the camera entity holds the world position of the screen's top-left corner.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * 96 tiles of 16 pixels make 1536 world pixels a side. A delay of 16 ms aims at about 62
     * frames a second.
     */
    static final int TILE = 16, GRID = 96, FRAME_MS = 16;

    static SpriteSheet[] sheets, extraSheets;
    static GameEntity focusEntity, selectedEntity, pressedEntity, hoverEntity, pendingResult;
    static GameEntity[] opEntities = new GameEntity[8];
    static int zoomPercent = 100, screenId = -1, mode, opIndex, msgType, touchMode = -1, phase, touchX, touchY,
            dragX, dragY, prevDragX, prevDragY, zoneX, zoneY, promptId, soundPauseFrames, soundPauseLimit = 100, level = 1,
            stepIndex, lockCounter, offeredZone, pendingChoice = -1, pendingSlots, orderStep, requiredLevel, timerCount,
            touchDownLock, featureFlags, hudPercent, inertia = 300, numberUnits = 3;
    static int argItem, argDuration, argCoins, argCoinPrice, argGemPrice, argEntityId, argKind, argSpriteId;
    static byte argTimerByte;
    static int[] unlockIds = new int[32], dropChances = new int[32], moveModes = new int[16], opModes = new int[8],
            slotIds = new int[16], lastSpawnIds = new int[8], levelThresholds = {2, 5, 10}, itemSprites = new int[128],
            itemFrames = new int[128];
    static short[] itemSpriteIds = new short[128];
    static int[][][] hudLayout;
    static byte[] pathMap;
    static boolean clearPending = true, redrawPending, soundPause, skipFlag, wanderStarted, tutorialDone, tutorialHint,
            slotsWarned, returnToMenu, msgFlag, msgShown, dragLocked, zoneOfferPending;
    /** Owned zones (zone numbers as getZoneAt gives them). */
    static boolean[] ownedZones = new boolean[9];
    static long lastNowMs, cutoffMs = Long.MAX_VALUE;
    static long[] timerDurations = new long[4], timerOffsets = new long[4];
    static String msgText, hudTimeText = "";

    /** The guide entity (kind 42) that taps on open ground send walking. */
    static GameEntity guide;
    static int coins, gems, xp;
    private static String[] texts = {};
    private static byte[] pack;
    /** The ground map's tiles: 0 far meadow, 1 grass, 2 land not owned yet, 255 sky. */
    private static byte[] ground;
    /**
     * The sheets that createSprite has queued for the next setSpriteReady.
     */
    private static final ArrayList<int[]> spriteQueue = new ArrayList<>();
    private static int touchMs;

    private final GloftGF2H midlet;
    private final Display display;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long lastFrame;

    Game(GloftGF2H midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /** Shows the game, loads the world the first time, and starts the frame loop. */
    void start() {
        // The activity is registered before anything reads ActivityHolder, as openResource and
        // prefs do.
        ActivityHolder.setActivity(midlet);
        FederationHandler.resolution = 1;
        display.setCurrent(this);
        // The view size is read after setCurrent, once this canvas is showing.
        GLLib.viewWidth = getWidth();
        GLLib.viewHeight = getHeight();
        // Only the first start loads; a later start keeps the world in memory.
        if (GameEntity.entityLists == null) {
            load();
        }
        running = true;
        lastFrame = SystemClock.uptimeMillis();
        // Removing first keeps a second start from running two loops.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    /** Stops the loop; drops still flying are credited first, then progress is kept. */
    void stop() {
        // Once running is false, a frame that is already posted returns at once.
        running = false;
        handler.removeCallbacks(this);
        // Every channel is stopped and the queue pumped, so no sound goes on after the loop.
        for (int ch = 0; ch < channelEnds.length; ch++) SpriteInstance.stopSound(ch);
        SpriteInstance.pumpSounds();
        // Drops are credited before the drop list (list 3) is emptied; otherwise their rewards
        // would be lost.
        GameEntity.creditDrops();
        while (GameEntity.entityLists[3] != null) GameEntity.entityLists[3].unlink();
        save();
    }

    /** One frame: time and pointer state, camera and taps, the entities, then the picture. */
    @Override
    public void run() {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        // The real elapsed time is used, because FRAME_MS is only the smallest gap between frames.
        GLLib.nextFrame((int) (now - lastFrame));
        lastFrame = now;
        update();
        repaint();
        // Posted after the work, so frames are FRAME_MS apart plus the frame's own time.
        handler.postDelayed(this, FRAME_MS);
    }

    private static void update() {
        // The last frame's point, kept for this frame's drag delta.
        prevDragX = dragX;
        prevDragY = dragY;
        touchX = dragX = GLLib.touchX;
        touchY = dragY = GLLib.touchY;
        // A new press resets the tap timer and the drag delta, so the jump from the last touch
        // point does not count as a drag.
        if (GLLib.pointerPressed(0)) {
            touchMs = 0;
            prevDragX = dragX;
            prevDragY = dragY;
        } else if (GLLib.pointerHeld(0) || GLLib.pointerReleased(0)) {
            // Time keeps counting through the release frame.
            touchMs += GLLib.frameTime;
        }
        wanderStarted = false;
        // The camera moves before taps are handled, so transformPoint uses this frame's position.
        focusEntity.handleDrag();
        focusEntity.stepMotion();
        // A tap is a release within 50 ms of the press. A tap on the gems opens the redeem dialog
        // and goes no further.
        if (GLLib.pointerReleased(0) && touchMs < 50 && !redeemTapped()) {
            // The button's height (22) serves as its bottom edge, since the buttons start at y 1.
            // They reach the right edge of the 480-wide screen. The HUD buttons are tested before
            // any open screen.
            if (touchY < VISIT_BUTTON[3] && touchX >= VISIT_BUTTON[0] && screenId == -1) {
                toggleVisit();
            } else if (touchY < SELL_BUTTON[3] && touchX >= SELL_BUTTON[0] && screenId == -1 && mode == 0) {
                selling = !selling;
            } else if (screenId == SEED_MENU) {
                seedMenuTap();
            } else if (screenId == ZONE_OFFER) {
                zoneOfferTap();
            } else if (screenId == MESSAGE) {
                showScreen(-1);
                slotsWarned = false;
                pendingChoice = -1;
            } else if (selectedEntity != null && touchY >= PANEL_Y && touchX >= 100 && touchX < 380) {
                finishSelected();
            } else if (screenId == -1) {
                // The selection is cleared before picking, so a tap anywhere else deselects.
                setSelectedEntity(false, null);
                GameEntity picked = GameEntity.pickCurrentEntity();
                // A tap on open ground drops any chosen action and sends the guide there.
                if (picked == null) {
                    pendingChoice = -1;
                    if (guide != null) guide.handleTap();
                } else {
                    tapEntity(picked);
                }
            }
        }
        GameEntity.updateAll();
        GameEntity.resortEntities(1);
        // A channel whose clip length has run out is stopped, keeping isChannelBusy and the player
        // in step.
        for (int ch = 0; ch < channelEnds.length; ch++) {
            if (!isChannelBusy(ch) && SpriteInstance.isSoundPlaying(ch)) SpriteInstance.stopSound(ch);
        }
        SpriteInstance.pumpSounds();
    }

    @Override
    protected void paint(Graphics g) {
        GLLib.graphics = g;
        // The view is cleared to black first, so any area no entity covers stays black.
        GLLib.setColor(0);
        GLLib.fillRect(0, 0, GLLib.viewWidth, GLLib.viewHeight);
        GameEntity.drawAll();
        // Night shades the farm only, because the HUD and panels are drawn afterwards.
        if (isNightTime()) {
            GLLib.setAlphaColor(0x80101040);
            GLLib.fillAlphaRect(0, 0, GLLib.viewWidth, GLLib.viewHeight);
        }
        drawHud();
        if (selectedEntity != null) {
            // Both the text and the charge come from finishPrice, so the price shown is the price
            // paid.
            drawPanel(hudTimeText + "   finish: " + finishPrice() + " gems", 100, PANEL_Y, 280, 36);
        }
        if (screenId == SEED_MENU) drawSeedMenu();
        if (screenId == ZONE_OFFER) drawPanel("Buy this land: " + ZONE_PRICE + " coins", 140, 120, 200, 40);
        if (screenId == MESSAGE) drawPanel(msgText == null ? "" : msgText, 140, 120, 200, 40);
    }

    /** The top bar: coins, experience level and gems, each with its icon from extra sheet 1. */
    private static void drawHud() {
        GLLib.setAlphaColor(0xA0000000);
        GLLib.fillAlphaRect(0, 0, GLLib.viewWidth, 24);
        // hudLayout[1] holds x at [2] and y at [3], filled in load for icons 19, 24, 26 and 56.
        int[][] hud = hudLayout[1];
        // icons index hudLayout, and frames are cells of extra sheet 1.
        int[] icons = {19, 24, 26}, frames = {4, 33, 26};
        String[] values = {String.valueOf(coins), String.valueOf(getPlayerLevel()), String.valueOf(gems)};
        for (int i = 0; i < 3; i++) {
            int x = hud[icons[i]][2], y = hud[icons[i]][3];
            // A missing sheet leaves only the number.
            if (extraSheets[1] != null) extraSheets[1].drawCellAt(GLLib.graphics, frames[i], x, y, 0);
            drawTextAt(values[i], x + 20, y, 0, 0, 0, 0, 0, 0, false, false);
        }
        int[] b = VISIT_BUTTON;
        drawPanel(mode == 0 ? "Visit" : "Home", b[0], b[1], b[2], b[3]);
        // Sell shows only at home, since update takes its tap only there.
        if (mode == 0) drawPanel(selling ? "Selling" : "Sell", SELL_BUTTON[0], SELL_BUTTON[1], SELL_BUTTON[2], SELL_BUTTON[3]);
    }

    @Override
    protected void pointerPressed(int x, int y, int pointer) { GLLib.pointerEvent(pointer, 0, x, y); }

    @Override
    protected void pointerDragged(int x, int y, int pointer) { GLLib.pointerEvent(pointer, 1, x, y); }

    @Override
    protected void pointerReleased(int x, int y, int pointer) { GLLib.pointerEvent(pointer, 2, x, y); }

    // ---- loading

    /** An asset of this variant: "/9" is the file 9 in the variant's asset folder. */
    static InputStream openResource(String name) throws IOException {
        // An empty screenPath falls back to the 480x320 folder. A set one must end with '/'.
        String dir = ActivityHolder.screenPath.isEmpty() ? "480x320/" : ActivityHolder.screenPath;
        // The leading '/' is dropped, so "/text" opens the folder's "text".
        return ActivityHolder.getActivity().getAssets().open(dir + name.substring(1));
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = openResource(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static String readText(String name) throws IOException {
        return new String(readResource(name), "UTF-8");
    }

    /**
     * Texts ("id TAB text" lines), tables, the sprites and the starting farm ("/farm": "sprites" and
     * "ui" lines name the sheets of packs /9 and /11, the other lines are kind then createEntity's
     * parameters), the ground map (u16 columns, u16 rows, a tile a byte), then the kept progress.
     */
    private static void load() {
        // Both clocks are sampled together. nowMs then adds only the running clock's progress, so
        // changing the phone's time later does not move the game's clock.
        clockBase = System.currentTimeMillis();
        runBase = SystemClock.elapsedRealtime();
        // These are the defaults. restore overwrites them when progress was kept.
        coins = 500;
        gems = 10;
        xp = 0;
        level = 1;
        slots = 20;
        featureFlags = 3;
        java.util.Arrays.fill(items, 0);
        java.util.Arrays.fill(ownedZones, false);
        // Zones 0, 1, 3 and 4 are the top-left two by two zones, 64 by 64 tiles.
        for (int z : new int[] {0, 1, 3, 4}) ownedZones[z] = true;
        // Items 0 to 24 use sprite 1, frames 40 to 64.
        for (int i = 0; i < 25; i++) {
            itemSprites[i] = 1;
            itemFrames[i] = 40 + i;
        }
        zoomPercent = 100;
        screenId = -1;
        mode = 0;
        selling = false;
        pendingChoice = -1;
        slotsWarned = false;
        selectedEntity = pressedEntity = null;
        try {
            // Room for ids 0 to 999; a higher id throws.
            texts = new String[1000];
            for (String line : readText("/text").split("\n")) {
                int tab = line.indexOf('\t');
                // A line with no id before its tab (tab at 0) or with no tab is skipped.
                if (tab > 0) texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
            }
            DataTable.load(readText("/tables"));
            initSound();
            sheets = new SpriteSheet[150];
            extraSheets = new SpriteSheet[136];
            String[] farm = readText("/farm").split("\n");
            for (String line : farm) {
                String[] f = line.trim().split("\\s+");
                // Only "sprites" and "ui" lines load sheets here; entity lines wait for buildFarm.
                if (!f[0].equals("sprites") && !f[0].equals("ui")) continue;
                int table = f[0].equals("ui") ? 1 : 0;
                // The order is queue, open the pack, load, clear: setSpriteReady needs both the
                // queue and the open pack.
                for (int i = 1; i < f.length; i++) createSprite(table, Integer.parseInt(f[i]), 15, 0, 24, 0, -1);
                loadSpriteFile(table == 0 ? "/9" : "/11");
                setSpriteReady(table);
                // Clearing the queue keeps the next line from loading these sheets again.
                finishSprite();
            }
            byte[] map = readResource("/map");
            // Two little-endian u16s. E.g. bytes 60 00 60 00 give 96 by 96.
            int cols = (map[0] & 255) | (map[1] & 255) << 8, rows = (map[2] & 255) | (map[3] & 255) << 8;
            // buildFarm and ownZone index ground in rows of GRID tiles, so the map is taken to be
            // 96 wide with at least 96 rows.
            ground = java.util.Arrays.copyOfRange(map, 4, 4 + cols * rows);
            SpriteInstance.initLayer(0, sheets[0], ground, cols, rows);
            hudLayout = new int[2][80][4];
            // Each entry is an icon id, x and y on the top bar. Icon 26's x (the gems) is also
            // where redeemTapped's hot zone starts.
            int[][] hud = {{19, 8, 4}, {24, 120, 4}, {26, 200, 4}, {56, 200, 4}};
            for (int[] h : hud) {
                hudLayout[1][h[0]][2] = h[1];
                hudLayout[1][h[0]][3] = h[2];
            }
            // The farm is built first and then restored, so kept state lands on the built
            // entities.
            buildFarm("/farm");
            restore();
        } catch (IOException e) {
            // Missing game data ends the game, since nothing can run without it.
            throw new IllegalStateException("game data missing", e);
        }
    }

    /**
     * Builds a farm from its file's entity lines, with a path grid in which sky and far meadow
     * tiles and the footprints of buildings and obstacles that are not passable are blocked.
     */
    private static void buildFarm(String name) throws IOException {
        pathMap = new byte[GRID * GRID];
        for (int i = 0; i < pathMap.length; i++) {
            int tile = ground[i] & 255;
            // Sky (255) and far meadow (0) block walking. Unowned land (2) stays open here, and
            // isWalkable checks ownership.
            pathMap[i] = (byte) (tile == 255 || tile == 0 ? 1 : 0);
        }
        GameEntity.initEntityLists();
        for (String line : readText(name).split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (!f[0].matches("\\d+")) continue;
            int kind = Integer.parseInt(f[0]), subtype = Integer.parseInt(f[1]);
            int[] params = new int[f.length - 2];
            for (int i = 2; i < f.length; i++) params[i - 2] = Integer.parseInt(f[i]);
            GameEntity e = GameEntity.createEntity(kind, kind == 13 || kind == 10 ? 0 : 1, params);
            // A negative subtype keeps the id createEntity gave.
            if (subtype >= 0) e.entityId = subtype;
            // If the file has several camera or guide lines, the last one wins.
            if (kind == 13) focusEntity = e;
            if (kind == 42) guide = e;
            // Buildings and obstacles block their footprint unless they carry the passable flag 1.
            if ((kind == 50 || kind == 48) && !e.hasFlag(1)) block(e, 1);
            if (kind == 52) startCraft(e);
            if (kind == 54) {
                // Columns of the animal's table 0 row: 1 kind, 23 feed amount, 25 feed item, 12
                // sound.
                int[] row = DataTable.tables[0].rows[e.entityId];
                e.entityKind = row[1];
                e.feedAmount = row[23];
                e.feedItem = (short) row[25];
                e.soundId = (byte) row[12];
                e.resetIdleTimer();
                // Flag 32 starts the animal working at once.
                if (e.hasFlag(32)) e.startWork();
            }
        }
        GameEntity.updateVisibilityFlags(1);
        GameEntity.updateBadges();
    }

    /** Sets the footprint (width by height tiles around its tile) of e in the path grid to value. */
    private static void block(GameEntity e, int value) {
        int[] tile = new int[2];
        worldToTile(new int[] {e.x, e.y}, tile);
        // The footprint is centred on e's tile. Width 3 covers the tile and one on each side, and
        // width 2 covers the tile and the one before it. Tiles outside the grid are skipped.
        for (int y = tile[1] - (e.height >> 1); y < tile[1] - (e.height >> 1) + e.height; y++) {
            for (int x = tile[0] - (e.width >> 1); x < tile[0] - (e.width >> 1) + e.width; x++) {
                if (x >= 0 && y >= 0 && x < GRID && y < GRID) pathMap[y * GRID + x] = (byte) value;
            }
        }
    }

    /** Queues sheet index of table 0 (sheets) or 1 (extraSheets); the other arguments are load options. */
    static void createSprite(int table, int index, int flags, int a, int b, int c, int d) {
        spriteQueue.add(new int[] {table, index});
    }

    /** Opens a sprite pack: an int count, count + 1 int offsets, then the sprite files, one per index. */
    static void loadSpriteFile(String name) {
        try {
            pack = readResource(name);
        } catch (IOException e) {
            Log.e("Game", "no sprite pack " + name);
            pack = null;
        }
    }

    /** Loads the queued sheets of table from the open pack. */
    static void setSpriteReady(int table) {
        for (int[] q : spriteQueue) {
            if (q[0] != table || pack == null) continue;
            // Offsets are big-endian and follow the count, so sheet i spans offset i to offset i +
            // 1. E.g. index 0 reads bytes 4 and 8.
            int start = readInt(pack, 4 + 4 * q[1]), end = readInt(pack, 8 + 4 * q[1]);
            // An empty span means no sheet at that index, and the slot stays null.
            if (end <= start) continue;
            SpriteSheet sheet = new SpriteSheet();
            // The bytes are copied, so the pack can be dropped by finishSprite.
            sheet.loadFrame(java.util.Arrays.copyOfRange(pack, start, end), 0);
            (table == 0 ? sheets : extraSheets)[q[1]] = sheet;
        }
    }

    static void finishSprite() {
        spriteQueue.clear();
        pack = null;
    }

    static boolean isSpriteLoaded(int index) {
        return sheets[index] != null;
    }

    private static int readInt(byte[] b, int p) {
        // Big-endian, unlike the little-endian u16 values of the font and map.
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | (b[p + 3] & 255);
    }

    // ---- world

    /** The wall clock when the game loaded, and the running clock then. */
    private static long clockBase, runBase;

    /** Wall-clock time, advanced by the running clock (the host's clock) since the game loaded. */
    static long nowMs() {
        return clockBase + SystemClock.elapsedRealtime() - runBase;
    }

    static void worldToTile(int[] world, int[] tile) {
        // floorDiv, so world -1 is tile -1, not 0.
        tile[0] = Math.floorDiv(world[0], TILE);
        tile[1] = Math.floorDiv(world[1], TILE);
    }

    /** The centre of the tile. */
    static void tileToWorld(int[] tile, int[] world) {
        // E.g. tile (2, 3) is world (40, 56).
        world[0] = tile[0] * TILE + TILE / 2;
        world[1] = tile[1] * TILE + TILE / 2;
    }

    /** Screen point to world point. */
    static void transformPoint(int[] screen, int[] world) {
        // Coordinates are divided by the zoom: at 200 percent, a screen step of 10 is 5 world
        // pixels. zoomPercent must not be 0.
        world[0] = screen[0] * 100 / zoomPercent + focusEntity.x;
        world[1] = screen[1] * 100 / zoomPercent + focusEntity.y;
    }

    /** World point to screen point. */
    static void toCameraSpace(int[] world, int[] screen) {
        // The inverse of transformPoint, up to integer rounding.
        screen[0] = (world[0] - focusEntity.x) * zoomPercent / 100;
        screen[1] = (world[1] - focusEntity.y) * zoomPercent / 100;
    }

    /** Zones are 32 by 32 tile blocks, numbered row by row; zone 0 is the starting land. */
    static int getZoneAt(int tx, int ty) {
        // E.g. tile (40, 70) is zone 1 + 2 * 3 = 7.
        return tx < 0 || ty < 0 || tx >= GRID || ty >= GRID ? -1 : tx / 32 + ty / 32 * 3;
    }

    static boolean isZoneUnlocked(int zone) {
        return zone >= 0 && zone < ownedZones.length && ownedZones[zone];
    }

    /** Inside the grid, on owned land and not blocked in the path grid. */
    static boolean isWalkable(int tx, int ty) {
        // The zone test comes first, so the pathMap index is only read inside the grid.
        return isZoneUnlocked(getZoneAt(tx, ty)) && pathMap[tx + ty * GRID] == 0;
    }

    /**
     * True when any tile of the w by h block at (tx, ty) cannot be walked; a block with no tiles
     * is never blocked.
     */
    static boolean isBlockedRect(int tx, int ty, int w, int h) {
        for (int y = ty; y < ty + h; y++) {
            for (int x = tx; x < tx + w; x++) {
                if (!isWalkable(x, y)) return true;
            }
        }
        return false;
    }

    /** Whether a straight walk from a to b crosses no blocked tile. */
    static boolean isRouteClear(GameEntity a, GameEntity b) {
        // One sample per tile of the longer axis, plus one, so no tile is skipped and steps is
        // never 0. E.g. 40 pixels gives 3 steps and 4 samples.
        int steps = Math.max(Math.abs(b.x - a.x), Math.abs(b.y - a.y)) / TILE + 1;
        int[] t = new int[2];
        for (int i = 0; i <= steps; i++) {
            worldToTile(new int[] {a.x + (b.x - a.x) * i / steps, a.y + (b.y - a.y) * i / steps}, t);
            if (!isWalkable(t[0], t[1])) return false;
        }
        return true;
    }

    static int getTouchDuration() {
        return touchMs;
    }

    static int computeSizeFactor(int w, int h) {
        return Math.max(w, h);
    }

    static String getString(int id) {
        // null for an id outside the table or one with no line.
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    static String format(String s, String key, String value) {
        return s.replace(key, value);
    }

    /** value with sep between groups of units digits. */
    static String formatNumber(int value, int units, String sep) {
        // E.g. (-1234567, 3, ",") gives "-1,234,567". units 0 adds no separators.
        String digits = String.valueOf(Math.abs(value));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && units > 0 && (digits.length() - i) % units == 0) b.append(sep);
            b.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + b;
    }

    /** Draws s at x, y in white (the other arguments are style options). */
    static void drawTextAt(String s, int x, int y, int a, int b, int c, int d, int e, int f, boolean g, boolean h) {
        // The colour is set on every call, so a caller's colour does not carry over to text.
        GLLib.graphics.setColor(0xFFFFFF);
        GLLib.graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    static void log(String s) {
        Log.d("Game", s);
    }

    // ---- sound

    /** Sound channels, as the callers number them: music, animals, effects. */
    static final int CH_MUSIC = 0, CH_ANIMALS = 1, CH_EFFECTS = 2;
    /** Each sound's length in ms, and when each channel falls quiet on the game's clock. */
    private static int[] soundLengths = {};
    /**
     * Long.MAX_VALUE while a clip loops.
     */
    private static final long[] channelEnds = new long[3];

    /**
     * Loads the sound pack ("/sounds", packed as "/9": clip i is sound i, a WAV) into the sound
     * queue's channels; a clip's length comes from its WAV header (byte rate, data size).
     */
    private static void initSound() throws IOException {
        byte[] p = readResource("/sounds");
        // Laid out like a sprite pack: count, count + 1 offsets, then the clips.
        byte[][] clips = new byte[readInt(p, 0)][];
        soundLengths = new int[clips.length];
        for (int i = 0; i < clips.length; i++) {
            byte[] c = clips[i] = java.util.Arrays.copyOfRange(p, readInt(p, 4 + 4 * i), readInt(p, 8 + 4 * i));
            // WAV header fields are little-endian, hence reverseBytes: byte rate at 28 and data
            // size at 40 in the 44-byte header.
            int rate = c.length < 44 ? 0 : Integer.reverseBytes(readInt(c, 28));
            // The data size is read unsigned, and ms = size * 1000 / byte rate. E.g. 88200 bytes
            // at 44100 a second is 2000 ms. A short clip or a zero rate gives 0.
            soundLengths[i] = rate == 0 ? 0 : (int) ((Integer.reverseBytes(readInt(c, 40)) & 0xFFFFFFFFL) * 1000 / rate);
        }
        java.util.Arrays.fill(channelEnds, 0);
        SpriteInstance.initSound(channelEnds.length, clips);
    }

    static void playSound(int id) { play(CH_EFFECTS, id, 1); }

    /** An animal's sound. */
    static void playAnimalSound(int id) { play(CH_ANIMALS, id, 1); }

    /** Music id, once or (loop) without end. */
    static void playMusic(int id, boolean loop) { play(CH_MUSIC, id, loop ? 0 : 1); }

    /** Whether channel ch still sounds: it is busy for its clip's length. */
    static boolean isChannelBusy(int ch) { return nowMs() < channelEnds[ch]; }

    /** Queues clip id on channel ch (0 loops: without end). */
    private static void play(int ch, int id, int loops) {
        // An unknown id plays nothing and leaves the channel as it was.
        if (id < 0 || id >= soundLengths.length) return;
        // E.g. a 2000 ms clip played 3 times keeps the channel busy 6000 ms.
        channelEnds[ch] = loops == 0 ? Long.MAX_VALUE : nowMs() + (long) soundLengths[id] * loops;
        SpriteInstance.queueSound(ch, id, loops);
    }

    // ---- the purse and progress

    static int getCoinsOwned() { return coins; }

    static int getGemsOwned() { return gems; }

    static int getPlayerLevel() { return level; }

    /** The kind of the last animal that grew up (0 once one is fully grown): what the tutorial waits for. */
    static int levelId;

    static int getCurrentLevelId() { return levelId; }

    static boolean canAffordCoins(int v) { return coins >= v; }

    static boolean canAffordGems(int v) { return gems >= v; }

    static boolean payCoins(int v) {
        // Nothing is taken when the purse is short; false tells the caller.
        if (coins < v) return false;
        coins -= v;
        return true;
    }

    static boolean payGems(int v) {
        if (gems < v) return false;
        gems -= v;
        return true;
    }

    static void grantCoins(int v) { coins += v; }

    /** Experience: every 100 points is a level. */
    static void grantExperience(int v) {
        xp += v;
        // Only a level change updates the badges. E.g. 250 xp is level 3.
        if (level != 1 + xp / 100) {
            level = 1 + xp / 100;
            GameEntity.updateBadges();
        }
    }

    static void grantGems(int v) { gems += v; }

    /**
     * id is the level from which something is unlocked.
     */
    static boolean isUnlocked(int id) { return level >= id; }

    static boolean isAvailable(int id) { return isUnlocked(id); }

    static void setSelectedEntity(boolean on, GameEntity e) { selectedEntity = on ? e : null; }

    static boolean isBusy() { return selectedEntity != null; }

    /**
     * A zero total counts as done. E.g. 30 of 120 gives 25.
     */
    static void updateTimerBar(int elapsed, int total) { hudPercent = total == 0 ? 100 : elapsed * 100 / total; }

    /** Seconds left, and the HUD's h:m:s text of it. */
    static int toTimeDisplay(int seconds) {
        seconds = Math.max(0, seconds);
        // E.g. 3725 gives "1:2:5"; the fields are not zero-padded. Negative values show as 0:0:0.
        hudTimeText = seconds / 3600 + ":" + seconds / 60 % 60 + ":" + seconds % 60;
        return seconds;
    }

    /** Screen 42 follows the merchant's leaving; it has no view of its own here, so the farm goes on. */
    static void showScreen(int id) { screenId = id == 42 ? -1 : id; }

    /** Day is 6:00 to 20:00 on the game's clock. */
    static boolean isDayTime() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(nowMs());
        // The hour is taken in the phone's time zone.
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        return h >= 6 && h < 20;
    }

    static boolean isNightTime() { return !isDayTime(); }

    // ---- events, storage and the actions on farm objects

    static void trackEvent(int id, int amount, int event) { log("event " + id + " " + amount + " " + event); }

    static void notify(int id, int amount, int event) { trackEvent(id, amount, event); }

    static void logEvent(int id, int amount, int event, boolean d) { trackEvent(id, amount, event); }

    /** Storage: items[id] is how many of item id are stored, slots its capacity. */
    static final int[] items = new int[128];
    static int slots;

    static int getSlotsMax() { return slots; }

    /** 5 counts everything in storage. */
    static int countOwned(int id) {
        int n = 0;
        for (int i : items) n += i;
        return id == 5 ? n : items[id];
    }

    static int countHeld(int id) { return items[id]; }

    /** Carries out the action the player chose for e: op 0 plants the chosen seed. */
    static void applyUse(int op, GameEntity e) {
        // The op is kept under opIndex, and pendingChoice is cleared so a chosen tool acts once.
        opModes[opIndex] = op;
        pendingChoice = -1;
        if (op == 0) {
            e.startHarvest();
        } else if (op == 1 && e.type == 49) {
            int[] crop = DataTable.tables[2].rows[e.entityId];
            e.harvest();
            GameEntity.createEntity(47, 3, new int[] {0, 0, 14}).setupItem(e.x, e.y - 20, 36, 1000, false, true, crop[9]);
        } else if (op == 1 && e.type == 52) {
            e.collectTimer();
        } else if (op == 4) {
            e.serve();
        } else if (op == 7) {
            e.resetAfterRest();
        }
    }

    static final int PANEL_Y = 270;

    /** One gem per started minute left on the selected timer. */
    private static int finishPrice() {
        // E.g. 59 s left costs 1 gem, 60 s costs 2 and 125 s costs 3.
        return 1 + selectedEntity.countdownValue / 60;
    }

    /** The selected object's timer ends at once for its gem price. */
    private static void finishSelected() {
        // When the gems are short nothing happens, and the panel stays open.
        if (payGems(finishPrice())) {
            selectedEntity.finishTimer();
            setSelectedEntity(false, null);
        }
    }

    /** Makes op the chosen action (0 plant, 1 harvest or collect), as a tool the next tap applies. */
    static void chooseAction(int op) {
        pendingChoice = op;
    }

    // ---- visiting

    /** The HUD's Visit (Home while visiting) and Sell buttons: x, y, width, height. */
    static final int[] VISIT_BUTTON = {400, 1, 78, 22}, SELL_BUTTON = {318, 1, 78, 22};
    /** While on, a tap on a farm object sells it. */
    static boolean selling;

    /** Goes to the neighbour's farm ("/neighbour") and back home, where the kept farm returns. */
    static void toggleVisit() {
        try {
            // The home farm is saved before it is cleared. save does nothing while visiting, so
            // the neighbour's farm is never kept.
            save();
            GameEntity.clearAll();
            setSelectedEntity(false, null);
            // The mode flips before buildFarm, so the file and the restore both follow the new
            // mode.
            mode = mode == 0 ? 1 : 0;
            buildFarm(mode == 0 ? "/farm" : "/neighbour");
            // Only the home farm takes back kept progress. The purse lives in memory and needs no
            // restore.
            if (mode == 0) restoreFarm(prefs());
        } catch (IOException e) {
            throw new IllegalStateException("game data missing", e);
        }
    }

    // ---- menus

    static final int SEED_MENU = 5, MESSAGE = 35;
    /** The plot whose seed menu is open. */
    private static GameEntity menuPlot;

    /** A tap on a farm object: an empty plot opens the seed menu. */
    private static void tapEntity(GameEntity e) {
        // Remembered for canDrawMarker.
        pressedEntity = e;
        if (selling) {
            // Selling takes anything but an empty plot (state 1). Sell mode ends after one tap
            // either way.
            if (e.type != 49 || e.state != 1) e.collect();
            selling = false;
        } else if (e.type == 49 && e.state == 1) {
            menuPlot = e;
            showScreen(SEED_MENU);
        } else if (e.type == 49 && e.state == 5) {
            // A ripe plot (state 5) chooses harvest and confirms it at once.
            pendingChoice = 1;
            e.tryConfirmAction();
        } else if (e.type == 49) {
            e.handleSelect();
        } else if (e.type == 52 && e.state == 3) {
            e.tryConfirmTimer();
        } else if (e.type == 52) {
            e.handleTimerSelect();
        } else if (e.type == 54) {
            e.handleCharacterTap();
        } else if (e.type == 50 && e.entityId == 18 && phase == 0) {
            // the hall's events in turn: the helper's countdown, then the merchant with his music
            if (eventCount++ % 2 == 0) GameEntity.startCountdown();
            else GameEntity.startPrompt();
        } else if (e.type == 50 && e.hasFlag(16)) {
            collectDailyReward(e);
        } else if (e.type == 48 && payCoins(DataTable.tables[11].rows[e.entityId][2])) {
            // An obstacle is cleared only once column 2 of its table 11 row is paid in coins.
            e.destroyWithRewards();
        }
    }

    private static int eventCount;

    /** The daily reward of building e (DAILY_COINS) drops, and the next one is a day away. */
    static final int DAILY_COINS = 50;

    private static void collectDailyReward(GameEntity e) {
        GameEntity.createEntity(47, 3, new int[] {0, 0, 14}).setupItem(e.x, e.y, 37, 1000, false, false, DAILY_COINS);
        // In seconds on the game's clock, the unit that save keeps.
        e.lastRewardSec = nowMs() / 1000;
        e.rewardGiven = false;
        e.clearFlag(16);
        e.removeLinked();
    }

    /** The workshop starts its recipe (table 5 row = its subtype: seconds, coins, product item). */
    private static void startCraft(GameEntity e) {
        int[] recipe = DataTable.tables[5].rows[e.entityId];
        e.timerSeconds = recipe[0];
        e.coinReward = recipe[1];
        e.itemArg = recipe[2];
        e.setTimerState(2);
    }

    /** Screen ZONE_OFFER (GameEntity.handleTap shows it) offers zone offeredZone for ZONE_PRICE coins. */
    static final int ZONE_OFFER = 13, ZONE_PRICE = 200;

    /** A tap on the offer buys the zone, elsewhere declines it. */
    private static void zoneOfferTap() {
        showScreen(-1);
        // The offer panel spans x 140 to 340 and y 120 to 160, as drawn in paint. A tap that
        // cannot pay only closes it.
        if (touchX >= 140 && touchX < 340 && touchY >= 120 && touchY < 160 && payCoins(ZONE_PRICE)) {
            ownZone();
        }
    }

    /** Zone offeredZone becomes the player's: its land turns to grass. */
    private static void ownZone() {
        ownedZones[offeredZone] = true;
        for (int i = 0; i < ground.length; i++) {
            // Only unowned land (2) turns to grass; sky and meadow in the zone stay as they are.
            if (getZoneAt(i % GRID, i / GRID) == offeredZone && ground[i] == 2) ground[i] = 1;
        }
        GameEntity.updateVisibilityFlags(1);
    }

    /**
     * A row of the seed menu takes the crop's row of table 2 as the planting arguments (columns:
     * 0 item, 1 name text, 2 seconds to grow, 3 coins earned, 4 coin price, 5 gem price, 6 kind,
     * 7 sheet, 8 level needed, 16 sell value) and plants it; a tap outside the rows closes the menu.
     */
    private static void seedMenuTap() {
        int[][] crops = DataTable.tables[2].rows;
        // Rows start at y 60 and are 50 apart, with panels 40 high, so a 10-pixel gap counts as
        // the row above. E.g. y 115 is row 1.
        int row = (touchY - 60) / 50;
        // The menu closes on any tap, before the crop is chosen.
        showScreen(-1);
        // touchY < 60 needs its own test because the division rounds toward zero: y 30 would give
        // row 0.
        if (touchX < 140 || touchX >= 340 || touchY < 60 || row >= crops.length) return;
        chooseCrop(row);
        // chooseCrop set pendingChoice to 0, so this confirm plants on the plot whose menu was
        // open.
        menuPlot.tryConfirmAction();
    }

    /** The planting arguments are those of crop row of table 2. */
    private static void chooseCrop(int row) {
        int[] c = DataTable.tables[2].rows[row];
        argItem = c[0];
        argDuration = c[2];
        argCoins = c[3];
        argCoinPrice = c[4];
        argGemPrice = c[5];
        argKind = c[6];
        argSpriteId = c[7];
        requiredLevel = c[8];
        argEntityId = row;
        pendingChoice = 0;
    }

    private static void drawSeedMenu() {
        int[][] crops = DataTable.tables[2].rows;
        for (int i = 0; i < crops.length; i++) {
            // Each row shows the name and the coin price (column 4). The rows must line up with
            // seedMenuTap's 50-pixel steps.
            drawPanel(getString(crops[i][1]) + "  " + crops[i][4], 140, 60 + 50 * i, 200, 40);
        }
    }

    private static void drawPanel(String text, int x, int y, int w, int h) {
        GLLib.setColor(0xFFF3E0);
        GLLib.fillRect(x, y, w, h);
        GLLib.setColor(0x5D4037);
        // w - 1 and h - 1 keep the outline inside the filled area.
        GLLib.drawRect(x, y, w - 1, h - 1);
        GLLib.graphics.drawString(text, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** e leaves the farm: its footprint is free again. */
    static void freeFootprint(GameEntity e) { block(e, 0); }

    static void selectEntity(GameEntity e) { selectedEntity = e; }

    /** Shows text textId (titleId is its title). */
    static void showMessage(int titleId, int textId, int c, int d) {
        msgType = titleId;
        msgText = getString(textId);
        showScreen(MESSAGE);
    }

    /** Shows text textId. */
    static void showToast(int textId, int c, int d) { showDialogText("", getString(textId), c, d); }

    /** Shows text textId (titleId is its title). */
    static void showPopup(int titleId, int textId, int c, int d, int e) { showMessage(titleId, textId, c, d); }

    static void showInfoPopup(int titleId, int textId, int c, int d) { showMessage(titleId, textId, c, d); }

    static void showDialogText(String title, String body, int c, int d) {
        msgText = body;
        showScreen(MESSAGE);
    }

    static void openPrompt(boolean open, int kind, int id) { promptId = open ? id : promptId; }

    static void setLevelId(int id) { levelId = id; }

    /** Progress changed: it is kept at once. */
    static void setDirty(boolean on) {
        redrawPending = on;
        if (on) save();
    }

    private static android.content.SharedPreferences prefs() {
        // The file "farm480", in private mode (0).
        return ActivityHolder.getContext().getSharedPreferences("farm480", 0);
    }

    private static String join(int[] values) {
        StringBuilder b = new StringBuilder();
        // Every value ends with ',', so "1,2," holds [1, 2], and ints reads it back.
        for (int v : values) b.append(v).append(',');
        return b.toString();
    }

    private static int[] ints(String s) {
        // An empty string gives no values rather than one empty field, and a trailing ',' adds
        // none.
        String[] f = s.isEmpty() ? new String[0] : s.split(",");
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) v[i] = Integer.parseInt(f[i]);
        return v;
    }

    /**
     * Keeps the progress of the own farm: the purse, storage, owned land, each plot's crop (its row of
     * table 2, -1 for none) and planting second, each building's last reward second, each
     * workshop's state and start second, each animal's row of table 0 (animals walk, so the list's
     * order of them changes), growing and producing start seconds, feedings and its need of feed (4)
     * and full growth (2048) flags, and the obstacles still standing.
     */
    static void save() {
        // Only the home farm is kept, and only once it is built.
        if (mode != 0 || GameEntity.entityLists == null) return;
        StringBuilder plots = new StringBuilder(), rocks = new StringBuilder(), shops = new StringBuilder(),
                animals = new StringBuilder(), buildings = new StringBuilder();
        for (GameEntity e = GameEntity.entityLists[1]; e != null; e = e.nextEntity) {
            // Two values per plot, in list order: crop row (-1 when empty) and planting second.
            // restoreFarm matches plots by this order.
            if (e.type == 49) plots.append(e.state == 1 ? -1 : e.entityId).append(',').append(e.startTimeMs / 1000).append(',');
            if (e.type == 48) rocks.append(e.entityId).append(',');
            if (e.type == 52) shops.append(e.state).append(',').append(e.craftStartMs / 1000).append(',');
            if (e.type == 50) buildings.append(e.lastRewardSec).append(',');
            if (e.type == 54) {
                // Five values per animal. On restore they are matched by row, not by position.
                animals.append(join(new int[] {e.entityId, (int) e.workStartSec, (int) (e.idleStartMs / 1000),
                        e.doneCount, e.flags & (4 | 2048)}));
            }
        }
        // Land is kept as 1 or 0 per zone.
        int[] land = new int[ownedZones.length];
        for (int z = 0; z < land.length; z++) land[z] = ownedZones[z] ? 1 : 0;
        // apply() writes in the background, so saving on every change does not stall a frame.
        prefs().edit().putString("purse", join(new int[] {coins, gems, xp, level, slots})).putString("items", join(items))
                .putString("land", join(land)).putString("plots", plots.toString()).putString("rocks", rocks.toString())
                .putString("shops", shops.toString()).putString("animals", animals.toString())
                .putString("buildings", buildings.toString()).apply();
    }

    /** Puts back what save kept, if anything was kept. */
    private static void restore() {
        android.content.SharedPreferences p = prefs();
        // No purse means nothing was ever saved, and load's defaults stand.
        if (!p.contains("purse")) return;
        int[] purse = ints(p.getString("purse", ""));
        coins = purse[0];
        gems = purse[1];
        xp = purse[2];
        level = purse[3];
        slots = purse[4];
        // The kept items must number at least 128, or the copy throws.
        System.arraycopy(ints(p.getString("items", "")), 0, items, 0, items.length);
        restoreFarm(p);
    }

    /**
     * Puts back the kept land, crops, buildings, workshops, animals and obstacles of the own farm. An
     * animal takes the kept values of its row, or of the next row, which it grows up into first.
     */
    private static void restoreFarm(android.content.SharedPreferences p) {
        int[] land = ints(p.getString("land", ""));
        for (int z = 0; z < land.length; z++) {
            // Each newly owned zone goes through ownZone, so its land turns to grass too.
            if (land[z] == 1 && !ownedZones[z]) {
                offeredZone = z;
                ownZone();
            }
        }
        int[] plots = ints(p.getString("plots", "")), rocks = ints(p.getString("rocks", "")),
                shops = ints(p.getString("shops", "")), animals = ints(p.getString("animals", "")),
                buildings = ints(p.getString("buildings", ""));
        GameEntity next;
        int plot = 0, shop = 0, building = 0;
        // next is taken first because unlink removes e from the list.
        for (GameEntity e = GameEntity.entityLists[1]; e != null; e = next) {
            next = e.nextEntity;
            // Plots are matched by position: plot steps by 2 for every plot, planted or not, so
            // the kept list needs an entry for each plot.
            if (e.type == 49 && plots[plot] >= 0) {
                chooseCrop(plots[plot]);
                e.loadHarvestArgs(plots[plot]);
                e.setHarvestState(3);
                // The kept planting second is restored, so growing time passed while the game was
                // closed still counts.
                e.startTimeMs = plots[plot + 1] * 1000L;
            }
            if (e.type == 49) plot += 2;
            if (e.type == 50 && building < buildings.length) e.lastRewardSec = buildings[building++];
            if (e.type == 52 && shop < shops.length) {
                e.setTimerState(shops[shop]);
                e.craftStartMs = shops[shop + 1] * 1000L;
                shop += 2;
            }
            // The leading ',' makes ids match whole, so ",3," does not match 13. An obstacle
            // missing from the kept list was cleared: its footprint is freed and it leaves.
            if (e.type == 48 && !("," + join(rocks)).contains("," + e.entityId + ",")) {
                freeFootprint(e);
                e.unlink();
            }
        }
        // A second pass for the animals, after the obstacles have been removed.
        for (GameEntity e = GameEntity.entityLists[1]; e != null; e = e.nextEntity) {
            for (int a = 0; e.type == 54 && a < animals.length; a += 5) {
                // An animal with flag 32 may have been kept under its next row, which it grew
                // into.
                if (animals[a] != e.entityId && !(e.hasFlag(32) && animals[a] == e.entityId + 1)) continue;
                e.workStartSec = animals[a + 1];
                if (animals[a] != e.entityId) e.advanceStage();
                e.idleStartMs = animals[a + 2] * 1000L;
                e.doneCount = animals[a + 3];
                if ((animals[a + 4] & 2048) != 0) e.setFlag(2048);
                if ((animals[a + 4] & 4) != 0) e.showBubble(4);
                // Each kept entry is used once, so two animals of the same row take two entries.
                animals[a] = -1;
                break;
            }
        }
    }

    /** The merchant has gone: its sparkles (kind 24) go with it. */
    static void removeSparkles() {
        for (GameEntity e = GameEntity.entityLists[1]; e != null; e = e.nextEntity) {
            if (e.type == 24) e.type = -1;
        }
    }

    /** Stores amount of item. */
    static void storeItem(int unused, int item, int amount) { items[item] += amount; }

    /** Tools (item 5) take no storage room. */
    static int tools;

    static void addTool(int n) { tools += n; }

    static void addSlot(int n) { slots += n; }

    /** Collectibles (items 111 to 116); no crop, animal or workshop of the tables gives one yet. */
    static final int[] collectibles = new int[6];

    static void addCollectible(int amount, int i) { collectibles[i] += amount; }

    /** Items that reached storage leave the count of those still on their way. */
    static void reduceStock(int n) { pendingSlots = Math.max(0, pendingSlots + n); }

    /** Rewards that reached storage are kept at once. */
    static void flushRewards() { save(); }

    /** Takes amount of item from storage (an animal's feed). */
    static void takeItem(int amount, int item) { items[item] -= amount; }

    /** The stickers (4 per sheet from extra sheet 108) the player has collected. */
    static final boolean[] stickers = new boolean[28];

    static void markCollected(boolean on, int i) { stickers[i] = on; }

    /** A sticker not collected yet (the last one once all are). */
    static int pickItemIndex() {
        // The search only moves forward. From a start past every free sticker, the last sticker
        // comes back even if it is collected.
        int i = GLLib.random(0, stickers.length);
        while (stickers[i] && i < stickers.length - 1) i++;
        return i;
    }

    /** The market building (2) is busy while the merchant's event (phase 2) runs. */
    static boolean isCrowdAlert() { return phase == 2; }

    /** The order building (1) and the bonus building (14) stand on no farm here: no order or bonus is ever ready. */
    static boolean canMakeVisitor() { return false; }

    static boolean canMakeVisitorNow() { return false; }

    static boolean canDrawMarker(GameEntity e) { return e == pressedEntity; }

    static void clearHover() { hoverEntity = null; }

    // ---- redeem codes (FederationHandler)

    /** The redeem server's reply to a good code: the gems it grants, credited and shown on the top bar. */
    public static void processResponse(String result) { gems += Integer.parseInt(result.trim()); }

    /** A tap on the top bar's gems opens the redeem dialog. */
    private static boolean redeemTapped() {
        // The hot zone starts at the gems icon's x, is 60 pixels wide and is as high as the
        // 24-pixel top bar.
        int x = hudLayout[1][26][2];
        if (touchX < x || touchX >= x + 60 || touchY >= 24) return false;
        // Returning true keeps the release from also counting as a tap on the farm.
        FederationHandler.showBillingDialog();
        return true;
    }
}
