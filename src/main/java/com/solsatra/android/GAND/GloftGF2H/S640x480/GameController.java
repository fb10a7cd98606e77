package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solsatra.android.wrapper.ActivityHolder;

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
            toolMode = -1, touchMode, tutorialCounter, tutorialStep = -1, tx, ty, visitMode, zoom = 100;
    static byte seedCategory;
    static long checkTime, nextEventTime, startupTime;
    static long[] boostStarts = new long[4], boostDurations = new long[4];
    static int[] chances = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    static int[] collectibleLevels = {1, 1, 1, 1}, emptyPlotItems = {0}, featureIds = new int[32],
            guideActions = new int[8], itemFrames = new int[128], itemIds = new int[32], itemSpriteIds = new int[128],
            stateStack = new int[8];
    static short[] questItemIds = new short[8];
    static int[][][] hudLayout = new int[2][96][4];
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
    private static final java.util.Map<Integer, Integer> progress = new java.util.HashMap<>();
    static boolean[] unlocked = new boolean[256];
    private static int[][] queues = {new int[0], new int[0]};
    private static String[] texts = new String[1000];
    private static long clockBase, uptimeBase, pressStart = -1, pressEnd;
    private static BitmapFont font;

    private final GameCanvas canvas = new GameCanvas();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long lastFrame;

    public GameController(MIDlet midlet, Display display) {
        ActivityHolder.setActivity(midlet);
        display.setCurrent(canvas);
        GLLib.ri = GLLib.screenWidth = canvas.getWidth();
        GLLib.rj = GLLib.screenHeight = GLLib.viewHeight = canvas.getHeight();
        load();
    }

    /** Starts the frame loop: one frame every FRAME_MS on the main looper. */
    public void start() {
        if (running) return;
        running = true;
        lastFrame = SystemClock.uptimeMillis();
        if (startupHandle == null) {
            startupHandle = new Object();
            Thread t = new Thread(new StartupDelayTask(this));
            t.setDaemon(true);
            t.start();
        }
        handler.post(this);
    }

    /** Ends the frame loop; drops still flying are credited at once. */
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
        GameActor.collectPendingDrops();
        while (GameActor.actorLists[3] != null) GameActor.actorLists[3].remove();
    }

    @Override
    public void run() {
        if (!running) return;
        long t = SystemClock.uptimeMillis();
        frame((int) (t - lastFrame));
        lastFrame = t;
        handler.postDelayed(this, FRAME_MS);
    }

    // ----- loading -----

    /** Loads texts, tables, sprites, the map and the starting farm. */
    static void load() {
        clockBase = System.currentTimeMillis();
        uptimeBase = SystemClock.uptimeMillis();
        popupShown = seedMenuOpen = storageWarningShown = false;
        timerActor = focusedActor = null;
        menuMode = -1;
        zoom = 100;
        expansionLevel = pendingItemCount = 0;
        progress.clear();
        for (int i = 0; i < featureIds.length; i++) featureIds[i] = i;
        java.util.Arrays.fill(unlocked, 0, 32, true);
        texts = new String[1000];
        for (String line : text("/text").split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        DataTable.load(text("/tables"));
        font = new BitmapFont("/font");
        String[] farm = text("/farm").split("\n");
        for (String line : farm) {
            String[] f = line.trim().split("\\s+");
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
                    itemSpriteIds[i] = Integer.parseInt(f[1]);
                    itemFrames[i] = i;
                }
            } else if (f[0].equals("sprites") || f[0].equals("ui")) {
                int q = f[0].equals("ui") ? 1 : 0;
                for (int i = 1; i < f.length; i++) queueSprite(q, Integer.parseInt(f[i]), 15, 0, 24, 0, -1);
                openPack(q == 0 ? "/9" : "/11");
                loadQueued(q);
                closePack();
            }
        }
        byte[] map = GLLib.readAll("/map");
        AnimatedLayer.initLayers(GLLib.ri, GLLib.rj, TILE, TILE);
        AnimatedLayer.initLayer(0, map, java.util.Arrays.copyOfRange(map, 4, map.length), null, sprites[0], TILE, TILE, 0, 0, false);
        GameActor.init();
        pathGrid = new byte[GRID * GRID];
        int w = GLLib.e(map, 0), h = GLLib.e(map, 2);
        for (int y = 0; y < GRID; y++)
            for (int x = 0; x < GRID; x++) {
                int tile = x < w && y < h ? map[4 + y * w + x] & 0xFF : TILE_SKY;
                pathGrid[y * GRID + x] = (byte) (tile == TILE_SKY || tile == TILE_WATER || tile == TILE_FENCE ? 1 : 0);
            }
        for (String line : farm) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || !f[0].matches("\\d+")) continue;
            int[] params = new int[f.length - 2];
            for (int i = 2; i < f.length; i++) params[i - 2] = Integer.parseInt(f[i]);
            int type = Integer.parseInt(f[0]), subtype = Integer.parseInt(f[1]);
            GameActor a = GameActor.createActor(type, type == 13 || type == 10 ? 0 : 1, params);
            if (subtype >= 0) a.subtype = subtype;
            if (type == 13) camera = a;
            if (type == 42) guide = a;
            if (type == 54) a.resetNeedTimer();
            if (!a.hasFlags(1) && (type == 50 || type == 48)) mark(a, 1);
        }
        GameActor.updateAreaVisibility(1);
    }

    /** Marks an actor's footprint (width x height tiles around its tile) as blocked (1) or open (0). */
    private static void mark(GameActor a, int value) {
        int[] tile = new int[2];
        worldToTile(new int[] {a.x, a.y}, tile);
        for (int y = tile[1] - (a.height >> 1); y < tile[1] - (a.height >> 1) + a.height; y++)
            for (int x = tile[0] - (a.width >> 1); x < tile[0] - (a.width >> 1) + a.width; x++)
                if (x >= 0 && y >= 0 && x < GRID && y < GRID) pathGrid[y * GRID + x] = (byte) value;
    }

    private static String text(String name) {
        byte[] b = GLLib.readAll(name);
        return b == null ? "" : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    static void queueSprite(int q, int id, int a, int b, int c, int d, int e) {
        int[] grown = java.util.Arrays.copyOf(queues[q], queues[q].length + 1);
        grown[grown.length - 1] = id;
        queues[q] = grown;
    }

    static void openPack(String name) { GLLib.aM(name); }

    static void closePack() { GLLib.aM(null); }

    /** Loads the sprites queued in q from the open pack; the entry index is the sprite id. */
    static void loadQueued(int q) {
        for (int id : queues[q]) {
            byte[] data = GLLib.ap(id);
            if (data == null || data.length == 0) continue;
            SpriteSet s = new SpriteSet();
            s.loadFromBytes(data, 0);
            (q == 0 ? sprites : uiSprites)[id] = s;
        }
        queues[q] = new int[0];
    }

    // ----- the frame -----

    void frame(int elapsed) {
        GLLib.beginFrame(elapsed);
        tx = GLLib.tx;
        ty = GLLib.ty;
        long t = SystemClock.uptimeMillis();
        if (GLLib.aE(0)) {
            pressStart = t;
            swipeStartX = swipeEndX = tx;
            swipeStartY = swipeEndY = ty;
        }
        if (GLLib.aD(0)) {
            pressEnd = t;
            swipeEndX = tx;
            swipeEndY = ty;
            swipeTime = pressDuration();
        }
        wanderTriggered = false;
        camera.handleCameraInput();
        if (GLLib.aD(0) && !moved()) tap();
        camera.updateCamera();
        GameActor.updateAll();
        GameActor.resort(1);
        canvas.repaint();
    }

    private static boolean moved() {
        return Math.abs(swipeEndX - swipeStartX) > 8 || Math.abs(swipeEndY - swipeStartY) > 8;
    }

    /**
     * A tap closes an open message, picks a row of the seed menu or the timer panel's button, or
     * goes to the actor under it; on open ground the guide walks there.
     */
    private static void tap() {
        if (popupShown) {
            popupShown = false;
            storageWarningShown = false;
            return;
        }
        if (seedMenuOpen) {
            int[] seeds = seedChoices();
            int row = (ty - MENU_Y - 40) / ROW;
            seedMenuOpen = false;
            if (tx >= MENU_X && tx < MENU_X + MENU_W && ty >= MENU_Y + 40 && row < seeds.length) chooseSeed(seeds[row]);
            return;
        }
        if (timerActor != null) {
            boolean onButton = tx >= GLLib.ri - 230 && ty >= GLLib.rj - 64;
            if (!onButton || !finishTimerNow()) setSelection(false, null);
            if (onButton) return;
        }
        GameActor t = GameActor.findTouchTarget();
        focusedActor = t;
        if (t == null) {
            menuMode = -1;
            if (guide != null) guide.handleTap();
        } else if (t.type == 49) {
            if (t.state == 5 || t.state == 1 && menuMode == 0) t.onPlotTap();
            else {
                menuMode = -1;
                t.onPlotSelect();
            }
        } else if (t.type == 48) {
            t.clearObstacle();
        }
    }

    void paint(Graphics g) {
        GLLib.rd = g;
        GLLib.b(0, 0, GLLib.ri, GLLib.rj);
        GLLib.S(0xFF000000);
        GLLib.c(0, 0, GLLib.ri, GLLib.rj);
        GameActor.drawAll();
        drawHud();
        if (timerActor != null) drawTimerPanel();
        if (seedMenuOpen) drawSeedMenu();
        if (popupShown) drawMessage();
    }

    static final int MENU_X = 220, MENU_Y = 70, MENU_W = 360, ROW = 44;

    private static void panel(int x, int y, int w, int h) {
        GLLib.S(0xFFF0E0B0);
        GLLib.c(x - 3, y - 3, w + 6, h + 6);
        GLLib.S(0xFF4A3020);
        GLLib.c(x, y, w, h);
    }

    /** The HUD: coins, cash, xp, level and the storage; drops fly to their boxes. */
    private static void drawHud() {
        String[] labels = {"C " + coins, "$ " + cash, "XP " + xp, "LV " + level, "Box " + itemTotal(5) + "/" + storage};
        int[] slots = {21, 6, 26, 27, 59};
        for (int i = 0; i < labels.length; i++) {
            int x = 8 + i * 130;
            GLLib.S(0xFF2B2B2B);
            GLLib.c(x, 6, 122, 28);
            drawText(labels[i], x + 8, 12, 0, 0, 0, 0, 20, 0, false, false);
            hudLayout[1][slots[i]][2] = x;
            hudLayout[1][slots[i]][3] = 6;
        }
        hudLayout[1][28] = hudLayout[1][59];
        for (int i = 80; i < 84; i++) hudLayout[1][i] = hudLayout[1][59];
    }

    private static void drawSeedMenu() {
        int[] seeds = seedChoices();
        panel(MENU_X, MENU_Y, MENU_W, 40 + seeds.length * ROW);
        drawText(getText(904), MENU_X + MENU_W / 2, MENU_Y + 12, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        for (int i = 0; i < seeds.length; i++) {
            int[] row = DataTable.tables[2].rows[seeds[i]];
            int y = MENU_Y + 40 + i * ROW;
            GLLib.S(i % 2 == 0 ? 0xFF6A4A30 : 0xFF5A3A25);
            GLLib.c(MENU_X + 6, y, MENU_W - 12, ROW - 4);
            String cost = row[SEED_COINS] > 0 ? "C " + row[SEED_COINS] : "$ " + row[SEED_CASH];
            drawText(getText(row[SEED_NAME]) + "   " + cost + "   " + row[SEED_TIME] + "s", MENU_X + 16, y + 12, 0, 0, 0, 0, 20, 0, false, false);
        }
    }

    private static void drawTimerPanel() {
        int y = GLLib.rj - 64;
        panel(8, y, GLLib.ri - 16, 56);
        GLLib.S(0xFF202020);
        GLLib.c(20, y + 34, 300, 12);
        GLLib.S(0xFF40D040);
        GLLib.c(20, y + 34, 3 * timerPercent, 12);
        drawText(timerText + "  " + timerPercent + "%", 20, y + 10, 0, 0, 0, 0, 20, 0, false, false);
        GLLib.S(0xFF30A050);
        GLLib.c(GLLib.ri - 230, y + 6, 214, 44);
        drawText(replace(getText(905), "%d", "" + finishCost()), GLLib.ri - 123, y + 18, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
    }

    private static void drawMessage() {
        int w = 460, x = (GLLib.ri - w) / 2, y = 150;
        panel(x, y, w, 120);
        drawText(messageTitle == null ? "" : messageTitle, x + w / 2, y + 16, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        drawText(popupText == null ? "" : popupText, x + w / 2, y + 52, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
        drawText(getText(906), x + w / 2, y + 88, 0, 0, 0, 0, Graphics.HCENTER, 0, false, false);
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
        out[0] = camera.x + in[0] * 100 / zoom;
        out[1] = camera.y + in[1] * 100 / zoom;
    }

    static void worldToScreen(int[] in, int[] out) {
        out[0] = (in[0] - camera.x) * zoom / 100;
        out[1] = (in[1] - camera.y) * zoom / 100;
    }

    static void worldToTile(int[] in, int[] out) {
        out[0] = Math.floorDiv(in[0], TILE);
        out[1] = Math.floorDiv(in[1], TILE);
    }

    /** A tile's centre in world units. */
    static void tileToWorld(int[] in, int[] out) {
        out[0] = in[0] * TILE + TILE / 2;
        out[1] = in[1] * TILE + TILE / 2;
    }

    /** Open ground of an owned area. */
    static boolean isWalkable(int x, int y) {
        return x >= 0 && y >= 0 && x < GRID && y < GRID && pathGrid[y * GRID + x] == 0 && isAreaOwned(areaAt(x, y));
    }

    /** Whether any cell of the w x h rectangle at (x, y) is blocked or outside the grid. */
    static boolean isBlocked(int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (i < 0 || j < 0 || i >= GRID || j >= GRID || pathGrid[j * GRID + i] != 0) return true;
        return false;
    }

    static int areaAt(int x, int y) { return x < 0 ? 0 : x / AREA_COLUMNS; }

    static boolean isAreaOwned(int area) { return area <= expansionLevel; }

    static String getDeviceName() { return Build.MODEL; }

    /** Game time in ms (wall clock at start plus the time the looper has run). */
    static long now() { return clockBase + SystemClock.uptimeMillis() - uptimeBase; }

    static long currentTime() { return now(); }

    /** How long pointer 0 has been (or was last) held, in ms. */
    static int pressDuration() {
        if (pressStart < 0) return 0;
        return (int) ((GLLib.aH(0) ? SystemClock.uptimeMillis() : pressEnd) - pressStart);
    }

    static String getText(int id) { return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : ""; }

    static void log(String s) { Log.d("GameController", s); }

    // ----- text -----

    /** Draws s with the game font; anchor as Graphics' (HCENTER, RIGHT). */
    static void drawText(String s, int x, int y, int a, int b, int c, int d, int anchor, int fontId, boolean e, boolean f) {
        if (font == null) return;
        font.setColor(0xFFFFFF);
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += font.charWidth(s.charAt(i));
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2; else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        for (int i = 0; i < s.length(); i++) x += font.drawChar(GLLib.rd, s.charAt(i), x, y);
    }

    static String replace(String s, String a, String b) { return s.replace(a, b); }

    static String formatNumber(int v, int fmt, String sep) {
        String digits = Integer.toString(Math.abs(v));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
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
        xp += n;
        while (level - 1 < levels.length && xp >= levels[level - 1]) level++;
    }

    /** Checks that the player has n coins; the plot then charges them when it is planted. */
    static boolean spendCoins(int n) { return coins >= n; }

    static boolean spendCash(int n) { return cash >= n; }

    /** Takes n coins; false and nothing taken when short. */
    static boolean chargeCoins(int n) {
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
        for (int n : items) total += n;
        return total;
    }

    static int storageCapacity() { return storage; }

    /** Items on their way to the storage (drops still flying). */
    static void adjustStoredCount(int d) { pendingItemCount = Math.max(0, pendingItemCount + d); }

    /** With room again, the storage warning may show the next time it fills. */
    static void refreshStorage() { if (itemTotal(5) < storage) storageWarningShown = false; }

    static void consumeItem(int amount, int item) { items[item] = Math.max(0, items[item] - amount); }

    static void addBonusItem(int n) { items[5] += n; }

    static void addSpecialItem(int n) { specialItems += n; }

    static void addCollectible(int n, int idx) { collectibles[idx] += n; }

    static void setCollectibleFound(boolean f, int idx) { if (idx >= 0 && idx < collectibles.length) collectibleFound[idx] = f; }

    static int randomCollectible() { return GLLib.o(0, collectibles.length); }

    /** Counts what the player does (item, amount, kind); quests and events read these tallies. */
    static void updateQuests(int item, int n, int kind) { tally(kind, item, n); }

    static void recordEvent(int item, int n, int kind) { tally(kind, item, n); }

    static void recordProduction(int item, int n, int kind, boolean mature) { tally(kind, item, n); }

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
        if (m == 0) seedMenuOpen = true;
        else menuMode = m;
    }

    static void showMenu(boolean show, int kind, int p) { seedMenuOpen = show && kind == 0; }

    /** The crops the player may plant: table 2's rows up to the player's level. */
    static int[] seedChoices() {
        int n = 0;
        int[][] rows = DataTable.tables[2].rows;
        int[] out = new int[rows.length];
        for (int i = 0; i < rows.length; i++) if (rows[i] != null && rows[i][SEED_LEVEL] <= level) out[n++] = i;
        return java.util.Arrays.copyOf(out, n);
    }

    /** Takes crop sub as the seed, and plants it on the focused plot (charging its cost). */
    static void chooseSeed(int sub) {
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
        menuMode = 0;
        if (focusedActor != null && focusedActor.type == 49) focusedActor.onPlotTap();
    }

    static void setGameState(int s) {
        stateStack[stateIndex] = s;
        if (s == 35) showMessage(getText(popupUsesCash ? 901 : 900), popupText, 0, 0);
        else if (s == 13) showMessage(getText(902), getText(903), 0, 0);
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
        timerActor = on ? a : null;
        timerPercent = 0;
        timerText = "";
    }

    static boolean isTimerPanelOpen() { return timerActor != null; }

    static void setTimerProgress(int elapsed, int total) {
        int left = Math.max(0, total - elapsed);
        timerPercent = total <= 0 ? 100 : Math.min(100, elapsed * 100 / total);
        timerText = left / 3600 + ":" + left / 60 % 60 + ":" + left % 60;
        timerLeft = left;
    }

    /** The icon of a timer: 0 up to a minute, 1 up to an hour, 2 longer. */
    static int timerIconFor(int secs) { return secs <= 60 ? 0 : secs <= 3600 ? 1 : 2; }

    /** Cash that finishing the open timer now costs: one per started 10 minutes. */
    static int finishCost() { return Math.max(1, (timerLeft + 599) / 600); }

    /** Finishes the open timer at once for cash; false and nothing taken when short. */
    static boolean finishTimerNow() {
        if (timerActor == null || !chargeCash(finishCost())) return false;
        timerActor.finishTimer();
        setSelection(false, null);
        return true;
    }

    // ----- what later parts of the game fill in: events, sound, moving, hints -----

    static void beginMove(GameActor a) {}

    static boolean canHighlight(GameActor a) { return true; }

    static void clearHint() {}

    static int gridSelectionFrame(int w, int h) { return 16; }

    static boolean hasBonusReady() { return false; }

    static boolean isAmbientActive() { return false; }

    static boolean isChannelBusy(int ch) { return false; }

    static boolean isDeliveryActive() { return false; }

    static boolean isMarketActive() { return false; }

    static boolean isNear(GameActor a, GameActor b) { return Math.abs(a.x - b.x) < 100 && Math.abs(a.y - b.y) < 100; }

    static boolean isNight() { return false; }

    static boolean isOrderReady() { return false; }

    static void playAnimalSound(int id) {}

    static void playMusic(int id, boolean loop) {}

    static void playSound(int id) {}

    static void setSaveNeeded(boolean b) {}

    static void stopEvent() {}

    static int tutorialIndex() { return -1; }

    /** An actor leaves the farm: the ground it blocked opens. */
    static void unregister(GameActor a) {
        if (a.type == 48 || a.type == 50 && !a.hasFlags(1)) mark(a, 0);
    }
}
