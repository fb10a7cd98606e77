package com.solsatra.android.GAND.GloftGF2H.S480x320;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.solsatra.android.wrapper.ActivityHolder;
import com.solsatra.android.wrapper.FederationHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
    static final int TILE = 16, GRID = 96, FRAME_MS = 16;

    static SpriteSheet[] sheets, extraSheets;
    static GameEntity focusEntity, selectedEntity, pressedEntity, hoverEntity, pendingResult;
    static GameEntity[] opEntities = new GameEntity[8];
    static int zoomPercent = 100, screenId = -1, mode, opIndex, msgType, touchMode = -1, phase, touchX, touchY,
            pinchX, pinchY, pinchOriginX, pinchOriginY, zoneX, zoneY, promptId, holdCounter, holdLimit = 100, level = 1,
            stepIndex, lockCounter, markedId, pendingChoice = -1, pendingSlots, orderStep, requiredLevel, timerCount,
            touchDownLock, featureFlags, hudPercent, inertia = 300, numberUnits = 3;
    static int argItem, argDuration, argCoins, argCostA, argCostB, argEntityId, argKind, argSpriteId;
    static byte argTimerByte;
    static int[] unlockIds = new int[32], dropChances = new int[32], moveModes = new int[16], opModes = new int[8],
            slotIds = new int[16], lastSpawnIds = new int[8], levelThresholds = {2, 5, 10}, itemSprites = new int[128],
            itemFrames = new int[128];
    static short[] itemSpriteIds = new short[128];
    static int[][][] animTable;
    static byte[] pathMap;
    static boolean clearPending = true, redrawPending, holdActive, skipFlag, wanderStarted, tutorialDone, tutorialHint,
            slotsWarned, returnToMenu, msgFlag, msgShown, dragLocked, markedPending;
    static boolean[] markedFlags = new boolean[9];
    static long lastNowMs, cutoffMs = Long.MAX_VALUE;
    static long[] timerDurations = new long[4], timerOffsets = new long[4];
    static String msgText, hudTimeText = "";

    /** The guide entity (kind 42) that taps on open ground send walking. */
    static GameEntity guide;
    static int coins = 500, gems = 10, xp;
    private static final boolean[] zoneOwned = {true, true, false, true, true, false, false, false, false};
    private static String[] texts = {};
    private static byte[] pack;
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
        ActivityHolder.setActivity(midlet);
        FederationHandler.resolution = 1;
        display.setCurrent(this);
        GLLib.viewWidth = getWidth();
        GLLib.viewHeight = getHeight();
        if (GameEntity.entityLists == null) {
            load();
        }
        running = true;
        lastFrame = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    /** One frame: time and pointer state, camera and taps, the entities, then the picture. */
    @Override
    public void run() {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        GLLib.nextFrame((int) (now - lastFrame));
        lastFrame = now;
        update();
        repaint();
        handler.postDelayed(this, FRAME_MS);
    }

    private static void update() {
        pinchOriginX = pinchX;
        pinchOriginY = pinchY;
        touchX = pinchX = GLLib.tx;
        touchY = pinchY = GLLib.ty;
        if (GLLib.pointerPressed(0)) {
            touchMs = 0;
            pinchOriginX = pinchX;
            pinchOriginY = pinchY;
        } else if (GLLib.pointerHeld(0) || GLLib.pointerReleased(0)) {
            touchMs += GLLib.frameTime;
        }
        focusEntity.handleDrag();
        focusEntity.stepMotion();
        if (GLLib.pointerReleased(0) && screenId == -1 && !redeemTapped()) {
            GameEntity picked = GameEntity.pickCurrentEntity();
            if (picked != null) {
                pressedEntity = picked;
            } else if (guide != null) {
                guide.handleTap();
            }
        }
        GameEntity.updateAll();
        GameEntity.resortEntities(1);
    }

    @Override
    protected void paint(Graphics g) {
        GLLib.graphics = g;
        GLLib.setColor(0);
        GLLib.fillRect(0, 0, GLLib.viewWidth, GLLib.viewHeight);
        GameEntity.drawAll();
        drawHud();
    }

    /** The top bar: coins, experience level and gems, each with its icon from extra sheet 1. */
    private static void drawHud() {
        GLLib.setAlphaColor(0xA0000000);
        GLLib.fillAlphaRect(0, 0, GLLib.viewWidth, 24);
        int[][] hud = animTable[1];
        int[] icons = {19, 24, 26}, frames = {4, 33, 26};
        String[] values = {String.valueOf(coins), String.valueOf(getPlayerLevel()), String.valueOf(gems)};
        for (int i = 0; i < 3; i++) {
            int x = hud[icons[i]][2], y = hud[icons[i]][3];
            if (extraSheets[1] != null) extraSheets[1].drawCellAt(GLLib.graphics, frames[i], x, y, 0);
            drawTextAt(values[i], x + 20, y, 0, 0, 0, 0, 0, 0, false, false);
        }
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
        String dir = ActivityHolder.screenPath.isEmpty() ? "480x320/" : ActivityHolder.screenPath;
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

    /** Texts, tables, the path grid and ground map, the sprites, then the starting farm ("/farm"). */
    private static void load() {
        try {
            ArrayList<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(openResource("/texts"), "UTF-8"))) {
                for (String s; (s = r.readLine()) != null; ) lines.add(s);
            }
            texts = lines.toArray(new String[0]);
            try (DataInputStream in = new DataInputStream(openResource("/tables"))) {
                DataTable.load(in);
            }
            pathMap = readResource("/path");
            sheets = new SpriteSheet[150];
            extraSheets = new SpriteSheet[136];
            for (int i : new int[] {0, 6, 20, 30, 31, 40, 50, 60, 77, 78, 79}) createSprite(0, i, 15, 0, 24, 0, -1);
            loadSpriteFile("/9");
            setSpriteReady(0);
            finishSprite();
            createSprite(1, 1, 1, 0, 24, 0, -1);
            loadSpriteFile("/11");
            setSpriteReady(1);
            finishSprite();
            byte[] map = readResource("/map");
            int cols = (map[0] & 255) | (map[1] & 255) << 8, rows = (map[2] & 255) | (map[3] & 255) << 8;
            SpriteInstance.initLayer(0, sheets[0], java.util.Arrays.copyOfRange(map, 4, 4 + cols * rows), cols, rows);
            animTable = new int[2][80][4];
            int[][] hud = {{19, 8, 4}, {24, 120, 4}, {26, 200, 4}, {56, 200, 4}};
            for (int[] h : hud) {
                animTable[1][h[0]][2] = h[1];
                animTable[1][h[0]][3] = h[2];
            }
            GameEntity.initEntityLists();
            try (DataInputStream in = new DataInputStream(openResource("/farm"))) {
                for (int n = in.readInt(); n > 0; n--) {
                    int kind = in.readInt(), list = in.readInt();
                    int[] params = new int[in.readInt()];
                    for (int i = 0; i < params.length; i++) params[i] = in.readInt();
                    GameEntity e = GameEntity.createEntity(kind, list, params);
                    if (kind == 13) focusEntity = e;
                    if (kind == 42) guide = e;
                }
            }
            GameEntity.updateVisibilityFlags(1);
        } catch (IOException e) {
            throw new IllegalStateException("game data missing", e);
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
            int start = readInt(pack, 4 + 4 * q[1]), end = readInt(pack, 8 + 4 * q[1]);
            if (end <= start) continue;
            SpriteSheet sheet = new SpriteSheet();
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
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | (b[p + 3] & 255);
    }

    // ---- world

    static long nowMs() {
        return System.currentTimeMillis();
    }

    static void worldToTile(int[] world, int[] tile) {
        tile[0] = Math.floorDiv(world[0], TILE);
        tile[1] = Math.floorDiv(world[1], TILE);
    }

    /** The centre of the tile. */
    static void tileToWorld(int[] tile, int[] world) {
        world[0] = tile[0] * TILE + TILE / 2;
        world[1] = tile[1] * TILE + TILE / 2;
    }

    /** Screen point to world point. */
    static void transformPoint(int[] screen, int[] world) {
        world[0] = screen[0] * 100 / zoomPercent + focusEntity.x;
        world[1] = screen[1] * 100 / zoomPercent + focusEntity.y;
    }

    /** World point to screen point. */
    static void toCameraSpace(int[] world, int[] screen) {
        screen[0] = (world[0] - focusEntity.x) * zoomPercent / 100;
        screen[1] = (world[1] - focusEntity.y) * zoomPercent / 100;
    }

    /** Zones are 32 by 32 tile blocks, numbered row by row; zone 0 is the starting land. */
    static int getZoneAt(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= GRID || ty >= GRID ? -1 : tx / 32 + ty / 32 * 3;
    }

    static boolean isZoneUnlocked(int zone) {
        return zone >= 0 && zone < zoneOwned.length && zoneOwned[zone];
    }

    /** Inside the grid, on owned land and not blocked in the path grid. */
    static boolean isWalkable(int tx, int ty) {
        return isZoneUnlocked(getZoneAt(tx, ty)) && pathMap[tx + ty * GRID] == 0;
    }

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
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    static String format(String s, String key, String value) {
        return s.replace(key, value);
    }

    /** value with sep between groups of units digits. */
    static String formatNumber(int value, int units, String sep) {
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
        GLLib.graphics.setColor(0xFFFFFF);
        GLLib.graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    static void log(String s) {
        Log.d("Game", s);
    }

    static void playSound(int id) {
        log("sound " + id);
    }

    // ---- the purse and progress

    static int getCoinsOwned() { return coins; }

    static int getGemsOwned() { return gems; }

    static int getPlayerLevel() { return level; }

    static int getCurrentLevelId() { return level; }

    static boolean canAffordCoins(int v) { return coins >= v; }

    static boolean canAffordGems(int v) { return gems >= v; }

    static boolean payCoins(int v) {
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
    static void grantGems(int v) {
        xp += v;
        level = 1 + xp / 100;
    }

    static void grantItem(int v) { gems += v; }

    static boolean isUnlocked(int id) { return level >= id; }

    static boolean isAvailable(int id) { return isUnlocked(id); }

    static void setSelectedEntity(boolean on, GameEntity e) { selectedEntity = on ? e : null; }

    static boolean isBusy() { return selectedEntity != null; }

    static void updateTimerBar(int elapsed, int total) { hudPercent = total == 0 ? 100 : elapsed * 100 / total; }

    /** Seconds left, and the HUD's h:m:s text of it. */
    static int toTimeDisplay(int seconds) {
        seconds = Math.max(0, seconds);
        hudTimeText = seconds / 3600 + ":" + seconds / 60 % 60 + ":" + seconds % 60;
        return seconds;
    }

    static void showScreen(int id) { screenId = id; }

    static boolean isDayTime() { int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY); return h >= 6 && h < 20; }

    static boolean isNightTime() { return !isDayTime(); }

    // ---- members that the other farm jobs use (crops, workshops, animals, drops, events, visits)

    static void trackEvent(int a, int b, int c) { log("event " + a + " " + b + " " + c); }

    static void notify(int a, int b, int c) { trackEvent(a, b, c); }

    static void logEvent(int a, int b, int c, boolean d) { trackEvent(a, b, c); }

    static int getSlotsMax() { return 20; }

    static int countOwned(int id) { return GameEntity.countByKind(1, id); }

    static int countHeld(int id) { return 0; }

    static void applyUse(int op, GameEntity e) { pendingResult = e; opModes[opIndex] = op; }

    static void cancelAction(int op) { pendingResult = null; }

    static void attachEntity(GameEntity e) { pendingResult = e; }

    static void bindEntity(GameEntity e) { selectedEntity = e; }

    static void showMessage(int a, int b, int c, int d) { msgType = a; }

    static void showToast(int a, int b, int c) { msgText = getString(a); }

    static void showPopup(int a, int b, int c, int d, int e) { msgText = getString(b); }

    static void showInfoPopup(int a, int b, int c, int d) { msgText = getString(b); }

    static void showDialogText(String title, String body, int c, int d) { msgText = body; }

    static void openPrompt(boolean open, int kind, int id) { promptId = open ? id : promptId; }

    private static final boolean[] overlays = new boolean[4];

    static void setOverlay(int id, boolean on) { overlays[id] = on; }

    static boolean isOverlayOpen(int id) { return overlays[id]; }

    static void startOverlayFor(int sound) { playSound(sound); }

    static void setLevelId(int id) { level = id; }

    static void setDirty(boolean on) { redrawPending = on; }

    static void resetLevel() { phase = 0; }

    static void applyEffect(int a, int b, int c) {}

    static void addTool(int n) {}

    static void addSlot(int n) {}

    static void useEffect(int a, int b) {}

    static void reduceStock(int n) {}

    static void flushRewards() {}

    static void addCostPaid(int a, int b) {}

    static void markCollected(boolean b, int i) {}

    static int pickItemIndex() { return 0; }

    static boolean isCrowdAlert() { return false; }

    static boolean canMakeVisitor() { return false; }

    static boolean canMakeVisitorNow() { return false; }

    static boolean canDrawMarker(GameEntity e) { return e == pressedEntity; }

    static void clearHover() { hoverEntity = null; }

    // ---- redeem codes (FederationHandler)

    /** The redeem server's reply to a good code: the gems it grants, credited and shown on the top bar. */
    public static void processResponse(String result) { gems += Integer.parseInt(result.trim()); }

    /** A tap on the top bar's gems opens the redeem dialog. */
    private static boolean redeemTapped() {
        int x = animTable[1][26][2];
        if (touchX < x || touchX >= x + 60 || touchY >= 24) return false;
        FederationHandler.showBillingDialog();
        return true;
    }
}
