/*
 * Keeps the placed game objects (sky, camera, scenery, effects, plots, workshops, buildings,
 * animals, a guide, walkers, floating icons and reward drops) in six doubly linked lists held in
 * actorLists, each kept in ascending sort key order so the draw passes paint back to front. init
 * must run first to allocate the list heads and the dirty-rectangle ring. createActor builds an
 * actor from a type-specific parameter array and links it through insertActor. Each frame
 * updateAll advances animations and the per-type state machines, and then drawAll paints every
 * list in several passes. An actor whose type becomes -1 is unlinked by the next updateAll, which
 * is how icons, finished effects and collected drops leave the game. Reward drops are created in
 * list 3, and for items they pack the item index and the amount into one int that the counting,
 * crediting and drawing code all decode the same way.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

final class GameActor {
    /**
     * Four-int buffer that recordSlot fills with a frame rectangle and then rounds in place. init
     * allocates it, so recordSlot and anything that reaches it (markDirty, setFlags with bit 8,
     * createActor, remove) must not run before init.
     */
    private static int[] scratchInts;
    /**
     * Ring of 500 four-int rectangles (left, top, right, bottom) filled by recordSlot. dirtyCount
     * is the next free slot. drawAll resets it to zero after each frame, and recordSlot wraps it
     * back to slot 0 if 500 rectangles queue up between two draws.
     */
    private static int[][] dirtyRects;
    private static int dirtyCount;
    /**
     * Heads of the six actor lists, indexed by list number. updateAll and drawAll visit them in
     * order 0 to 5, so later lists draw over earlier ones. Most queries here walk list 1, and
     * reward drops are created in list 3. Each list is linked through next and prev and is kept
     * sorted by sort key.
     */
    static GameActor[] actorLists;
    /**
     * Number of spawn-effect bursts played so far. The value -1 makes updateSpawnEffect repeat
     * bursts without end. Otherwise bursts stop and the effect actor retires once the count
     * reaches spawnLimit, which startSpawnEffect sets.
     */
    private static int spawnCount = 0;
    private static int spawnLimit = 10;
    /**
     * Burst counter for the wave effect (type 23), checked against waveLimit. startWave resets it
     * to 0 with a limit of 4, and -1 would mean unlimited. waveX and waveY hold the centre that
     * the bursts scatter around.
     */
    private static int waveCounter = 0;
    private static int waveLimit = 10;
    private static int waveX = 0;
    private static int waveY = 0;
    /**
     * Burst counter for the merchant effect (type 24). startMerchantEffect sets it to -1, so
     * bursts repeat until merchantPending is cleared when the music channel goes quiet.
     */
    private static int merchantCounter = 0;
    private static int merchantLimit = 10;
    private static boolean merchantPending = false;
    /**
     * Pinch baseline captured when a second finger lands: the zoom at that moment and the
     * horizontal and vertical gaps between the two pointers. The new zoom is computed from how far
     * the current gaps differ from these.
     */
    private int pinchZoomStart;
    private int pinchStartDx;
    private int pinchStartDy;
    /**
     * Camera world limits. updateCamera clamps the camera so that the view, converted to world
     * units at the current zoom, never runs past boundsRight or boundsBottom, and clamps left and
     * top at zero. createActor fills them from the first layer's attributes for the camera type.
     */
    private int boundsLeft;
    private int boundsRight;
    private int boundsTop;
    private int boundsBottom;
    /**
     * Fling motion after a short swipe. The speed is in world units per frame, the damping is a
     * fraction removed per 100 ms of frame time, and the direction is a unit vector taken from the
     * swipe.
     */
    private float flingSpeed;
    private float flingDamping;
    private float flingDirX;
    private float flingDirY;
    /**
     * Milliseconds left in a timed camera move started by moveCameraTo. updateCamera counts it
     * down and returns the camera to free mode when it reaches zero.
     */
    private int cameraMoveTime;
    /**
     * Planting time taken from GameController.now(). The plot update divides the difference from
     * now by 1000 before comparing it with growDuration, so growDuration is in seconds.
     */
    long plantTime;
    int growDuration;
    /**
     * Prices copied from the current seed selection by applySeedSelection and charged by
     * plantSeed. A value of zero or less means that currency is not charged.
     */
    private int coinCost;
    private int cashCost;
    private int dragStartX;
    private int dragStartY;
    private int touchStartX;
    private int touchStartY;
    /**
     * Crafting start time from GameController.now(), set when a workshop enters state 2. The
     * workshop update divides the elapsed time by 1000 and compares it with craftDuration in
     * seconds.
     */
    long craftStart;
    /**
     * Bit set read through hasFlags, which needs every bit of the mask to be present. Changing bit
     * 8 through setFlags or clearFlags records dirty rectangles first, and drawAll draws an actor
     * only while bit 8 is set.
     */
    int flags;
    /**
     * Meaning depends on type: the state of the plot, workshop, animal, guide or walker state
     * machine, the mode of the roaming actor (type 34), or the camera mode, where 0 is free and 1
     * is a timed move.
     */
    int state;
    /**
     * Sprite index, or -1 for none. Bit 0x8000 selects GameController.uiSprites instead of
     * GameController.sprites, and the low 15 bits index that array.
     */
    int spriteId;
    int frame;
    private int palette;
    /**
     * Second sprite drawn in its own pass before the main pass of the same list, so it appears
     * underneath. setPlotState always sets it for plots, and createActor sets it for the fence
     * building and for type 32.
     */
    int overlaySpriteId;
    int overlayFrame;
    int productItem;
    private int effectOffsetX;
    private int effectOffsetY;
    boolean showSelection;
    /**
     * Item id. getSellValue maps its numeric range to a data table, and quest and production
     * updates report it.
     */
    int itemId;
    int extraValue;
    /**
     * Path node count that enables curved motion in moveTowardTarget. Zero means straight-line
     * motion toward targetX and targetY.
     */
    private int pathIndex;
    /**
     * Countdown passed to the curve routine. It starts at GLLib.pathDuration and drops every
     * frame, and once it reaches zero the actor finishes its move in a straight line.
     */
    private int pathTime;
    private boolean flipX;
    private boolean flipY;
    /**
     * Actor kind, chosen by createActor. The value -1 marks an actor for removal: updateAll
     * unlinks it on its next pass, and the lookups that filter on type skip it.
     */
    int type;
    /**
     * World position. For the camera actor (type 13) it is the top-left corner of the view in
     * world units, and AnimatedLayer.setOffset receives it.
     */
    int x;
    int y;
    int layer;
    /**
     * Movement speed that moveTowardTarget scales by frame time and divides by 1000, so it is in
     * world units per second.
     */
    private int speed;
    /**
     * Screen position, recomputed by updateScreenPosition after each update for every type except
     * 10 and 13. The hit tests and the draw passes read it.
     */
    int screenX;
    int screenY;
    /**
     * Key from computeSortKey saved at insertion. resort compares it with a fresh key to find
     * actors whose layer or y changed.
     */
    private int sortKey;
    private int offsetX;
    private int offsetY;
    int width;
    int height;
    private int selectionFrame;
    int uid;
    int craftDuration;
    private boolean soundPlayed;
    /**
     * List links. remove sets both to null, so any loop that may unlink the current actor must
     * read next before processing it, as updateAll and resort do.
     */
    GameActor next;
    private GameActor prev;
    private int drawMode;
    /**
     * Two-way link between an owner and its floating icon actor (type 33). The owner points at the
     * icon, and the icon points back so that it can copy the owner's position every frame.
     */
    private GameActor icon;
    /**
     * Main animation. When it is present and its frame is on screen, drawAll draws it instead of
     * spriteId and frame.
     */
    AnimatedLayer animation;
    /**
     * Secondary animation drawn in drawAll's last pass, at screenX and screenY plus effectOffsetX
     * and effectOffsetY.
     */
    AnimatedLayer effect;
    private PathFinder pathFinder;
    boolean dragging;
    private boolean pinching;
    long timerStart;
    boolean notified;
    /**
     * Milliseconds until an ambient building animation restarts. While it is zero or more it
     * counts down, and a negative value means an animation is running or none is due.
     */
    private int effectCooldown;
    private boolean iconShown;
    int xpReward;
    byte plotCategory;
    private boolean seeded;
    byte craftCategory;
    /**
     * Need cycle start from GameController.now(). needInterval is in seconds, and its default of
     * Integer.MAX_VALUE keeps an animal from asking for anything before resetNeedTimer gives it a
     * real interval.
     */
    long needStart;
    int needInterval;
    /**
     * Feed progress: serveNeed counts feedings in feedCount and sets flag 2048 once feedCount
     * reaches feedsToMature.
     */
    int feedsToMature;
    int feedCount;
    int productValue;
    int growthDuration;
    /**
     * Growth start in seconds, because startGrowth stores now()/1000. growthDuration is also in
     * seconds, and levelUp fires once the difference reaches it.
     */
    long growthStart;
    int feedAmount;
    /**
     * Reminder gates for one need cycle. Each of the three later fields marks that its threshold
     * (three quarters, one half, one quarter of needInterval) has been passed. reminderShown
     * limits the cycle to one reminder icon, and serveNeed clears all four.
     */
    private boolean reminderShown;
    private boolean reminderLate;
    private boolean reminderHalf;
    private boolean reminderEarly;
    boolean bonusReady;
    int bonusReward;
    short feedItem;
    private boolean avoidingFence;
    private boolean avoidingBuilding;
    short markerAnchor;
    short effectAnchor;
    int markerOffsetX;
    int markerOffsetY;
    int effectAnchorX;
    int effectAnchorY;
    short reservedShort;
    boolean timeSkipActive;
    long timeSkipStart;
    int productAmount;
    int secondProductAmount;
    /**
     * Kind of reward drop. The crediting code treats 37 as coins, 36 as experience, 6 as cash, 59
     * as an item and 60 as a collectible.
     */
    private int dropKind;
    /**
     * Progress and length of the flight to the HUD. flyTime grows by four times the frame time, so
     * a duration of 1000 is covered in about 250 ms.
     */
    int flyTime;
    int flyDuration;
    private int dropStartX;
    private int dropStartY;
    /**
     * Payload of the drop. For kind 59 it holds the item index in the low 16 bits and the amount
     * above them. For coins, experience and cash it is the plain amount.
     */
    private int dropValue;
    boolean flying;
    /**
     * Bounce state of a drop before it flies: side, current offset, horizontal speed, time in the
     * current hop, total time and hop number.
     */
    private boolean bounceRight;
    private int bounceX;
    private int bounceY;
    private int bounceSpeed;
    private int bounceTime;
    private int bounceTotal;
    private int bounceCount;
    /**
     * When true, a drop that reaches its HUD target is unlinked and credited. Otherwise it stays
     * in place with flag 8 set.
     */
    private boolean autoCollect;
    int reserved;
    /**
     * Number of the list holding this actor, or -1 when it is unlinked. remove uses it to move the
     * list head when the actor is first in its list.
     */
    private int listIndex;
    short count;
    int subtype;
    /**
     * Movement target in world units. isMoving compares it with the position, and createActor sets
     * it to the spawn point so that new actors start at rest.
     */
    int targetX;
    int targetY;
    int timerIcon;
    byte soundId;

    /**
     * Sets defaults for the fields that createActor leaves alone. Note that autoCollect starts
     * true, listIndex and subtype start at -1, and needInterval starts at its maximum.
     */
    GameActor() {
        dragging = false;
        pinching = false;
        timerStart = 0L;
        notified = false;
        effectCooldown = 0;
        iconShown = false;
        xpReward = 0;
        plotCategory = 0;
        seeded = false;
        craftCategory = 0;
        needStart = 0L;
        needInterval = Integer.MAX_VALUE;
        feedsToMature = 0;
        feedCount = 0;
        productValue = 0;
        growthDuration = 0;
        growthStart = 0L;
        feedAmount = 0;
        reminderShown = false;
        reminderLate = false;
        reminderHalf = false;
        reminderEarly = false;
        bonusReady = false;
        bonusReward = 0;
        feedItem = 0;
        avoidingFence = false;
        avoidingBuilding = false;
        markerAnchor = 0;
        effectAnchor = 0;
        markerOffsetX = 0;
        markerOffsetY = 0;
        effectAnchorX = 0;
        effectAnchorY = 0;
        reservedShort = 0;
        timeSkipActive = false;
        timeSkipStart = 0L;
        productAmount = 0;
        secondProductAmount = 0;
        dropKind = 0;
        flyTime = 0;
        flyDuration = 0;
        dropStartX = 0;
        dropStartY = 0;
        dropValue = 0;
        flying = false;
        bounceRight = false;
        bounceX = 0;
        bounceY = 0;
        bounceSpeed = 0;
        bounceTime = 0;
        bounceTotal = 0;
        bounceCount = 0;
        autoCollect = true;
        reserved = 0;
        listIndex = -1;
        count = 0;
        subtype = -1;
        targetX = 0;
        targetY = 0;
        timerIcon = 0;
        soundId = 0;
    }

    /**
     * Counts list-1 actors of the given type with no visibility test. The effect starters use it
     * to decide whether to reuse an existing effect actor instead of creating one.
     */
    private static int countOfType(int listIndex, int type) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == type) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts list-1 actors that carry flag 512 and match the type, or any type when type is -1.
     * updateAreaVisibility sets flag 512 for actors that stand in an owned area.
     */
    static int countVisible(int listIndex, int type) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if ((type == -1 || actor.type == type) && actor.hasFlags(512)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts list-1 actors with flag 512 whose itemId matches exactly.
     */
    static int countVisibleByItem(int listIndex, int itemId) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.itemId == itemId && actor.hasFlags(512)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts list-1 workshops (type 52) that carry flag 512, whatever the type argument is.
     */
    static int countVisibleWorkshops(int listIndex, int type) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 52 && actor.hasFlags(512)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts list-1 animals (type 54) with flag 512, an odd subtype and flag 2048, which serveNeed
     * sets once an animal has been fed enough times.
     */
    static int countVisibleMatureAnimals(int listIndex, int type) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512) && actor.subtype % 2 == 1 && actor.hasFlags(2048)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Adds up the count field of every list-1 animal that carries flag 512, rather than counting
     * the actors themselves.
     */
    static int sumAnimalCounts(int listIndex, int type) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512)) {
                total += actor.count;
            }
        }
        return total;
    }

    /**
     * Draws one frame of a sprite at screenX and screenY. It returns early when the actor is
     * outside isOffScreen's margins and does nothing unless the frame's rectangle meets the view.
     * The palette comes from the actor unless a device rule below overrides it.
     */
    private void drawActor(int spriteId, int frame) {
        if (isOffScreen()) return;
        // Bit 0x8000 selects the UI sprite array and the low 15 bits give the index, so 0x8005
        // means uiSprites[5].
        int id = spriteId & 0x7FFF;
        SpriteSet spriteSet = (spriteId & 0x8000) != 0 ? GameController.uiSprites[id] : GameController.sprites[id];
        int drawnFrame = frame;
        int palette = this.palette;
        if (isDrawable(spriteId, frame) && spriteSet != null) {
            if (drawnFrame >= 0) {
                // Flag 65536 moves drawing into the second half of the sprite's palettes. For
                // example, with 4 palettes and palette 1 the frame draws with palette 3.
                if (hasFlags(65536))
                    palette += (spriteSet.paletteCount >> 1);
                // On three specific device names, a fixed set of sprite ids is drawn with palette
                // 1 or 2 instead of the actor's palette. Every other device and sprite takes the
                // branch that applies the computed palette.
                if (GameController.getDeviceName() != null &&
                        (GameController.getDeviceName().equals("LG-P700") || GameController.getDeviceName().equals("ALCATEL_one_touch_995A") || GameController
                                .getDeviceName().indexOf("STARADDICT") >= 0)
                        && (spriteId == 77 || spriteId == 78 || spriteId == 129 || spriteId == 130 || spriteId == 132 || spriteId == 136 || spriteId == 15
                                || spriteId == 145 || spriteId == 82)
                        || (GameController.getDeviceName() != null && GameController.getDeviceName().equals("LG-P700") && spriteId == 128))
                    spriteSet.setPalette(1);
                else if (GameController.getDeviceName() != null
                        && (GameController.getDeviceName().equals("LG-P700") || GameController.getDeviceName().equals("ALCATEL_one_touch_995A") || GameController
                                .getDeviceName().indexOf("STARADDICT") >= 0)
                        && (spriteId == 76 || spriteId == 75 || spriteId == 6 || spriteId == 1)
                        || (GameController.getDeviceName() != null
                                && (GameController.getDeviceName().equals("ALCATEL_one_touch_995A") || GameController.getDeviceName().indexOf("STARADDICT") >= 0) && spriteId == 128))
                    spriteSet.setPalette(2);
                else
                    spriteSet.setPalette(palette);
                // At zoom 100, or for drawMode 2, the frame draws unscaled. Otherwise the scaled
                // draw is wrapped in setScaledDraw(true) and setScaledDraw(false) so that the
                // scaling setting does not leak into later draws.
                if (GameController.zoom == 100 || drawMode == 2)
                    spriteSet.drawFrameSimple(GLLib.graphics, drawnFrame, screenX, screenY, 0);
                else {
                    GLLib.setScaledDraw(true);
                    spriteSet.drawFrameScaled(GLLib.graphics, drawnFrame, screenX, screenY, 0, GameController.zoom);
                    GLLib.setScaledDraw(false);
                }
            }
        }
    }

    /**
     * Resolves the sprite set the same way drawActor does and asks isFrameVisible whether that
     * frame, placed at screenX and screenY, meets the view.
     */
    private boolean isDrawable(int spriteId, int frame) {
        int id = spriteId & 0x7FFF;
        SpriteSet spriteSet;
        if ((spriteId & 0x8000) != 0)
            spriteSet = GameController.uiSprites[id];
        else
            spriteSet = GameController.sprites[id];
        return isFrameVisible(spriteSet, frame);
    }

    // Records the tile-aligned bounds of a frame as a dirty rectangle.
    private void recordSlot(int spriteId, int slot) {
        // Negative ids or frames mean there is nothing to record. This covers actors with no
        // overlay, because overlaySpriteId defaults to -1.
        if (spriteId < 0 || slot < 0) {
            return;
        }
        SpriteSet stamp = GameController.sprites[0];
        // The size of the first frame of sprite 0 is the grid that dirty rectangles snap to. Sizes
        // come from the wide or the narrow table as GameConfig.largeModules selects and are masked
        // so they read as unsigned.
        int stampW = GameConfig.largeModules ? (stamp.frameWidthsWide[0] & 0xffff) : (stamp.frameWidths[0] & 0xff);
        int stampH = GameConfig.largeModules ? (stamp.frameHeightsWide[0] & 0xffff) : (stamp.frameHeights[0] & 0xff);
        int id = spriteId & 0x7FFF;
        SpriteSet spriteSet;
        if ((spriteId & 0x8000) != 0)
            spriteSet = GameController.uiSprites[id];
        else
            spriteSet = GameController.sprites[id];
        // A frame without modules leaves nothing on screen to redraw, so it records no rectangle.
        if (spriteSet.getFrameIndex(slot) <= 0) {
            return;
        }
        spriteSet.getFrameRect(scratchInts, slot, x, y, 0);
        // Left and top round down and right and bottom round up to the grid. With a 48-unit grid,
        // a frame spanning 100 to 130 is recorded as 96 to 144.
        scratchInts[0] = scratchInts[0] / stampW * stampW;
        scratchInts[1] = scratchInts[1] / stampH * stampH;
        scratchInts[2] = (scratchInts[2] + stampW - 1) / stampW * stampW;
        scratchInts[3] = (scratchInts[3] + stampH - 1) / stampH * stampH;
        int left = scratchInts[0];
        int top = scratchInts[1];
        int right = scratchInts[2];
        int bottom = scratchInts[3];
        // Once the ring is full the counter wraps, and the oldest slots are overwritten.
        if (dirtyCount >= 500) {
            dirtyCount = 0;
        }
        dirtyRects[dirtyCount][0] = left;
        dirtyRects[dirtyCount][1] = top;
        dirtyRects[dirtyCount][2] = right;
        dirtyRects[dirtyCount][3] = bottom;
        dirtyCount++;
    }

    /**
     * Plans a route for the guide (type 42) or an animal (type 54). It builds a new PathFinder
     * over the shared path grid, converts start and end to tiles clamped to 0..95, and searches.
     * How the result is used depends on the type: the guide may jump ahead, and an animal either
     * walks or stays idle.
     */
    private void moveAlongPath(int destX, int destY) {
        int[] target = { destX, destY };
        pathFinder = new PathFinder();
        pathFinder.initGrid(GameController.GRID, GameController.GRID, GameController.pathGrid, 14, 10, 10, 8);
        int[] end = new int[2];
        GameController.worldToTile(target, end);
        // Clamping keeps both endpoints inside the 96 by 96 tile grid, so a tap beyond the farm
        // edge still gets a route to the nearest edge tile.
        end[0] = end[0] < 0 ? 0 : end[0] > 95 ? 95 : end[0];
        end[1] = end[1] < 0 ? 0 : end[1] > 95 ? 95 : end[1];
        int[] start = new int[2];
        GameController.worldToTile(new int[] { x, y }, start);
        start[0] = start[0] < 0 ? 0 : start[0] > 95 ? 95 : start[0];
        start[1] = start[1] < 0 ? 0 : start[1] > 95 ? 95 : start[1];
        pathFinder.search(start[0], start[1], 0, end[0], end[1]);
        int length = pathFinder.getPathLength();
        // Every search restarts the curve countdown, and pathIndex starts at zero so that only the
        // branches below can turn curved motion on.
        pathTime = GLLib.pathDuration;
        pathIndex = 0;
        // For the guide, pathIndex becomes the last node index. A route longer than three nodes is
        // cut to a curve over nodes 0 to 2, and the guide is placed at node 2. For example, a
        // length of 6 gives index 5, which is capped at 2.
        if (type == 42) {
            if (length > 0) {
                length--;
                pathIndex = length;
            }
            if (pathIndex > 2) {
                pathIndex = 2;
                int[] pathPoint = { pathFinder.getPathX(pathIndex), pathFinder.getPathY(pathIndex) };
                int[] world = new int[2];
                GameController.tileToWorld(pathPoint, world);
                x = world[0];
                y = world[1];
            } else {
                // Short routes move in a straight line instead. If the target is more than 180
                // units away on either axis, the guide first covers 80% of the gap: 300 units away
                // means a jump of 240.
                if (Math.abs(targetX - x) > 180 || Math.abs(targetY - y) > 180) {
                    x += (targetX - x) * 80 / 100;
                    y += (targetY - y) * 80 / 100;
                }
                pathTime = 0;
            }
        } else if (type == 54) {
            if (length > 2) {
                length--;
                pathIndex = length;
            }
            if (pathIndex == 0) {
                setAnimalState(0);
            } else {
                targetX = destX;
                targetY = destY;
                setAnimalState(1);
            }
        }
    }

    /**
     * Collects actors in list 1 whose tile lies in the half-open rectangle [minX, maxX) by [minY,
     * maxY). The type filter is -1 for any type, and actors marked for removal (type -1) are
     * skipped. Collection stops after 100 matches.
     */
    static int collectInTileRect(int listIndex, int type, int minX, int maxX, int minY, int maxY, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int[] world = new int[2];
        int[] tile = new int[2];
        int found = 0;
        for (; actor != null && found < 100; actor = actor.next) {
            world[0] = actor.x;
            world[1] = actor.y;
            GameController.worldToTile(world, tile);
            if ((type == -1 || type == actor.type) && actor.type != -1 && tile[0] >= minX && tile[0] < maxX && tile[1] >= minY && tile[1] < maxY) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Collects visible animals (flag 512) with an odd subtype inside the inclusive subtype range,
     * up to max.
     */
    static int collectAnimalsBySubtype(int listIndex, int type, int minSubtype, int maxSubtype, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found < max; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512) && actor.subtype >= minSubtype && actor.subtype <= maxSubtype && actor.subtype % 2 == 1) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Walks the list given by listIndex and fills out with actors that match the type and subtype,
     * where -1 matches anything. It stops at max and returns how many it wrote.
     */
    static int findActors(int listIndex, int type, int subtype, GameActor[] out, int max) {
        GameActor actor = actorLists[listIndex];
        int found = 0;
        for (; actor != null && found < max; actor = actor.next) {
            if ((type == -1 || actor.type == type) && (subtype == -1 || actor.subtype == subtype)) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    static int findActorsOfType(int listIndex, int type, GameActor[] out, int max) {
        return findActors(listIndex, type, -1, out, max);
    }

    /**
     * Collects visible animals for which GameController.isNear reports closeness to target.
     * Collection stops after 50 matches.
     */
    static int collectAnimalsNear(int listIndex, int type, GameActor[] out, int max, GameActor target) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found < 50; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512) && GameController.isNear(actor, target)) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Gathers every visible actor in list 1 under the current touch, whether the hit is on its
     * sprite or on its tile footprint, in list order.
     */
    static int collectTouched(GameActor[] out, int max) {
        int found = 0;
        if (actorLists != null) {
            for (GameActor actor = actorLists[1]; actor != null; actor = actor.next) {
                if (actor.hasFlags(512) && (actor.isTouchOnSprite() || actor.isTouchInBounds())) {
                    out[found] = actor;
                    found++;
                }
            }
        }
        return found;
    }

    /**
     * Links the icon both ways. The icon's own icon field points back at its owner, which the
     * type-33 update uses to follow the owner each frame.
     */
    private void linkIcon(GameActor newIcon) {
        icon = newIcon;
        newIcon.icon = this;
    }

    // Inserts the actor into the list, keeping it ordered by sort key.
    private static void insertActor(GameActor entity, int index) {
        // The cached key is refreshed here so that a later resort compares against the key at
        // insertion time.
        entity.listIndex = index;
        entity.sortKey = entity.computeSortKey();
        GameActor before = null;
        GameActor after;
        // The scan stops at the first actor whose key is greater than or equal to the new key, so
        // a newcomer goes ahead of actors with an equal key. It recomputes each neighbour's key
        // instead of reading its cached one.
        for (after = actorLists[index]; after != null && entity.sortKey > after.computeSortKey(); after = after.next) {
            before = after;
        }
        entity.prev = before;
        entity.next = after;
        if (before == null)
            actorLists[index] = entity;
        else
            before.next = entity;
        if (after != null)
            after.prev = entity;
    }

    /**
     * Tests whether a frame's rectangle at screenX and screenY overlaps the visible area. The
     * width and height of that area are the canvas size divided by the zoom fraction, so at zoom
     * 50 a 640-wide canvas counts as 1280 units wide.
     */
    private boolean isFrameVisible(SpriteSet sprite, int frame) {
        boolean visible = false;
        if (sprite != null && frame >= 0) {
            int left = screenX + sprite.getFrameOffsetX(frame);
            int top = screenY + sprite.getFrameOffsetY(frame);
            int right = left + sprite.getFrameWidth(frame);
            int bottom = top + sprite.getFrameHeight(frame);
            // Division by the zoom is rounded half away from zero. For example, 480 at zoom 75
            // gives 640.0, which stays 640.
            int viewWidth = (GLLib.canvasWidth * 100.0F / GameController.zoom > 0.0F ? (int) (GLLib.canvasWidth * 100.0F / GameController.zoom + 0.5F)
                    : GLLib.canvasWidth * 100.0F / GameController.zoom < 0.0F ? (int) (GLLib.canvasWidth * 100.0F / GameController.zoom - 0.5F) : 0);
            int viewHeight;
            if (GLLib.canvasHeight * 100.0F / GameController.zoom > 0.0F) {
                viewHeight = (int) (GLLib.canvasHeight * 100.0F / GameController.zoom + 0.5F);
            } else if (GLLib.canvasHeight * 100.0F / GameController.zoom < 0.0F) {
                viewHeight = (int) (GLLib.canvasHeight * 100.0F / GameController.zoom - 0.5F);
            } else {
                viewHeight = 0;
            }
            if (right > 0 && left < viewWidth && bottom > 0 && top < viewHeight)
                visible = true;
        }
        return visible;
    }

    /**
     * Finds the first actor under the touch that matches the type filter (-1 for any type) and
     * carries flag 512. A forward pass checks sprite hits. If none matches, a backward pass from
     * the tail checks tile footprints, so for footprint hits the actor latest in the list wins.
     */
    static GameActor findTouched(final int listIdx, final int typeFilter) {
        if (actorLists != null) {
            GameActor last = actorLists[listIdx];
            GameActor actor;
            for (actor = last; actor != null; actor = actor.next) {
                if ((typeFilter == -1 || actor.type == typeFilter) && actor.hasFlags(512) && actor.isTouchOnSprite()) {
                    return actor;
                }
                last = actor;
            }
            // Here last holds the tail of the list, because the forward loop recorded each actor
            // it visited.
            for (actor = last; actor != null; actor = actor.prev) {
                if ((typeFilter == -1 || actor.type == typeFilter) && actor.hasFlags(512) && actor.isTouchInBounds()) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Linear search of list 1 for the matching uid. It returns null when no actor has that uid.
     */
    static GameActor findByUid(final int listIdx, final int entityId) {
        GameActor entity = actorLists[1];
        for (; entity != null; entity = entity.next)
            if (entity.uid == entityId)
                return entity;
        return null;
    }

    /**
     * Returns at most one actor, because the loop ends once found reaches 1. It matches visible
     * animals whose odd itemId lies in the inclusive range.
     */
    static int collectAnimalByItem(int listIndex, int type, int minItem, int maxItem, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found <= 0; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512) && actor.itemId >= minItem && actor.itemId <= maxItem && actor.itemId % 2 == 1) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Like collectAnimalByItem, it yields at most one visible decoration (type 48) with the given
     * subtype, where -1 matches any subtype.
     */
    static int collectVisibleDecoration(int listIndex, int type, int subtype, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found <= 0; actor = actor.next) {
            if (actor.type == 48 && actor.hasFlags(512) && (subtype == -1 || actor.subtype == subtype)) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Builds an actor of the given type, fills the fields that type needs from params, and links
     * it into list category. The parameter layout differs per type, as the cases show. An unknown
     * type becomes -1 and is unlinked on the next updateAll. Afterwards the target is reset to the
     * spawn point, and actors flagged 0x1000000 record dirty rectangles for their first draw.
     */
    static GameActor createActor(int entityType, int category, int[] params) {
        GameActor entity = new GameActor();
        entity.next = null;
        entity.prev = null;
        entity.animation = null;
        entity.effect = null;
        entity.listIndex = -1;
        entity.type = 0;
        entity.x = 0;
        entity.y = 0;
        entity.layer = 0;
        entity.screenX = 0;
        entity.screenY = 0;
        entity.sortKey = 0;
        entity.drawMode = -1;
        entity.effectOffsetX = 0;
        entity.effectOffsetY = 0;
        entity.uid = -1;
        entity.flags = 0;
        entity.spriteId = -1;
        entity.frame = -1;
        entity.palette = 0;
        entity.overlaySpriteId = -1;
        entity.showSelection = false;
        entity.width = 1;
        entity.height = 1;
        entity.soundId = 0;
        entity.offsetX = 0;
        entity.offsetY = 0;
        // The type is set before the switch because setFlags below runs markDirty, which reads
        // sprite fields that were reset just above.
        entity.type = entityType;
        entity.setFlags(8); // visible
        // Every case reads x, y and layer from params 0 to 2 except the roaming actor (type 34),
        // which takes its position from an anchor or a map edge.
        switch (entity.type) {
        case 10:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            break;

        case 11:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.spriteId = params[3];
            entity.frame = params[4];
            entity.drawMode = params[5];
            break;

        // The camera (type 13) starts in free mode. Its bounds are the size of the first layer,
        // and its start position is pushed to AnimatedLayer at once.
        case 13:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.state = 0;
            entity.boundsLeft = 0;
            entity.boundsTop = 0;
            entity.boundsRight = AnimatedLayer.layerAttributes[0][5];
            entity.boundsBottom = AnimatedLayer.layerAttributes[0][6];
            AnimatedLayer.setOffset(0, entity.x, entity.y);
            // The camera itself is never drawn.
            entity.clearFlags(8);
            break;

        // Type 20 takes its subtype, sprite, palette, frame and footprint from params. Sprites
        // with animations get an AnimatedLayer and flag 0x2000000; static ones get flag 0x1000000,
        // which makes creation and removal record dirty rectangles.
        case 20: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.subtype = params[3];
            entity.spriteId = params[4];
            entity.palette = params[5];
            entity.frame = params[6];
            entity.width = params[7];
            entity.height = params[8];
            // The selection outline frame is picked from the footprint size.
            entity.selectionFrame = GameController.gridSelectionFrame(entity.width, entity.height);
            if (GameController.sprites[entity.spriteId].getAnimationCount() > 0) {
                SpriteSet sprite = GameController.sprites[entity.spriteId];
                entity.animation = new AnimatedLayer(sprite, entity.x, entity.y);
                entity.animation.setAnimation(0, -1);
                entity.setFlags(0x2000000);
            } else {
                entity.setFlags(0x1000000);
            }
            entity.setFlags(512 | 2 | 1);
            // When params 9 and 10 are 1 they set flags 64 and 128. Other cases take the same pair
            // at different positions.
            int noInit = params[9];
            int noClick = params[10];
            if (noInit == 1)
                entity.setFlags(64);
            if (noClick == 1)
                entity.setFlags(128);
            break;
        }

        // Types 21, 23 and 24 are hosts for the spawn, wave and merchant effects. Their animations
        // are attached by the starter methods, and flag 65536 makes them draw from the upper half
        // of the palettes.
        case 21:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.setFlags(65536);
            break;

        // Type 22 always animates sprite 144 with a looping first animation.
        case 22:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.animation = new AnimatedLayer(GameController.sprites[144], entity.x, entity.y);
            entity.animation.setAnimation(0, -1);
            entity.setFlags(514);
            entity.spriteId = 144;
            entity.frame = 0;
            break;

        case 23:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.setFlags(65536);
            break;

        case 24:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.setFlags(65536);
            break;

        // Type 32 starts an animation only when params[6] is not -1. It draws its own sprite again
        // as the overlay with frame params[7] and moves at speed params[8].
        case 32:
            entity.x = params[0];
            entity.y = params[1];
            entity.targetX = entity.x;
            entity.targetY = entity.y;
            entity.layer = params[2];
            entity.spriteId = params[3];
            entity.frame = params[4];
            entity.palette = params[5];
            if (params[6] != -1) {
                entity.animation = new AnimatedLayer(GameController.sprites[entity.spriteId], entity.x, entity.y);
                GameController.log("======m_spriteID: " + entity.spriteId);
                entity.animation.setAnimation(params[6], -1);
            }
            entity.overlaySpriteId = entity.spriteId;
            entity.overlayFrame = params[7];
            entity.speed = params[8];
            break;

        // Floating icon (type 33). Params 5 and 6 offset the drawing from the position, and params
        // 7 and 8, when given, choose the animation and its loop count. Without them the icon is a
        // static frame flagged 0x1000000.
        case 33:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.spriteId = params[3];
            entity.frame = params[4];
            entity.offsetX = params[5];
            entity.offsetY = params[6];
            if (params.length > 7) {
                entity.animation = new AnimatedLayer(GameController.sprites[entity.spriteId], entity.x, entity.y);
                entity.animation.setAnimation(params[7], params[8]);
            } else {
                entity.setFlags(0x1000000);
            }
            entity.palette = 0;
            break;

        // Roaming actor (type 34). params[3] selects its mode: 0 sits on a random actor of the
        // type in params[4], and 1 starts at a random map edge with speed params[4].
        case 34:
            entity.layer = params[0];
            entity.spriteId = params[1];
            entity.animation = new AnimatedLayer(GameController.sprites[entity.spriteId], 0, 0);
            entity.animation.setAnimation(params[2], -1);
            entity.state = params[3];
            switch (params[3]) {
            case 0: {
                int anchorType = params[4];
                GameActor[] anchors = new GameActor[100];
                int anchorCount = findActorsOfType(1, anchorType, anchors, 100);
                if (anchorCount > 0) {
                    // The random index is below anchorCount, so it always names a filled slot of
                    // anchors.
                    int pick = GLLib.random(0, anchorCount);
                    entity.x = anchors[pick].x;
                    entity.y = anchors[pick].y;
                    entity.targetX = entity.x;
                    entity.targetY = entity.y;
                }
                break;
            }

            case 1:
                entity.pickRandomEdge();
                entity.speed = params[4];
                break;

            default:
                break;
            }
            break;

        // Guide (type 42). It animates its sprite with a fixed speed of 150 and starts in idle
        // state 0.
        case 42: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.spriteId = params[3];
            SpriteSet guideSprite = GameController.sprites[entity.spriteId];
            entity.animation = new AnimatedLayer(guideSprite, entity.x, entity.y);
            entity.targetX = entity.x;
            entity.targetY = entity.y;
            entity.speed = 150;
            entity.setFlags(0x2000000);
            entity.setGuideState(0);
            break;
        }

        // Reward drop (type 47). Callers create it with the position 0, 0 and fill in the real
        // start through setupDrop.
        case 47:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.width = 2;
            entity.height = 2;
            entity.setFlags(512);
            entity.autoCollect = true;
            break;

        // Decoration (type 48) with a fixed 4 by 4 footprint and selection frame 16.
        case 48:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.spriteId = params[3];
            entity.frame = params[4];
            entity.palette = params[5];
            entity.setFlags(0x1000202);
            entity.width = 4;
            entity.height = 4;
            entity.selectionFrame = 16;
            break;

        // Plot (type 49) with a 4 by 4 footprint. setPlotState(1) starts it empty, with no sprite.
        case 49:
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.width = 4;
            entity.height = 4;
            entity.selectionFrame = 16;
            entity.setFlags(0x40);
            entity.setFlags(0x1000203);
            entity.setPlotState(1);
            break;

        // Building (type 50). Params 8 to 10 set flags 0x40, 0x80 and 0x1 when they equal 1.
        case 50: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.subtype = params[3];
            entity.spriteId = params[4];
            entity.frame = params[5];
            entity.width = params[6];
            entity.height = params[7];
            entity.selectionFrame = GameController.gridSelectionFrame(entity.width, entity.height);
            entity.setFlags(0x1000202);
            int noInit = params[8];
            int noClick = params[9];
            int passable = params[10];
            if (noInit == 1)
                entity.setFlags(0x40);
            if (noClick == 1)
                entity.setFlags(0x80);
            if (passable == 1)
                entity.setFlags(0x1);
            // Subtype 18 also records its position as the fence origin that animals steer around,
            // and as the centre for startWave's effect.
            if (entity.subtype == 18) {
                entity.overlaySpriteId = 135;
                entity.overlayFrame = 0;
                GameController.fenceX = entity.x;
                GameController.fenceY = entity.y;
            }
            break;
        }

        // Walker (type 51). params[3] and params[5] are not read.
        case 51: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.spriteId = params[4];
            SpriteSet walkerSprite = GameController.sprites[entity.spriteId];
            entity.frame = 0;
            entity.animation = new AnimatedLayer(walkerSprite, entity.x, entity.y);
            entity.targetX = entity.x;
            entity.targetY = entity.y;
            entity.speed = params[6];
            entity.setWalkerState(0);
            entity.setFlags(0x2000000);
            break;
        }

        // Workshop (type 52). setWorkshopState(2) starts it crafting from now. Its craftDuration
        // is 0 unless the caller sets it, and a duration of 0 moves it to state 3 on the first
        // update.
        case 52: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.width = 4;
            entity.height = 4;
            entity.selectionFrame = 16;
            entity.spriteId = params[3];
            entity.setFlags(0x1000223);
            int noInit = params[4];
            int noClick = params[5];
            if (noInit == 1)
                entity.setFlags(0x40);
            if (noClick == 1)
                entity.setFlags(0x80);
            entity.setWorkshopState(2);
            break;
        }

        // Animal (type 54). params[7] equal to 1 sets flag 32, which selects the alternate
        // animation set and enables the growth timer.
        case 54: {
            entity.x = params[0];
            entity.y = params[1];
            entity.layer = params[2];
            entity.width = params[3];
            entity.height = params[4];
            entity.selectionFrame = 16;
            SpriteSet animalSprite = GameController.sprites[params[5]];
            entity.palette = params[6];
            if (params[7] == 1)
                entity.setFlags(0x20);
            entity.productItem = params[8];
            entity.spriteId = params[5];
            entity.frame = params[9];
            entity.animation = new AnimatedLayer(animalSprite, entity.x, entity.y);
            entity.setAnimalState(0);
            entity.setFlags(0x2000201);
            int noInit = params[10];
            int noClick = params[11];
            if (noInit == 1)
                entity.setFlags(0x40);
            if (noClick == 1)
                entity.setFlags(0x80);
            entity.speed = 50;
            break;
        }

        // Unknown types are marked -1 but are still linked below. updateAll unlinks them on its
        // next pass.
        default:
            entity.type = -1;
            break;
        }
        // Resetting the target to the final position means an actor only moves once a later call
        // gives it a new target.
        entity.targetX = entity.x;
        entity.targetY = entity.y;
        if (entity.hasFlags(0x1000000))
            entity.markDirty();
        insertActor(entity, category);
        return entity;
    }

    /**
     * Switches walker animations. State 0 plays animation 1 unflipped, and state 1 plays animation
     * 0, flipped unless the target lies to the right. The animation changes only if the sprite has
     * enough animations.
     */
    private void setWalkerState(int newState) {
        int flip = 1;
        int anim;
        switch (newState) {
        case 0:
            anim = 1;
            flip = 0;
            break;

        case 1:
            if (targetX > x) {
                flip = 0;
                anim = 0;
                break;
            }
            anim = 0;
            break;

        default:
            flip = 0;
            anim = 0;
            break;
        }
        state = newState;
        // A sprite with too few animations keeps its current one, but the state still changes.
        if (animation.map.getAnimationCount() > anim) {
            animation.setAnimation(anim, -1);
            if (flip != 0)
                animation.setFlip(2);
            else
                animation.setFlip(0);
        }
    }

    // Re-inserts every actor whose sort key changed.
    static void resort(final int listIdx) {
        // Re-sorts list 1 in two phases. The first phase unlinks each actor whose key changed and
        // chains the unlinked actors through next, newest first. The second phase reinserts each
        // chained actor. Unchanged actors stay where they are.
        GameActor actor = actorLists[1];
        GameActor moved = null;
        GameActor following;
        for (; actor != null; actor = following) {
            following = actor.next;
            int key = actor.computeSortKey();
            if (key != actor.sortKey) {
                actor.sortKey = key;
                actor.remove();
                // remove has just cleared the links, so next can be reused to chain the unlinked
                // actor onto the ones collected before it.
                actor.next = moved;
            } else {
                // For an unchanged actor this line and the next leave moved as it was. The loop
                // carries on through following, which was read before any change.
                actor = moved;
            }
            moved = actor;
        }
        GameActor after;
        // insertActor recomputes the key and places the actor, so the order of reinsertion does
        // not affect the result.
        for (; moved != null; moved = after) {
            after = moved.next;
            insertActor(moved, 1);
        }
    }

    /**
     * Zeroing the cached keys forces the next resort to unlink and reinsert every list-1 actor
     * whose computed key is not zero.
     */
    static void resetSortKeys(final int listIdx) {
        GameActor following;
        for (GameActor actor = actorLists[1]; actor != null; actor = following) {
            following = actor.next;
            actor.sortKey = 0;
        }
    }

    /**
     * Sets flag 512 on each list-1 actor standing on a tile in an owned area and clears it
     * everywhere else. Most counts, hit tests and the full animal update check this flag.
     */
    static void updateAreaVisibility(final int listIdx) {
        for (GameActor actor = actorLists[1]; actor != null; actor = actor.next) {
            int[] world = new int[2];
            int[] tile = new int[2];
            world[0] = actor.x;
            world[1] = actor.y;
            GameController.worldToTile(world, tile);
            if (GameController.isAreaOwned(GameController.areaAt(tile[0], tile[1])))
                actor.setFlags(512);
            else
                actor.clearFlags(512);
        }
    }

    /**
     * Adds up the amounts of item drops (kind 59) still in list 3, leaving out items 110, 5 and
     * 111 to 116. For example, a value of 131084 decodes to item 12 with amount 2.
     */
    static int countPendingItemDrops(int listIndex) {
        GameActor actor = actorLists[3];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 47 && actor.dropKind == 59) {
                int item = actor.dropValue & 0xffff;
                if (item != 110 && item != 5 && (item < 111 || item > 116)) {
                    total += actor.dropValue >> 16;
                }
            }
        }
        return total;
    }

    /**
     * Reports whether list 3 still holds any reward drop of any kind.
     */
    static boolean hasPendingDrops(int listIndex) {
        for (GameActor actor = actorLists[3]; actor != null; actor = actor.next) {
            if (actor.type == 47) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the coin drops (kind 37) in list 3, not their values.
     */
    static int countPendingCoinDrops(int listIndex) {
        GameActor actor = actorLists[3];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 47 && actor.dropKind == 37) {
                total++;
            }
        }
        return total;
    }

    // Changes the zoom while keeping the screen centre in place.
    static void setZoom(int newZoom) {
        // Example: with a 640-wide canvas and camera.x 0 at zoom 100, centerX is (0 - 320 + 320) *
        // 100 / 100 = 0. Switching to zoom 50 gives camera.x = (0 + 320) * 50 / 100 - 320 = -160.
        if (GameController.zoom != newZoom) {
            int halfW = GLLib.canvasWidth >> 1;
            int halfH = GLLib.canvasHeight >> 1;
            // Recover the world-space centre using the old zoom: camera.x was scaled by the old
            // factor, so undo it before applying the new one.
            int centerX = (GameController.camera.x - GameController.zoom * halfW / 100 + halfW) * 100 / GameController.zoom;
            int centerY = (GameController.camera.y - GameController.zoom * halfH / 100 + halfH) * 100 / GameController.zoom;
            GameController.zoom = newZoom;
            GameController.camera.x = (centerX + halfW) * GameController.zoom / 100 - halfW;
            GameController.camera.y = (centerY + halfH) * GameController.zoom / 100 - halfH;
        }
    }

    /**
     * Walks list 1 and fills out with actors matching the type and itemId, where -1 matches
     * anything, up to max.
     */
    static int findActorsByItem(int listIndex, int type, int itemId, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found < max; actor = actor.next) {
            if ((type == -1 || actor.type == type) && (itemId == -1 || actor.itemId == itemId)) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Returns at most one animal carrying flag 4, which requestNeed sets when it asks to be fed,
     * with exactly the given itemId.
     */
    static int collectFlaggedAnimal(int listIndex, int type, int itemId, GameActor[] out, int max) {
        GameActor actor = actorLists[1];
        int found = 0;
        for (; actor != null && found <= 0; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(4096) && actor.itemId == itemId) {
                out[found] = actor;
                found++;
            }
        }
        return found;
    }

    /**
     * Allocates the six list heads and the dirty-rectangle storage. It must run before any actor
     * is created, marked dirty or searched.
     */
    static void init() {
        actorLists = new GameActor[6];
        scratchInts = new int[4];
        dirtyRects = new int[500][];
        dirtyCount = 0;
        for (int i = 0; i < 500; i++)
            dirtyRects[i] = new int[4];
    }

    /**
     * Uses list 1 whatever listIndex is passed, with no type filter.
     */
    static GameActor findTouchedAny(int listIndex) {
        return findTouched(1, -1);
    }

    /**
     * Plays a random sound and starts the burst effect (type 21). A limit of -1 repeats forever,
     * and any other value becomes spawnLimit with the count reset. It reuses an existing effect
     * actor or creates one, and returns that actor.
     */
    static GameActor startSpawnEffect(int limit) {
        GameController.playSound(GLLib.random(25, 29));
        if (limit == -1) {
            spawnCount = -1;
        } else {
            spawnCount = 0;
            spawnLimit = limit;
        }
        // Sprite 85 is loaded on demand. The queue, open, load, close order is needed because
        // loadQueued reads from the pack that openPack opened.
        if (GameController.sprites[85] == null) {
            GameController.queueSprite(0, 85, 15, 0, 24, 0, -1);
            GameController.openPack("/9");
            GameController.loadQueued(0);
            GameController.closePack();
        }
        GameActor effectActor;
        // Only one effect actor is kept. An existing one just gets a fresh animation from sprite
        // 85.
        if (countOfType(1, 21) > 0) {
            GameActor[] found = new GameActor[1];
            findActorsOfType(1, 21, found, 1);
            SpriteSet sprite = GameController.sprites[85];
            found[0].animation = new AnimatedLayer(sprite, found[0].x, found[0].y);
            found[0].animation.setAnimation(0, 1);
            effectActor = found[0];
        } else {
            // The new actor sits at the screen centre in world units. With camera.x 200, a
            // 640-wide canvas and zoom 50, x is (200 + 320) * 100 / 50 = 1040.
            effectActor = createActor(21, 1,
                    new int[] { (GameController.camera.x + (GLLib.canvasWidth >> 1)) * 100 / GameController.zoom,
                            (GameController.camera.y + (GLLib.canvasHeight >> 1)) * 100 / GameController.zoom, 255 });
            SpriteSet sprite = GameController.sprites[85];
            effectActor.animation = new AnimatedLayer(sprite, effectActor.x, effectActor.y);
            effectActor.animation.setAnimation(0, 1);
        }
        return effectActor;
    }

    /**
     * Counts visible animals with an odd subtype inside the inclusive range.
     */
    static int countAnimalsInRange(int listIndex, int type, int minSubtype, int maxSubtype) {
        GameActor actor = actorLists[1];
        int total = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 54 && actor.hasFlags(512) && actor.subtype % 2 == 1 && actor.subtype >= minSubtype && actor.subtype <= maxSubtype) {
                total++;
            }
        }
        return total;
    }

    /**
     * Advances one frame. For each of the six lists it updates each actor's animation, runs the
     * state machine for its type, and then recomputes its screen position and animation origin.
     * Actors of type -1 are unlinked here, and it is safe to unlink the current actor because the
     * next one is read first.
     */
    static void updateAll() {
        for (int list = 0; list < 6; list++) {
            GameActor following;
            for (GameActor actor = actorLists[list]; actor != null; actor = following) {
                // following is read before processing because remove sets next to null and a state
                // step may unlink the actor.
                following = actor.next;
                // The main animation advances before the type logic, so isFinished tests below see
                // this frame's progress.
                if (actor.animation != null) {
                    actor.animation.update(GLLib.frameTime);
                }
                switch (actor.type) {
                // An actor marked -1 is unlinked here and gets no further update this frame.
                case -1:
                    actor.remove();
                    break;

                case 21:
                    actor.updateSpawnEffect();
                    break;

                // Type 22 loops its first animation and refreshes its screen position only while
                // its state is not 0.
                case 22:
                    if (actor.state != 0) {
                        if (actor.animation.isFinished()) {
                            actor.animation.setAnimation(0, -1);
                        }
                        actor.updateScreenPosition();
                    }
                    break;

                // Each finished burst is replayed at a random spot within one frame size of the
                // wave centre until waveCounter reaches waveLimit.
                case 23:
                    if (actor.animation != null && actor.animation.isFinished() && (waveCounter == -1 || waveCounter < waveLimit)) {
                        actor.animation.setAnimation(1, 1);
                        int w = actor.animation.map.getFrameWidth(0);
                        int h = actor.animation.map.getFrameHeight(0);
                        int baseX = waveX;
                        actor.x = GLLib.random(-w, w) + baseX;
                        actor.y = waveY + GLLib.random(-h, h);
                        if (waveCounter >= 0) {
                            waveCounter++;
                        }
                        break;
                    }
                    // When the last burst finishes, the wave actor retires, building visibility is
                    // refreshed for the current level, the guide is sent to state 3, and three
                    // spawn bursts start.
                    if (actor.animation != null && actor.animation.isFinished() && waveCounter >= waveLimit) {
                        actor.animation = null;
                        actor.type = -1;
                        findActorsOfType(1, 23, new GameActor[1], 1);
                        refreshBuildings();
                        GameActor[] guide = new GameActor[1];
                        findActorsOfType(1, 42, guide, 1);
                        guide[0].setGuideState(3);
                        GameController.playSound(33);
                        startSpawnEffect(3);
                    }
                    break;

                // The merchant event ends once the music channel is idle while merchantPending is
                // set. The animation is dropped and the game moves to state 42.
                case 24:
                    if (!GameController.isChannelBusy(GameController.CH_MUSIC) && merchantPending) {
                        actor.animation = null;
                        GameController.eventMode = 0;
                        GameController.stopEvent();
                        merchantPending = false;
                        GameController.setGameState(42);
                    }
                    if (actor.animation != null && actor.animation.isFinished() && (merchantCounter == -1 || merchantCounter < merchantLimit)) {
                        actor.animation.setAnimation(0, 1);
                        int w = actor.animation.map.getFrameWidth(0);
                        int h = actor.animation.map.getFrameHeight(0);
                        int cameraX = GameController.camera.x;
                        // Each new burst lands at a random point kept one frame size inside the
                        // screen, converted from screen to world units through the zoom.
                        actor.x = (GLLib.random(w, GLLib.canvasWidth - w) + cameraX) * 100 / GameController.zoom;
                        actor.y = (GameController.camera.y + GLLib.random(h, GLLib.canvasHeight - h)) * 100 / GameController.zoom;
                        // In game state 14 the screen position is set at once, so the burst does
                        // not flash at its old place for a frame.
                        if (GameController.stateStack[GameController.stateIndex] == 14) {
                            actor.screenX = actor.x * GameController.zoom / 100 - GameController.camera.x;
                            actor.screenY = actor.y * GameController.zoom / 100 - GameController.camera.y;
                        }
                        int randomPalette = GLLib.random(0, actor.animation.map.paletteCount);
                        actor.animation.paletteIndex = randomPalette;
                        if (merchantCounter >= 0) {
                            merchantCounter++;
                        }
                    }
                    break;

                // Type 32 moves only while it is away from its target.
                case 32:
                    if (actor.x == actor.targetX && actor.y == actor.targetY) {
                        break;
                    }
                    actor.moveTowardTarget();
                    break;

                // An icon copies its owner's position every frame. A one-shot animation is dropped
                // when it finishes, leaving the static frame.
                case 33:
                    actor.x = actor.icon.x;
                    actor.y = actor.icon.y;
                    if (actor.animation != null && actor.animation.isFinished()) {
                        actor.animation = null;
                    }
                    break;

                // A roaming actor in mode 1 picks a new random edge each time it reaches its
                // target.
                case 34:
                    if (actor.state == 1) {
                        actor.moveTowardTarget();
                        if (actor.x == actor.targetX && actor.y == actor.targetY) {
                            actor.pickRandomEdge();
                        }
                    }
                    // Subtype 2 plays sound 21 once when it comes within the near-screen margin
                    // and re-arms after it leaves.
                    if (!actor.soundPlayed && actor.isNearScreen() && actor.subtype == 2) {
                        GameController.playSound(21);
                        actor.soundPlayed = true;
                        break;
                    }
                    if (actor.soundPlayed && !actor.isNearScreen() && actor.subtype == 2) {
                        actor.soundPlayed = false;
                    }
                    break;

                // Guide states: 0 is idle and restarts its animation when finished, 1 walks and
                // returns to idle on arrival, 2 plays an action, and 3 plays the finale before a
                // dialog.
                case 42:
                    switch (actor.state) {
                    case 0:
                        if (actor.animation.isFinished()) {
                            actor.setGuideState(0);
                        }
                        break;
                    case 1:
                        actor.moveTowardTarget();
                        if (actor.x == actor.targetX && actor.y == actor.targetY) {
                            actor.setGuideState(0);
                        }
                        break;
                    // The action state ends when its animation finishes, or at once if animation 2
                    // is playing. It then goes idle and sets guideAction to 3.
                    case 2: {
                        int currentAnim = actor.animation.sequenceIndex;
                        if (!actor.animation.isFinished() && currentAnim != 2) {
                            break;
                        }
                        actor.setGuideState(0);
                        GameController.guideAction = 3;
                        break;
                    }
                    // After the finale the guide idles, dialog 292/293 opens, event mode returns
                    // to 0, and at expansion level 3 popup 14 is queued.
                    case 3:
                        if (actor.animation.isFinished()) {
                            actor.setGuideState(0);
                            GameController.showDialog(292, 293, 15, 0, 1);
                            if (GameController.expansionLevel == 3) {
                                GameController.popupId = 14;
                            }
                            GameController.eventMode = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    break;

                // Drops run their own bounce and flight logic.
                case 47:
                    actor.updateDrop();
                    break;

                // Plot growth: state 3 turns into 4 at half of growDuration and 4 turns into 5 at
                // the full duration. With growDuration 120 that is after 60 and 120 seconds. Some
                // tutorial steps hold a plot where it is.
                case 49:
                    if (actor.effect != null) {
                        actor.effect.update(GLLib.frameTime);
                    }
                    if (actor.state == 3) {
                        long elapsed = (GameController.now() - actor.plantTime) / 1000L;
                        if (elapsed >= actor.growDuration / 2 && GameController.tutorialStep != 8 && GameController.tutorialStep != 45) {
                            actor.setPlotState(4);
                        }
                        // The timer panel follows only the plot it is showing. A growDuration of 0
                        // skips it, which also avoids a zero duration.
                        if (GameController.timerActor == actor && actor.growDuration != 0) {
                            GameController.setTimerProgress((int) elapsed, actor.growDuration);
                            int remaining = (int) (actor.growDuration - elapsed);
                            actor.timerIcon = GameController.timerIconFor(remaining);
                        }
                    } else if (actor.state == 4) {
                        long elapsed = (GameController.now() - actor.plantTime) / 1000L;
                        if (elapsed >= actor.growDuration && (GameController.tutorialStep < 46 || GameController.tutorialStep > 57)
                                && GameController.tutorialStep != 8 && GameController.tutorialStep != 45) {
                            actor.setPlotState(5);
                        }
                        if (GameController.timerActor == actor && actor.growDuration != 0) {
                            GameController.setTimerProgress((int) elapsed, actor.growDuration);
                            int remaining = (int) (actor.growDuration - elapsed);
                            actor.timerIcon = GameController.timerIconFor(remaining);
                        }
                    } else if (GameController.timerActor == actor) {
                        GameController.setSelection(false, null);
                    }
                    // A ready plot (state 5) gets a looping sparkle from sprite 16. The sparkle is
                    // removed once the plot leaves state 5. Effects from other sprites are left
                    // alone.
                    if (actor.effect != null && actor.effect.map == GameController.sprites[16] || actor.state != 5) {
                        if (actor.effect != null && actor.state != 5 && actor.effect.map == GameController.sprites[16]) {
                            actor.effect = null;
                        }
                    } else {
                        actor.effect = new AnimatedLayer(GameController.sprites[16], actor.screenX, actor.screenY);
                        actor.effect.setAnimation(0, -1);
                        actor.effect.paletteIndex = 0;
                    }
                    // The sparkle uses palette 1 on plots carrying flag 1024, which markAllBoosted
                    // sets, and palette 0 otherwise.
                    if (actor.effect != null && actor.state == 5) {
                        int effectPalette = 0;
                        if (actor.hasFlags(1024)) {
                            effectPalette = 1;
                        }
                        if (actor.effect.map.getCurrentPalette() != effectPalette) {
                            actor.effect.map.setPalette(effectPalette);
                        }
                    }
                    break;

                // Buildings: subtype 18 (the fence) has no per-frame logic. Subtypes 11 and 12 on
                // the player's own farm in an owned area run the daily timer at the end of this
                // case. Everything else goes to the per-subtype branches.
                case 50:
                    if (actor.subtype != 18) {
                        if (actor.subtype != 12 && actor.subtype != 11 || GameController.visitMode != 0 || !actor.hasFlags(512)) {
                            // Subtype 15 plays its one-shot animation while ambient mode is active
                            // and waits 1 to 4 seconds between plays. Outside ambient mode the
                            // animation is dropped.
                            if (actor.subtype == 15) {
                                AnimatedLayer previous = actor.animation;
                                if (GameController.isAmbientActive()) {
                                    if (actor.effectCooldown >= 0) {
                                        actor.effectCooldown -= GLLib.frameTime;
                                        if (actor.effectCooldown < 0) {
                                            actor.animation = new AnimatedLayer(GameController.sprites[actor.spriteId], actor.screenX, actor.screenY);
                                            actor.animation.setAnimation(0, 1);
                                        }
                                    } else if (actor.animation != null) {
                                        actor.animation.update(GLLib.frameTime);
                                        if (actor.animation.isFinished()) {
                                            actor.animation = null;
                                            actor.effectCooldown = GLLib.random(1000, 4000);
                                        }
                                    }
                                } else if (actor.animation != null) {
                                    actor.animation = null;
                                }
                                // Starting or dropping the animation switches between animated and
                                // static drawing, so the area under the sprite is marked for
                                // redraw.
                                if (previous != actor.animation) {
                                    actor.markDirty();
                                }
                                break;
                            }
                            // Subtype 9 is active only on the player's own farm while deliveries
                            // are active. Once both feature ids are unlocked it shows an icon one
                            // time and plays its animation every 10 to 30 seconds. Otherwise the
                            // animation and the icon are cleared.
                            if (actor.subtype == 9) {
                                if (GameController.visitMode == 0 && GameController.isDeliveryActive()) {
                                    if (!actor.iconShown && GameController.isUnlocked(GameController.featureIds[0])
                                            && GameController.isUnlocked(GameController.featureIds[1])) {
                                        actor.iconShown = true;
                                        actor.linkIcon(createActor(33, 1, new int[] { actor.x, actor.y, 150, 10, 13, -63, -117, 0, 1 }));
                                    }
                                    if (actor.effectCooldown >= 0) {
                                        actor.effectCooldown -= GLLib.frameTime;
                                        if (actor.effectCooldown < 0) {
                                            actor.animation = new AnimatedLayer(GameController.sprites[actor.spriteId], actor.screenX, actor.screenY);
                                            actor.animation.setAnimation(0, 1);
                                        }
                                        break;
                                    }
                                    if (actor.animation != null) {
                                        actor.animation.update(GLLib.frameTime);
                                        if (actor.animation.isFinished()) {
                                            actor.effectCooldown = GLLib.random(10000, 30000);
                                            actor.animation = null;
                                        }
                                    }
                                    break;
                                }
                                if (actor.animation != null) {
                                    actor.animation = null;
                                    actor.markDirty();
                                }
                                if (actor.iconShown) {
                                    actor.removeIcon();
                                    actor.iconShown = false;
                                }
                                break;
                            }
                            // Subtype 2 shows a periodic effect from sprite 147 while the market
                            // is active. The effect is anchored at the meta point named by
                            // frameBase[1] and replays 3 to 4 seconds after each finish.
                            if (actor.subtype == 2) {
                                if (GameController.isMarketActive()) {
                                    if (actor.effect == null) {
                                        SpriteSet sprite = GameController.sprites[actor.spriteId];
                                        short anchor = sprite.frameBase[1];
                                        actor.effectOffsetX = sprite.getMetaX(anchor);
                                        actor.effectOffsetY = sprite.getMetaY(anchor);
                                        actor.effect = new AnimatedLayer(GameController.sprites[147], actor.screenX, actor.screenY);
                                    }
                                    if (actor.effectCooldown >= 0) {
                                        actor.effectCooldown -= GLLib.frameTime;
                                        if (actor.effectCooldown < 0) {
                                            actor.effect.setAnimation(0, 1);
                                        }
                                        break;
                                    }
                                    actor.effect.update(GLLib.frameTime);
                                    if (actor.effect.isFinished()) {
                                        actor.effectCooldown = GLLib.random(3000, 4000);
                                    }
                                    break;
                                }
                                if (actor.effect != null) {
                                    actor.effect = null;
                                }
                                break;
                            }
                            // Subtype 1 shows a looping effect from sprite 148 while an order is
                            // ready on the player's own farm. Its anchor comes from frameBase[4]
                            // below expansion level 4 and from frameBase[1] after that.
                            if (actor.subtype == 1) {
                                if (GameController.visitMode == 0) {
                                    GameController.now();
                                    if (GameController.isOrderReady()) {
                                        if (actor.effect == null) {
                                            SpriteSet sprite = GameController.sprites[actor.spriteId];
                                            short anchor = sprite.frameBase[GameController.expansionLevel < 4 ? 4 : 1];
                                            actor.effectOffsetX = sprite.getMetaX(anchor);
                                            actor.effectOffsetY = sprite.getMetaY(anchor);
                                            actor.effect = new AnimatedLayer(GameController.sprites[148], actor.screenX, actor.screenY);
                                            actor.effect.setAnimation(0, -1);
                                            break;
                                        }
                                        actor.effect.update(GLLib.frameTime);
                                        break;
                                    }
                                    if (actor.effect != null) {
                                        actor.effect = null;
                                    }
                                }
                                break;
                            }
                            // Subtype 14 raises a one-time icon and flag 16 when a bonus is ready,
                            // and loops animation 1 while any boost is running.
                            if (actor.subtype == 14) {
                                if (!actor.notified && GameController.hasBonusReady()) {
                                    actor.notified = true;
                                    actor.setFlags(16);
                                    actor.linkIcon(createActor(33, 1, new int[] { actor.x, actor.y, 150, 10, 13, -63, -117, 0, 1 }));
                                }
                                long seconds = GameController.now() / 1000L;
                                boolean boosted = false;
                                // A boost counts as running when its start is set and the current
                                // time in seconds is before start plus duration. The loop stops at
                                // the first running boost.
                                for (int i = 0; !boosted && i < GameController.boostCount; i++) {
                                    if (GameController.boostStarts[i] > 0L && seconds < GameController.boostStarts[i] + GameController.boostDurations[i]) {
                                        boosted = true;
                                    } else {
                                        boosted = false;
                                    }
                                }
                                if (boosted) {
                                    if (actor.animation == null) {
                                        actor.animation = new AnimatedLayer(GameController.sprites[actor.spriteId], actor.screenX, actor.screenY);
                                        actor.animation.setAnimation(1, -1);
                                        GameController.playSound(36);
                                        break;
                                    }
                                    actor.animation.update(GLLib.frameTime);
                                    break;
                                }
                                if (actor.animation != null) {
                                    actor.animation = null;
                                }
                                break;
                            }
                            // Subtype 17 plays its animation every 10 to 30 seconds, with sound 29
                            // only when near the screen. On the player's own farm it shows an icon
                            // while the time is past nextEventTime and removes the icon otherwise.
                            if (actor.subtype == 17) {
                                if (actor.effectCooldown >= 0) {
                                    actor.effectCooldown -= GLLib.frameTime;
                                    if (actor.effectCooldown < 0) {
                                        actor.animation = new AnimatedLayer(GameController.sprites[actor.spriteId], actor.screenX, actor.screenY);
                                        actor.animation.setAnimation(0, 1);
                                        if (actor.isNearScreen()) {
                                            GameController.playSound(29);
                                        }
                                    }
                                } else if (actor.animation != null) {
                                    actor.animation.update(GLLib.frameTime);
                                    if (actor.animation.isFinished()) {
                                        actor.animation = null;
                                        actor.effectCooldown = GLLib.random(10000, 30000);
                                    }
                                }
                                if (GameController.visitMode == 0) {
                                    GameController.checkTime = GameController.now();
                                    if (actor.hasFlags(512) && (actor.icon == null || actor.icon.type == -1)
                                            && GameController.checkTime > GameController.nextEventTime) {
                                        actor.linkIcon(createActor(33, 1, new int[] { actor.x, actor.y, 150, 10, 13, -63, -117, 0, 1 }));
                                        break;
                                    }
                                    if (actor.hasFlags(512) && actor.icon != null && actor.icon.type != -1
                                            && GameController.checkTime <= GameController.nextEventTime) {
                                        actor.removeIcon();
                                    }
                                }
                            }
                            break;
                        }
                        // Daily building: ready again after 24 hours.
                        long elapsed = GameController.now() / 1000L - actor.timerStart;
                        // timerStart is in seconds. A building collected 3600 seconds ago shows
                        // 3600 of DAY_SECONDS on the timer panel.
                        if (elapsed < GameController.DAY_SECONDS && GameController.timerActor == actor) {
                            GameController.setTimerProgress((int) elapsed, GameController.DAY_SECONDS);
                            actor.timerIcon = GameController.timerIconFor((int) (GameController.DAY_SECONDS - elapsed));
                        }
                        // The ready icon and flag 16 are raised once. notified stops it from
                        // repeating every frame until something resets it.
                        if (!actor.notified && elapsed >= GameController.DAY_SECONDS) {
                            actor.notified = true;
                            actor.setFlags(16);
                            actor.linkIcon(createActor(33, 1, new int[] { actor.x, actor.y, 150, 10, 13, -63, -117, 0, 1 }));
                            if (GameController.isTimerPanelOpen()) {
                                GameController.setSelection(false, null);
                            }
                        }
                    }
                    break;

                // Walker states: 0 idles and replays its idle animation, and 1 walks back to idle
                // when it arrives.
                case 51:
                    switch (actor.state) {
                    case 0:
                        if (actor.animation.isFinished()) {
                            actor.setWalkerState(0);
                        }
                        break;
                    case 1:
                        actor.moveTowardTarget();
                        if (actor.x == actor.targetX && actor.y == actor.targetY) {
                            actor.setWalkerState(0);
                        }
                        break;
                    default:
                        break;
                    }
                    break;

                // A crafting workshop becomes ready once craftDuration seconds have passed. A
                // workshop in any other state closes the timer panel if the panel is showing it.
                case 52:
                    if (actor.state == 2) {
                        long elapsed = (GameController.now() - actor.craftStart) / 1000L;
                        if (elapsed >= actor.craftDuration) {
                            actor.setWorkshopState(3);
                        }
                        if (GameController.timerActor == actor && actor.craftDuration != 0) {
                            GameController.setTimerProgress((int) elapsed, actor.craftDuration);
                            int remaining = (int) (actor.craftDuration - elapsed);
                            actor.timerIcon = GameController.timerIconFor(remaining);
                        }
                        break;
                    }
                    if (GameController.timerActor == actor) {
                        GameController.setSelection(false, null);
                    }
                    break;

                // Animal update: effects, then the bonus sparkle, obstacle avoidance, the state
                // machine, growth or need timers, the need icons, and finally the ambient sounds.
                case 54:
                    if (actor.animation != null) {
                        // A running effect on animation 0 is anchored the first time at the meta
                        // point named in the data table for the subtype. Effects on any other
                        // animation follow the animal, 50 units above it.
                        if (actor.effect != null) {
                            int effectAnim = actor.effect.sequenceIndex;
                            if (effectAnim == 0) {
                                if (actor.effectAnchor == 0) {
                                    DataTable table = DataTable.tables[0];
                                    actor.effectAnchor = (short) table.rows[actor.subtype][29];
                                    SpriteSet sprite = GameController.sprites[table.rows[actor.subtype][30]];
                                    short anchor = sprite.frameBase[actor.effectAnchor];
                                    actor.effectAnchorX = sprite.getMetaX(anchor);
                                    actor.effectAnchorY = sprite.getMetaY(anchor);
                                    actor.effectOffsetX = actor.effectAnchorX;
                                    actor.effectOffsetY = actor.effectAnchorY;
                                }
                            } else {
                                actor.effect.originX = actor.screenX;
                                actor.effect.originY = actor.screenY - 50;
                            }
                            if (GameConfig.scaledAnimations) {
                                actor.effect.scale = GameController.zoom;
                            }
                            // When effect animation 1 finishes during tutorial step 18, the
                            // tutorial advances.
                            if (actor.effect.isFinished()) {
                                if (effectAnim == 1 && GameController.tutorialStep == 18) {
                                    GameController.advanceTutorial = true;
                                }
                                actor.effect = null;
                            } else {
                                actor.effect.update(GLLib.frameTime);
                            }
                        }
                        // While bonusReady is set the animal shows a looping sparkle from sprite
                        // 16 with palette 1. The sparkle is removed when the bonus is used.
                        if (actor.effect != null && actor.effect.map == GameController.sprites[16] || !actor.bonusReady) {
                            if (actor.effect != null && !actor.bonusReady && actor.effect.map == GameController.sprites[16]) {
                                actor.effect = null;
                            }
                        } else {
                            actor.effect = new AnimatedLayer(GameController.sprites[16], actor.screenX, actor.screenY);
                            actor.effect.setAnimation(0, -1);
                            actor.effect.paletteIndex = 1;
                        }
                        // Outside an owned area an animal only idles. All the logic below is
                        // skipped.
                        if (!actor.hasFlags(512)) {
                            if (actor.animation.isFinished()) {
                                actor.setAnimalState(0);
                            }
                            break;
                        }
                        if (actor.isNearScreen()) {
                            // While another actor has focus, an animal inside the box from
                            // fenceX+150 to fenceX+530 and fenceY+340 to fenceY+570 walks out to
                            // fenceX+150, fenceY+446. The avoidingFence flag keeps it from
                            // re-triggering until it arrives.
                            if (!actor.avoidingFence && GameController.focusedActor != null && GameController.focusedActor != actor
                                    && actor.x > GameController.fenceX + 150 && actor.x < GameController.fenceX + 530
                                    && actor.y > GameController.fenceY + 340 && actor.y < GameController.fenceY + 570) {
                                actor.avoidingFence = true;
                                actor.wanderTo(GameController.fenceX + 150, GameController.fenceY + 446);
                            }
                            if (actor.avoidingFence && actor.x == actor.targetX && actor.y == actor.targetY) {
                                actor.avoidingFence = false;
                            }
                            // An animal within 100 units of a building with item id itemIds[10]
                            // walks to 150 units left of it. The search fills at most 10 slots.
                            GameActor[] buildings = new GameActor[10];
                            for (int i = 0; i < 10; i++) {
                                buildings[i] = null;
                            }
                            findActorsByItem(1, 50, GameController.itemIds[10], buildings, 10);
                            for (int i = 0; i < 10; i++) {
                                if (buildings[i] != null && actor.x > buildings[i].x - 100 && actor.x < buildings[i].x + 100
                                        && actor.y > buildings[i].y - 100 && actor.y < buildings[i].y + 100 && !actor.avoidingBuilding) {
                                    actor.avoidingBuilding = true;
                                    actor.wanderTo(buildings[i].x - 150, buildings[i].y);
                                }
                            }
                            for (int i = 0; i < 10; i++) {
                                buildings[i] = null;
                            }
                            if (actor.avoidingBuilding && actor.x == actor.targetX && actor.y == actor.targetY) {
                                actor.avoidingBuilding = false;
                            }
                        }
                        switch (actor.state) {
                        case 0:
                            if (actor.animation.isFinished()) {
                                // An idle animal may start a random walk only outside tool modes
                                // 0, 1 and 3, when it is not on the open timer panel and is near
                                // the screen, and then on a coin flip.
                                // GameController.wanderTriggered must be false and is set here, so
                                // while it stays set no other animal starts a walk through this
                                // path.
                                if (GameController.toolMode != 0 && GameController.toolMode != 1 && GameController.toolMode != 3
                                        && (!GameController.isTimerPanelOpen() || GameController.timerActor != actor)
                                        && actor.isNearScreen() && !GameController.wanderTriggered && GLLib.random(0, 100) >= 50) {
                                    GameController.wanderTriggered = true;
                                    // GLLib.random returns from min up to but not including
                                    // max, giving tile steps of -4..7. This is used only with the
                                    // tutorial over and the destination clear.
                                    int stepX = GLLib.random(-4, 8);
                                    int stepY = GLLib.random(-4, 8);
                                    int[] world = new int[2];
                                    int[] tile = new int[2];
                                    world[0] = actor.x;
                                    world[1] = actor.y;
                                    GameController.worldToTile(world, tile);
                                    // The step is in tiles and is added to the animal's current
                                    // tile before the blocked test, which checks a footprint twice
                                    // the animal's width and height.
                                    tile[0] = stepX + tile[0];
                                    tile[1] = stepY + tile[1];
                                    if (GameController.tutorialStep == -1
                                            && !GameController.isBlocked(tile[0], tile[1], actor.width << 1, actor.height << 1)) {
                                        GameController.tileToWorld(tile, world);
                                        actor.moveAlongPath(world[0], world[1]);
                                        break;
                                    }
                                    actor.setAnimalState(0);
                                    break;
                                }
                                actor.setAnimalState(0);
                            }
                            break;
                        // A walking animal steps toward its target. If it steps onto an unwalkable
                        // tile, or its timer panel is open, the step is undone and it goes idle.
                        // Fence avoidance skips these checks so it can walk out of the box.
                        case 1: {
                            int oldX = actor.x;
                            int oldY = actor.y;
                            actor.moveTowardTarget();
                            if (!actor.avoidingFence) {
                                int[] world = new int[2];
                                int[] tile = new int[2];
                                world[0] = actor.x;
                                world[1] = actor.y;
                                GameController.worldToTile(world, tile);
                                if (GameController.isTimerPanelOpen() && GameController.timerActor == actor) {
                                    actor.x = oldX;
                                    actor.y = oldY;
                                    actor.setAnimalState(0);
                                }
                                if (!GameController.isWalkable(tile[0], tile[1])) {
                                    actor.x = oldX;
                                    actor.y = oldY;
                                    actor.setAnimalState(0);
                                    break;
                                }
                                if (actor.x == actor.targetX && actor.y == actor.targetY) {
                                    actor.setAnimalState(0);
                                }
                            }
                            break;
                        }
                        // Right after producing (state 2), an animal asks for food with flag 4 if
                        // it has not already done so.
                        case 2:
                            if (!actor.hasFlags(4)) {
                                actor.requestNeed(4);
                            }
                            if (actor.animation.isFinished()) {
                                actor.setAnimalState(0);
                            }
                            break;
                        // When eating ends and the animal tutorial is at index 19, the tutorial
                        // jumps to step 33 one time.
                        case 3:
                            if (actor.animation.isFinished()) {
                                if (!GameController.animalTutorialDone && GameController.tutorialIndex() == 19) {
                                    GameController.animalTutorialDone = true;
                                    GameController.advanceTutorial = false;
                                    GameController.tutorialPaused = false;
                                    GameController.tutorialStep = 33;
                                }
                                actor.setAnimalState(0);
                            }
                            break;
                        // Producing: a coin drop of 1, then product drops whose amounts, items and
                        // chances come from columns 17 to 22 of the animal table for the subtype.
                        // After that the need timer restarts and state 2 asks for food again.
                        case 5: {
                            int[] params = { 0, 0, 14 };
                            createActor(47, 3, params).setupDrop(actor.x, actor.y, 37, 1000, false, false, 1);
                            DataTable table = DataTable.tables[0];
                            int amount = table.rows[actor.subtype][17];
                            int product = table.rows[actor.subtype][18];
                            int chance = table.rows[actor.subtype][19];
                            int secondAmount = table.rows[actor.subtype][20];
                            int secondProduct = table.rows[actor.subtype][21];
                            int secondChance = table.rows[actor.subtype][22];
                            actor.productValue = table.rows[actor.subtype][7];
                            // A pending bonus adds one to each amount that is above zero and is
                            // used up here.
                            if (actor.bonusReady) {
                                if (amount > 0) {
                                    amount++;
                                }
                                if (secondAmount > 0) {
                                    secondAmount++;
                                }
                                actor.bonusReady = false;
                            }
                            boolean dropped;
                            // In visit mode nothing drops when storage is full, or when the roll
                            // fails against chances[20].
                            if (GameController.visitMode != 0 && (GameController.itemTotal(5) >= GameController.storageCapacity()
                                    || GLLib.random(0, 100) >= GameController.chances[20])) {
                                dropped = false;
                            } else {
                                // One roll serves both chances. With chance 80 and secondChance
                                // 10, a roll of 5 gives both drops and a roll of 50 gives only the
                                // first.
                                int roll = GLLib.random(0, 100);
                                int amountBits = 0;
                                if (roll < chance) {
                                    actor.productItem = product;
                                    // The amount goes into the high 16 bits: amount 2 of item 12
                                    // is 12 | 2 << 16 = 131084.
                                    amountBits = amount << 16;
                                    GameActor drop = createActor(47, 3, params);
                                    if (GameController.visitMode != 0) {
                                        amountBits = 1;
                                    }
                                    drop.setupDrop(actor.x, actor.y, 59, 1000, false, true, actor.productItem | amountBits);
                                    dropped = true;
                                } else {
                                    dropped = false;
                                }
                                if (roll < secondChance) {
                                    if (GameController.visitMode == 0) {
                                        actor.productItem = secondProduct;
                                        createActor(47, 3, params)
                                                .setupDrop(actor.x + 50, actor.y + 10, 59, 1000, false, true,
                                                        secondAmount << 16 | actor.productItem);
                                        dropped = true;
                                    } else if (amountBits == 0) {
                                        actor.productItem = secondProduct;
                                        createActor(47, 3, params)
                                                .setupDrop(actor.x + 50, actor.y + 10, 59, 1000, false, true,
                                                        actor.productItem | 1);
                                        dropped = true;
                                    }
                                }
                                // Animals with flag 2048 also drop an experience reward (kind 36)
                                // worth bonusReward.
                                if (actor.hasFlags(2048) && actor.bonusReward > 0) {
                                    createActor(47, 3, params).setupDrop(actor.x + 65, actor.y, 36, 1000, false, true, actor.bonusReward);
                                }
                            }
                            if (dropped) {
                                GameController.recordProduction(actor.itemId, 1, 41, actor.hasFlags(2048));
                            }
                            actor.resetNeedTimer();
                            actor.setAnimalState(2);
                            break;
                        }
                        case 7:
                            if (actor.animation.isFinished()) {
                                actor.setAnimalState(0);
                                actor.bonusReady = true;
                            }
                            break;
                        default:
                            break;
                        }
                        // Flag 32 runs the growth timer and calls levelUp when it expires.
                        // Otherwise, while no food (4) or product (16) request is open, the need
                        // timer runs.
                        if (actor.hasFlags(32)) {
                            long now = GameController.now();
                            long elapsed = now / 1000L - actor.growthStart;
                            // During a time skip, the duration becomes the base minutes from
                            // column 13, times 60, plus the seconds elapsed since the skip
                            // started.
                            if (actor.timeSkipActive && actor.timeSkipStart > 0L) {
                                long skipped = now - actor.timeSkipStart;
                                long base = DataTable.tables[0].rows[actor.subtype][13] * 60;
                                actor.growthDuration = (int) (skipped / 1000L + base);
                            }
                            if (actor.growthDuration > 0 && GameController.timerActor == actor) {
                                GameController.setTimerProgress((int) elapsed, actor.growthDuration);
                                int remaining = (int) (actor.growthDuration - elapsed);
                                actor.timerIcon = GameController.timerIconFor(remaining);
                            }
                            if (elapsed >= actor.growthDuration) {
                                actor.levelUp();
                            }
                        } else if (!actor.hasFlags(4) && !actor.hasFlags(16)) {
                            long now = GameController.now();
                            // Tutorial step 33 keeps restarting the need timer, so no request
                            // fires during that step.
                            if (GameController.tutorialStep == 33) {
                                actor.needStart = now;
                            }
                            long elapsed = (now - actor.needStart) / 1000L;
                            if (!actor.hasFlags(256) && (GameController.isFeatureOn(20) || GameController.isUnlocked(GameController.featureIds[20]))) {
                                // Reminder checkpoints fall at 3/4, 1/2 and 1/4 of needInterval.
                                // With 3600 seconds that is 2700, 1800 and 900. Each checkpoint is
                                // passed once per cycle and has a 35% chance to raise flag 256, at
                                // most once per cycle.
                                if (elapsed > actor.needInterval * 3 / 4 && actor.needStart > 0L && !actor.reminderLate) {
                                    actor.reminderLate = true;
                                    if (!actor.reminderShown && GLLib.random(0, 100) < 35) {
                                        actor.requestNeed(256);
                                        actor.reminderShown = true;
                                    }
                                } else if (elapsed > actor.needInterval >> 1 && actor.needStart > 0L && !actor.reminderHalf) {
                                    actor.reminderHalf = true;
                                    if (!actor.reminderShown && GLLib.random(0, 100) < 35) {
                                        actor.requestNeed(256);
                                        actor.reminderShown = true;
                                    }
                                } else if (elapsed > actor.needInterval >> 2 && actor.needStart > 0L && !actor.reminderEarly) {
                                    actor.reminderEarly = true;
                                    if (!actor.reminderShown && GLLib.random(0, 100) < 35) {
                                        actor.requestNeed(256);
                                        actor.reminderShown = true;
                                    }
                                }
                            }
                            // When the interval ends the animal raises flag 16 with its icon and
                            // closes the timer panel, except at tutorial step 34.
                            if (elapsed >= actor.needInterval && actor.needStart != 0L) {
                                if (GameController.tutorialStep == 35) {
                                    GameController.advanceTutorial = true;
                                }
                                if (GameController.tutorialStep != 34) {
                                    actor.requestNeed(16);
                                    GameController.setSelection(false, null);
                                }
                            }
                            if (GameController.timerActor == actor && actor.needInterval != 0) {
                                GameController.setTimerProgress((int) elapsed, actor.needInterval);
                                int remaining = (int) (actor.needInterval - elapsed);
                                actor.timerIcon = GameController.timerIconFor(remaining);
                            }
                        }
                        // An open request whose icon is gone or marked for removal gets its icon
                        // rebuilt. Food comes first, then product, then reminder.
                        if (actor.hasFlags(4) && (actor.icon == null || actor.icon.type == -1)) {
                            actor.requestNeed(4);
                            break;
                        }
                        if (actor.hasFlags(16) && (actor.icon == null || actor.icon.type == -1)) {
                            actor.requestNeed(16);
                            break;
                        }
                        if (actor.hasFlags(256) && (actor.icon == null || actor.icon.type == -1)) {
                            actor.requestNeed(256);
                            break;
                        }
                        // Ambient sounds: when no sound is running and the animal channel is free,
                        // an unfocused animal near the screen has a 10% chance per frame to start
                        // one. soundTimer then counts frames until soundDuration clears
                        // soundActive.
                        if (!GameController.soundActive && SoundOptions.enabled && !GameController.isChannelBusy(GameController.CH_ANIMALS)) {
                            if (GameController.focusedActor != null && GameController.focusedActor == actor || !actor.isNearScreen()
                                    || GLLib.random(0, 100) >= 10) {
                                break;
                            }
                            GameController.playAnimalSound(actor.soundId);
                            GameController.soundActive = true;
                            GameController.soundTimer = 0;
                            break;
                        }
                        if (SoundOptions.enabled && GameController.soundActive && GameController.soundTimer >= GameController.soundDuration) {
                            GameController.soundActive = false;
                            break;
                        }
                        if (SoundOptions.enabled && GameController.soundActive && GameController.soundTimer < GameController.soundDuration) {
                            GameController.soundTimer++;
                        }
                    }
                    break;

                default:
                    break;
                }
                // The camera (type 13) and the sky (type 10) keep their own screen positions.
                // Every other actor gets a fresh position, and its animation origin is moved with
                // it.
                if (actor.type != 10 && actor.type != 13) {
                    actor.updateScreenPosition();
                    if (actor.animation != null) {
                        actor.animation.originX = actor.screenX;
                        actor.animation.originY = actor.screenY;
                    }
                }
            }
        }
    }

    /**
     * Draws each list in four passes: the sky fill, the overlay sprites, the main sprites or
     * animations with their markers and selection outline, and finally the effects. At the end it
     * clears the sky and ground dirty flags and empties the dirty-rectangle ring.
     */
    static void drawAll() {
        for (int list = 0; list < 6; list++) {
            GameActor actor = actorLists[list];
            boolean hasSky = false;
            for (; actor != null; actor = actor.next) {
                // hasSky records whether this list holds a sky actor, so the sky layer is rendered
                // once after the fill.
                hasSky = actor.type == 10 ? true : hasSky;
                // The sky fill shrinks as the camera moves down. At camera.y 0 the factor is 1 and
                // the height is 433. At camera.y 324 the factor is 0.5, giving round(540.5) - 324
                // = 217. Below 648 no fill is drawn.
                if (actor.type == 10 && GameController.camera.y < 648) {
                    float factor = (648 - GameController.camera.y) / 648.0F;
                    int skyHeight = (648.0F - factor * 215.0F > 0.0F ? (int) (648.0F - factor * 215.0F + 0.5F)
                            : 648.0F - factor * 215.0F < 0.0F ? (int) (648.0F - factor * 215.0F - 0.5F) : 0) - GameController.camera.y;
                    // The fill colour depends on day or night, and three device names get their
                    // own pair of colours.
                    if (GameController.getDeviceName() != null && (GameController.getDeviceName().equals("LG-P700")
                            || GameController.getDeviceName().equals("ALCATEL_one_touch_995A")
                            || GameController.getDeviceName().indexOf("STARADDICT") >= 0)) {
                        if (GameController.isNight()) {
                            GLLib.setColor(-14831632);
                        } else {
                            GLLib.setColor(-16734210);
                        }
                    } else if (GameController.isNight()) {
                        GLLib.setColor(-15287308);
                    } else {
                        GLLib.setColor(-15682062);
                    }
                    AnimatedLayer.drawAt(0, 0, 0, AnimatedLayer.layerAttributes[0][5], skyHeight, GameController.skyDirty);
                }
            }
            if (hasSky) {
                AnimatedLayer.renderSlot(GLLib.graphics, 0, 0, 0);
            }
            // Overlays come first, so every main sprite in this list draws over them.
            for (GameActor current = actorLists[list]; current != null; current = current.next) {
                if (!current.isOffScreen() && current.overlaySpriteId >= 0 && current.hasFlags(8)) {
                    current.drawActor(current.overlaySpriteId, current.overlayFrame);
                }
            }
            // A visible actor needs flag 8 and must be near the screen, except type 11, which
            // draws whenever flag 8 is set.
            for (GameActor current = actorLists[list]; current != null; current = current.next) {
                if (!current.isOffScreen()) {
                    if (current.hasFlags(8) && (current.type == 11 || current.isNearScreen())) {
                        int palette = current.palette;
                        // An animation whose current frame is on screen is drawn instead of the
                        // static sprite. An animation frame that is off screen draws nothing, even
                        // when spriteId is set.
                        if (current.animation != null && current.isFrameVisible(current.animation.map, current.animation.currentFrame())) {
                            if (current.hasFlags(65536)) {
                                palette += current.animation.map.paletteCount >> 1;
                            }
                            if (GameController.getDeviceName() != null && (GameController.getDeviceName().equals("LG-P700")
                                    || GameController.getDeviceName().equals("ALCATEL_one_touch_995A")
                                    || GameController.getDeviceName().indexOf("STARADDICT") >= 0)
                                    && (current.spriteId == 155 || current.spriteId == 145)) {
                                current.animation.map.setPalette(1);
                            } else {
                                current.animation.map.setPalette(palette);
                            }
                            current.animation.originX = current.screenX;
                            current.animation.originY = current.screenY;
                            if (GameConfig.scaledAnimations) {
                                current.animation.scale = GameController.zoom;
                            }
                            GLLib.setScaledDraw(true);
                            current.animation.draw();
                            GLLib.setScaledDraw(false);
                        } else if (current.spriteId >= 0) {
                            current.drawActor(current.spriteId, current.frame);
                        }
                        if (current.type == 47) {
                            current.drawDropValue();
                        }
                    }
                    switch (current.type) {
                    case 54:
                        if (current.hasFlags(8)) {
                            int currentAnim = current.animation.sequenceIndex;
                            // Animals playing animations 1, 2, 6 or 7 get a marker from UI sprite
                            // frame 34 at the offset that levelUp stores.
                            if ((currentAnim == 1 || currentAnim == 6 || currentAnim == 2 || currentAnim == 7) && GameController.uiSprites[1] != null) {
                                int markX = current.screenX + current.markerOffsetX;
                                int markY = current.screenY + current.markerOffsetY;
                                if (GameController.zoom == 100) {
                                    GameController.uiSprites[1].drawFrameSimple(GLLib.graphics, 34, markX, markY, 0);
                                } else {
                                    GLLib.setScaledDraw(true);
                                    GameController.uiSprites[1].drawFrameScaled(GLLib.graphics, 34, markX, markY, 0, GameController.zoom);
                                    GLLib.setScaledDraw(false);
                                }
                            }
                            // Animals with flag 2048 get a badge from UI frame 64, placed 5 units
                            // right of and 80 units above the animal.
                            if (current.hasFlags(2048)) {
                                int badgeX = current.screenX + 5;
                                int badgeY = current.screenY - 80;
                                if (GameController.zoom == 100) {
                                    GameController.uiSprites[1].drawFrameSimple(GLLib.graphics, 64, badgeX, badgeY, 0);
                                    break;
                                }
                                GLLib.setScaledDraw(true);
                                GameController.uiSprites[1].drawFrameScaled(GLLib.graphics, 64, badgeX, badgeY, 0, GameController.zoom);
                                GLLib.setScaledDraw(false);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // The selection outline draws only for the focused actor with showSelection
                    // set, only when its frame is on screen, and only if the controller allows
                    // highlighting.
                    if (current.showSelection && GameController.focusedActor == current && current.isDrawable(14, current.selectionFrame)
                            && GameController.canHighlight(current)) {
                        if (GameController.zoom == 100) {
                            GameController.sprites[14].drawFrameSimple(GLLib.graphics, current.selectionFrame, current.screenX, current.screenY, 0);
                        } else {
                            GLLib.setScaledDraw(true);
                            GameController.sprites[14].drawFrameScaled(GLLib.graphics, current.selectionFrame, current.screenX, current.screenY, 0, GameController.zoom);
                            GLLib.setScaledDraw(false);
                        }
                    }
                }
            }
            // Effects draw last in each list, over every sprite in that list.
            for (GameActor current = actorLists[list]; current != null; current = current.next) {
                if (current.effect != null) {
                    current.effect.originX = current.screenX + current.effectOffsetX;
                    current.effect.originY = current.screenY + current.effectOffsetY;
                    if (GameConfig.scaledAnimations) {
                        current.effect.scale = GameController.zoom;
                    }
                    GLLib.setScaledDraw(true);
                    current.effect.draw();
                    GLLib.setScaledDraw(false);
                }
            }
        }
        // The dirty state is cleared only after all six lists have drawn.
        GameController.skyDirty = false;
        GameController.groundDirty = false;
        dirtyCount = 0;
    }

    /**
     * Unlinks the head of each list until the list is empty, so each removal takes constant time.
     */
    static void removeAll() {
        for (int list = 0; list < 6; list++) {
            while (actorLists[list] != null) {
                actorLists[list].remove();
            }
        }
    }

    /**
     * Credits each drop in list 3 at once by kind and value. The drops are not removed here.
     */
    static void collectPendingDrops() {
        for (GameActor actor = actorLists[3]; actor != null; actor = actor.next) {
            if (actor.type == 47) {
                if (actor != null && actor.dropKind == 37) {
                    GameController.addCoins(actor.dropValue);
                } else if (actor.dropKind == 36) {
                    GameController.addExperience(actor.dropValue);
                } else if (actor.dropKind == 6) {
                    GameController.addCash(actor.dropValue);
                } else if (actor.dropKind == 59) {
                    int item = actor.dropValue & 0xffff;
                    int amount = actor.dropValue >> 16;
                    if (item == 110) {
                        GameController.addSpecialItem(amount);
                    } else if (item == 5) {
                        GameController.addBonusItem(amount);
                    } else if ((item < 111 || item > 116) && item > 0 && item <= 26) {
                        GameController.addItem(0, item, amount);
                    }
                }
            }
        }
    }

    // Layer in the high bits, y in the low bits.
    private int computeSortKey() {
        // Example: layer 11 and y 300 give 11 << 20 = 11534336 plus 300 = 11534636, so any actor
        // on a higher layer sorts later whatever its y.
        return (layer << 20) + y;
    }

    /**
     * Starts the wave effect at the fence position, if a fence exists. It sets event mode 1 and
     * plays four bursts of animation 1 from sprite 13. updateAll then finishes the sequence.
     */
    static void startWave() {
        GameController.eventMode = 1;
        GameActor[] found = new GameActor[1];
        findActors(1, 50, 18, found, 1);
        if (found[0] != null) {
            waveX = found[0].x;
            waveY = found[0].y;
        }
        GameController.playSound(30);
        waveCounter = 0;
        waveLimit = 4;
        if (countOfType(1, 23) > 0) {
            GameActor[] existing = new GameActor[1];
            findActorsOfType(1, 23, existing, 1);
            SpriteSet sprite = GameController.sprites[13];
            existing[0].animation = new AnimatedLayer(sprite, existing[0].x, existing[0].y);
            existing[0].animation.setAnimation(1, 1);
        } else {
            GameActor waveActor = createActor(23, 1, new int[] { waveX * 100 / GameController.zoom, waveY * 100 / GameController.zoom, 255 });
            SpriteSet sprite = GameController.sprites[13];
            waveActor.animation = new AnimatedLayer(sprite, waveActor.x, waveActor.y);
            waveActor.animation.setAnimation(1, 1);
        }
    }

    /**
     * Starts the merchant effect in event mode 2 with unlimited bursts and music 11. It ends when
     * the music channel goes quiet while merchantPending is set.
     */
    static void startMerchantEffect() {
        GameController.eventMode = 2;
        merchantCounter = -1;
        if (GameController.sprites[85] == null) {
            GameController.queueSprite(0, 85, 15, 0, 24, 0, -1);
            GameController.openPack("/9");
            GameController.loadQueued(0);
            GameController.closePack();
        }
        GameController.playMusic(11, false);
        merchantPending = true;
        if (countOfType(1, 24) > 0) {
            GameActor[] existing = new GameActor[1];
            findActorsOfType(1, 24, existing, 1);
            SpriteSet sprite = GameController.sprites[85];
            existing[0].animation = new AnimatedLayer(sprite, existing[0].x, existing[0].y);
            existing[0].animation.setAnimation(0, 1);
        } else {
            GameActor merchant = createActor(24, 1,
                    new int[] { (GameController.camera.x + (GLLib.canvasWidth >> 1)) * 100 / GameController.zoom,
                            (GameController.camera.y + (GLLib.canvasHeight >> 1)) * 100 / GameController.zoom, 255 });
            SpriteSet sprite = GameController.sprites[85];
            merchant.animation = new AnimatedLayer(sprite, merchant.x, merchant.y);
            merchant.animation.setAnimation(0, 1);
        }
    }

    /**
     * Shows, hides or re-skins list-1 buildings by subtype against the expansion level, using
     * level 0 when visiting. Subtype 0 appears from level 2, 2 from 1, 3 from 3, 4 from 5, 5 from
     * 6, 6 from 7 and 8 from 9. Subtypes 1 and 7 change sprite at levels 4 and 8.
     */
    static void refreshBuildings() {
        GameActor actor = actorLists[1];
        int level;
        if (GameController.visitMode == 0) {
            level = GameController.expansionLevel;
        } else {
            level = 0;
        }
        for (; actor != null; actor = actor.next) {
            if (actor.type == 50) {
                switch (actor.subtype) {
                case 0:
                    // Dirty rectangles are recorded before the change, so the old image is cleared
                    // even when the building is hidden.
                    actor.markDirty();
                    if (level < 2) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 1:
                    actor.markDirty();
                    if (level < 4) {
                        actor.spriteId = 128;
                        actor.frame = 1;
                        break;
                    }
                    actor.spriteId = 130;
                    actor.frame = 0;
                    break;
                case 2:
                    actor.markDirty();
                    if (level <= 0) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 3:
                    actor.markDirty();
                    if (level < 3) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 4:
                    actor.markDirty();
                    if (level < 5) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 5:
                    actor.markDirty();
                    if (level < 6) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 6:
                    actor.markDirty();
                    if (level < 7) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                case 7:
                    actor.markDirty();
                    if (level < 8) {
                        actor.spriteId = 128;
                        actor.frame = 2;
                        break;
                    }
                    actor.spriteId = 136;
                    actor.frame = 0;
                    break;
                case 8:
                    actor.markDirty();
                    if (level < 9) {
                        actor.clearFlags(8);
                        break;
                    }
                    actor.setFlags(8);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Tests the touch against the actor's tile footprint, centred on its tile. With width 4 on
     * tile column 10, columns 8 to 11 count as hits.
     */
    private boolean isTouchInBounds() {
        int[] world = new int[2];
        int[] tile = new int[2];
        world[0] = x;
        world[1] = y;
        GameController.worldToTile(world, tile);
        tile[0] -= width >> 1;
        tile[1] -= height >> 1;
        int[] touch = { GameController.touchX, GameController.touchY };
        GameController.screenToWorld(touch, world);
        GameController.worldToTile(world, touch);
        return touch[0] >= tile[0] && touch[0] < tile[0] + width && touch[1] >= tile[1] && touch[1] < tile[1] + height;
    }

    /**
     * Tests the touch in world units against the rectangle read from frame meta point 0, widened
     * by 20 units on every side. The first three values it reads are the left, top and width.
     */
    private boolean isTouchOnSprite() {
        if (spriteId == -1 || frame == -1) return false;
        // Ids that use bits above 16 are rejected before they can index the sprite arrays.
        if ((spriteId & 0xffff0000) != 0)
            return false;
        int moduleCount = ((spriteId & 0x8000) != 0) ? GameController.uiSprites[spriteId & 0x7fff].getFrameIndex(frame)
                : GameController.sprites[spriteId].getFrameIndex(frame);
        if (moduleCount <= 0)
            return false;
        int[] bounds = new int[4];
        int[] touch = new int[2];
        int[] world = new int[2];
        touch[0] = GameController.touchX;
        touch[1] = GameController.touchY;
        GameController.screenToWorld(touch, world);
        if ((spriteId & 0x8000) != 0)
            GameController.uiSprites[spriteId & 0x7fff].readFrameMeta(frame, 0, bounds, 0);
        else
            GameController.sprites[spriteId].readFrameMeta(frame, 0, bounds, 0);
        int left = x + bounds[0];
        int top = y + bounds[1];
        int right = bounds[2] + left;
        int bottom = bounds[3] + top;
        if (world[0] + 20 < left || world[0] - 20 > right || world[1] + 20 < top || world[1] - 20 > bottom)
            return false;
        else
            return true;
    }

    /**
     * Steps one frame toward the target. While a route is active, the destination is a point on a
     * curve through the first three path nodes, driven by the countdown. Otherwise it is the
     * target itself. The step length comes from speed and frame time.
     */
    private void moveTowardTarget() {
        int[] dest = { targetX, targetY };
        int[] node = new int[2];
        int[] world = new int[2];
        if (pathFinder != null && pathIndex > 0) {
            int[] pathXs = new int[3];
            int[] pathYs = new int[3];
            for (int i = 0; i < 3; i++) {
                node[0] = pathFinder.getPathX(i);
                node[1] = pathFinder.getPathY(i);
                GameController.tileToWorld(node, world);
                pathXs[i] = world[0];
                pathYs[i] = world[1];
            }
            // The guide's countdown drops by GuideTiming.step per frame and an animal's by 5. When
            // it reaches zero, pathIndex is cleared and motion goes straight to the target.
            if (type == 42) {
                pathTime -= GuideTiming.step;
            } else if (type == 54) {
                pathTime -= 5;
            }
            if (pathTime <= 0) {
                pathIndex = 0;
            } else {
                // Follow a curve through the first three path nodes.
                GLLib.quadBezier(pathXs[0], pathYs[0], pathXs[1], pathYs[1], pathXs[2], pathYs[2], pathTime);
                dest[0] = GLLib.curveX;
                dest[1] = GLLib.curveY;
                if (type == 42) {
                    faceTarget();
                }
            }
        }
        int dx = dest[0] - x;
        int dy = dest[1] - y;
        int distance = GLLib.sqrt(dx * dx + dy * dy);
        if (distance == 0) {
            x = dest[0];
            y = dest[1];
            if (pathTime <= 0) {
                x = targetX;
                y = targetY;
            }
        } else {
            // The step uses 8 fractional bits. Speed 50 and a frame time of 40 give (50 * 40 << 8)
            // / 1000 = 512. Along (300, 400), at distance 500, that is 300 * 512 / 500 >> 8 = 1 on
            // x and 1 on y.
            int step = (speed * GLLib.frameTime << 8) / 1000;
            int stepX = dx * step / distance >> 8;
            int stepY = step * dy / distance >> 8;
            // An axis whose step would overshoot, or rounds to zero, snaps straight to the
            // destination on that axis.
            if ((stepX < 0 ? -stepX : stepX) < (dx < 0 ? -dx : dx) && stepX != 0) {
                x += stepX;
            } else {
                x = dest[0];
            }
            if ((stepY < 0 ? -stepY : stepY) < (dy < 0 ? -dy : dy) && stepY != 0) {
                y += stepY;
            } else {
                y = dest[1];
            }
        }
    }

    /**
     * Tests the world position converted to the screen against a margin of 100 pixels around the
     * canvas. The left test is strict, while the top test includes -100.
     */
    private boolean isNearScreen() {
        int[] world = new int[2];
        int[] screen = new int[2];
        world[0] = x;
        world[1] = y;
        GameController.worldToScreen(world, screen);
        return screen[0] > -100 && screen[0] < GLLib.canvasWidth + 100 && screen[1] >= -100 && screen[1] < GLLib.canvasHeight + 100;
    }

    /**
     * Sets flag 1024 on every plot and workshop in list 1. The harvest then yields one extra item,
     * and ready plots show the second sparkle palette.
     */
    static void markAllBoosted() {
        for (GameActor actor = actorLists[1]; actor != null; actor = actor.next) {
            if (actor.type == 49 || actor.type == 52) {
                actor.setFlags(1024);
            }
        }
    }

    /**
     * Moves a growing animal (flag 32) to the next table row. It reloads the feed, bonus, size,
     * value, sprite, palette, frame and anchor data, plays a burst effect, reports the old id to
     * quests, unlocks the new id, and restarts needs. It does nothing if flag 32 is not set.
     */
    private void levelUp() {
        if (hasFlags(32)) {
            int oldItemId = itemId;
            GameController.setSelection(false, null);
            clearFlags(32);
            // The next stage is assumed to be the next row of table 0. The subtype is incremented
            // before any column is read.
            subtype++;
            DataTable table = DataTable.tables[0];
            feedAmount = table.rows[subtype][23];
            feedsToMature = table.rows[subtype][14];
            bonusReward = table.rows[subtype][16];
            feedCount = 0;
            width = table.rows[subtype][26];
            height = table.rows[subtype][27];
            productValue = table.rows[subtype][7];
            SpriteSet sprite = GameController.sprites[table.rows[subtype][30]];
            palette = table.rows[subtype][31];
            frame = table.rows[subtype][32];
            markerAnchor = (short) table.rows[subtype][28];
            effectAnchor = (short) table.rows[subtype][29];
            // The existing AnimatedLayer switches to the new sprite, so drawing and the list
            // position are unchanged.
            if (animation != null && sprite != null) {
                animation.setMap(sprite);
                animation.setAnimation(0, -1);
            }
            effect = new AnimatedLayer(GameController.sprites[13], screenX, screenY - 50);
            effect.setAnimation(1, 1);
            if (GameController.visitMode == 0) {
                // Quests see the id from before the change, and the unlock uses the new id.
                GameController.updateQuests(oldItemId, 1, 21);
            }
            itemId = table.rows[subtype][1];
            if (GameController.visitMode == 0) {
                GameController.unlockItem(itemId);
                GameController.setSaveNeeded(true);
            }
            resetNeedTimer();
            setAnimalState(2);
            // Product amounts are stored only when the product is neither item 5 nor item 110.
            if (table.rows[subtype][18] != 5 && table.rows[subtype][18] != 110) {
                productAmount = table.rows[subtype][17];
            }
            if (table.rows[subtype][21] != 5 && table.rows[subtype][21] != 110) {
                secondProductAmount = table.rows[subtype][20];
            }
            GameController.playSound(43);
            // The marker and effect offsets come from the meta points named in columns 28 and 29,
            // so the badge and effects stay aligned with the new sprite.
            short markerFrame = sprite.frameBase[markerAnchor];
            markerOffsetX = sprite.getMetaX(markerFrame);
            markerOffsetY = sprite.getMetaY(markerFrame);
            short effectFrame = sprite.frameBase[effectAnchor];
            effectAnchorX = sprite.getMetaX(effectFrame);
            effectAnchorY = sprite.getMetaY(effectFrame);
            avoidingFence = false;
        }
    }

    /**
     * Shorthand for createActor into list 1.
     */
    static GameActor create(int entityType, int[] params) {
        return createActor(entityType, 1, params);
    }

    // Picks the actor under the touch point, preferring ready and needy actors.
    static GameActor findTouchTarget() {
        // One pass over list 1 remembers the last plain actor hit, the last animal, the first
        // ready plot or workshop, and a pending one. An animal with an open request (4, 16 or 256)
        // is returned at once.
        GameActor other = null;
        GameActor ready;
        GameActor pending;
        GameActor animal;
        if (actorLists != null) {
            GameActor actor = actorLists[1];
            ready = null;
            pending = null;
            animal = null;
            for (; actor != null; actor = actor.next) {
                if (actor.hasFlags(512) && (actor.isTouchOnSprite() || actor.isTouchInBounds())) {
                    if (actor.type == 54) {
                        if (actor.hasFlags(4) || actor.hasFlags(16) || actor.hasFlags(256)) {
                            return actor;
                        }
                        animal = actor;
                    } else if (actor.type != 49 && actor.type != 52) {
                        other = actor;
                    } else if (ready == null) {
                        boolean plotReady = actor.type == 49 && actor.state == 5;
                        boolean workshopReady = actor.type == 52 && actor.state == 3;
                        if (!plotReady && !workshopReady) {
                            pending = actor;
                        } else {
                            ready = actor;
                        }
                    }
                }
            }
        } else {
            ready = null;
            pending = null;
            animal = null;
        }
        // While a tool is active, the focused actor wins if it is among the candidates, so
        // repeated taps keep working on the same object.
        if (GameController.toolMode != -1 && GameController.focusedActor != null) {
            if (GameController.focusedActor == ready) {
                return ready;
            }
            if (GameController.focusedActor == animal) {
                return animal;
            }
            if (GameController.focusedActor == pending) {
                return pending;
            }
            if (GameController.focusedActor == other) {
                return other;
            }
        }
        // Otherwise the ready plot or workshop wins, then the animal, then the pending plot or
        // workshop, then any other actor. The result is null when nothing was hit.
        if (ready == null) {
            if (animal != null) {
                ready = animal;
            } else if (pending != null) {
                ready = pending;
            } else {
                ready = other;
            }
        }
        return ready;
    }

    /**
     * Coarse culling by screen position. At zoom 100 the margins are 144 horizontally and 288
     * vertically. At other zooms the bounds are twice the canvas plus 36. Any drawMode other than
     * -1 is never culled.
     */
    private boolean isOffScreen() {
        boolean offScreen = true;
        if (GameController.zoom == 100) {
            if (screenX >= -144 && screenX <= GLLib.canvasWidth + 144 && screenY >= -288 && screenY <= GLLib.canvasHeight + 288 || drawMode != -1) {
                offScreen = false;
            }
        } else if (screenX >= -36 && screenX <= (GLLib.canvasWidth << 1) + 36 && screenY >= -36 && screenY <= (GLLib.canvasHeight << 1) + 36 || drawMode != -1) {
            offScreen = false;
        }
        return offScreen;
    }

    /**
     * Chooses randomly between the bottom edge, right half, and the right edge, lower half, of the
     * first layer. The target is reset to 0, 0 and the sound is re-armed.
     */
    private void pickRandomEdge() {
        if ((GLLib.random(0, 100) & 1) == 0) {
            x = GLLib.random(AnimatedLayer.layerAttributes[0][5] >> 1, AnimatedLayer.layerAttributes[0][5]);
            y = AnimatedLayer.layerAttributes[0][6];
        }
        else {
            x = AnimatedLayer.layerAttributes[0][5];
            y = GLLib.random(AnimatedLayer.layerAttributes[0][6] >> 1, AnimatedLayer.layerAttributes[0][6]);
        }
        targetX = 0;
        targetY = 0;
        soundPlayed = false;
    }

    /**
     * Creates the harvest drops in list 3: xpReward as a coin drop, then the product unless
     * visiting with full storage or a failed roll, then possibly a collectible. Plots yield 1 item
     * and workshops 3, plus 1 with flag 1024.
     */
    private void dropHarvestRewards(boolean crafted) {
        int[] params = new int[3];
        params[2] = 14;
        GameActor entity = createActor(47, 3, params);
        entity.setupDrop(x, y, 37, 1000, false, false, xpReward);
        // Visitors get the product only while storage has room and the roll is below chances[20].
        // On the player's own farm it always drops.
        if (GameController.visitMode == 0 || GameController.itemTotal(5) < GameController.storageCapacity()
                && GLLib.random(0, 100) < GameController.chances[20]) {
            entity = createActor(47, 3, params);
            int itemType = productItem;
            // A productItem of -1 stops here, which also skips the collectible chance below.
            if (productItem == -1) {
                return;
            }
            int amount;
            if (crafted)
                amount = 3;
            else
                amount = 1;
            if (hasFlags(1024))
                amount++;
            if (crafted && GameController.tutorialStep == -1)
                GameController.recordEvent(itemId, amount, 14);
            if (GameController.tutorialStep == -1)
                GameController.updateQuests(itemId, amount, 14);
            // A workshop's 3 units of item 7 become 7 | 3 << 16 = 196615.
            itemType |= amount << 16;
            entity.setupDrop(x, y, 59, 1000, false, true, itemType);
        }
        // Above the collectible unlock level, a chances[10] roll adds a collectible drop 60 units
        // to the left, with a flight length of 2000.
        if (GameController.playerLevel() >= GameController.collectibleLevels[0] && GLLib.random(0, 100) < GameController.chances[10]) {
            entity = createActor(47, 3, params);
            entity.setupDrop(x - 60, y, 60, 2000, false, false, 1);
        }
    }

    /**
     * Sends the guide along a planned path. The walking state is set first, and moveAlongPath may
     * then jump or curve it.
     */
    final void walkTo(int destX, int destY) {
        targetX = destX;
        targetY = destY;
        setGuideState(1);
        moveAlongPath(targetX, targetY);
    }

    /**
     * Sends the guide without path planning, first covering 80% of any gap larger than 180 on
     * either axis. From 300 units away it jumps 240 and walks the last 60.
     */
    final void jumpTo(int destX, int destY) {
        targetX = destX;
        targetY = destY;
        if (Math.abs(targetX - x) > 180 || Math.abs(targetY - y) > 180) {
            x += ((targetX - x) * 80) / 100;
            y += ((targetY - y) * 80) / 100;
        }
        setGuideState(1);
    }

    /**
     * Moves the camera actor and pushes the offset to AnimatedLayer at once, without waiting for
     * updateCamera.
     */
    final void setCameraPosition(int newX, int newY) {
        x = newX;
        y = newY;
        AnimatedLayer.setOffset(0, x, y);
    }

    /**
     * Clears any route, so the animal walks straight at the target.
     */
    final void wanderTo(int destX, int destY) {
        targetX = destX;
        targetY = destY;
        pathFinder = null;
        pathIndex = 0;
        pathTime = 0;
        setAnimalState(1);
    }

    final void moveWalker(int destX, int destY) {
        targetX = destX;
        targetY = destY;
        setWalkerState(1);
    }

    /**
     * Prepares a drop to bounce from the start point and then fly to its HUD counter. For items it
     * uses the item's UI sprite. For collectibles it picks a random one and loads its sheet from
     * pack "/11". Other kinds draw from UI sprite 1 with the kind as the frame.
     */
    final void setupDrop(int startX, int startY, int kind, int duration, boolean startFlying, boolean toRight, int value) {
        dropKind = kind;
        dropStartX = startX;
        dropStartY = startY;
        screenX = dropStartX;
        screenY = dropStartY;
        flyDuration = duration;
        flyTime = 0;
        flying = startFlying;
        bounceRight = toRight;
        dropValue = value;
        if (kind == 59) {
            int itemIndex = dropValue & 0xFFFF;
            GameController.log("itemIndex : " + itemIndex);
            spriteId = GameController.itemSpriteIds[itemIndex] | 0x8000;
            frame = GameController.itemFrames[itemIndex];
        } else if (kind == 60) {
            int collectible = GameController.randomCollectible();
            // Four collectibles share a sheet: collectible 6 uses sheet 109 and frame 2.
            int sheet = collectible / 4 + 108;
            spriteId = sheet | 0x8000;
            frame = collectible % 4;
            GameController.queueSprite(1, sheet, 1, 0, 24, 0, -1);
            GameController.openPack("/11");
            GameController.loadQueued(1);
            GameController.closePack();
        } else {
            // 32769 sets bit 0x8000 with index 1, so the drop draws from uiSprites[1] with
            // dropKind as its frame.
            spriteId = 32769;
            frame = dropKind;
        }
        // Each drop starts on hop 1 with horizontal speed 4 and no elapsed time.
        bounceTime = 0;
        bounceTotal = 0;
        bounceSpeed = 4;
        bounceCount = 1;
    }

    /**
     * Changing bit 8 records the old rectangles before the change, so the next draw repaints the
     * area.
     */
    final void setFlags(int mask) {
        if ((mask & 8) != 0)
            markDirty();
        flags |= mask;
    }

    final void clearFlags(int mask) {
        if ((mask & 8) != 0)
            markDirty();
        flags &= ~mask;
    }

    /**
     * Every bit of the mask must be set. hasFlags(514) is true only when both 512 and 2 are set.
     */
    final boolean hasFlags(int mask) {
        return (flags & mask) == mask;
    }

    /**
     * Sets the guide state and its animation. State 0 loops animation 2. State 1 faces the target
     * with animation 0 or 1. State 2 plays an action animation once, with its sound. State 3 plays
     * animation 7 three times. The mirror is applied when flipX equals flipY.
     */
    final void setGuideState(int newState) {
        int loops = 3;
        int noFlip = 1;
        int anim;
        switch (newState) {
        case 0:
            loops = -1;
            anim = 2;
            break;

        case 1:
            if (targetX > x) {
                flipX = false;
                if (targetY > y) {
                    flipY = false;
                    anim = 0;
                }
                else {
                    flipY = true;
                    anim = 1;
                }
            }
            else {
                flipX = true;
                if (targetY > y) {
                    flipY = false;
                    anim = 0;
                }
                else {
                    flipY = true;
                    anim = 1;
                }
            }
            GameController.playSound(53);
            loops = -1;
            break;

        case 2: {
            int sound;
            // For an action, loops first holds the animation number: 4 for actions 0, 1 and 4, 6
            // for action 3, 2 by default, and 3 otherwise. Below, anim takes that value and the
            // loop count becomes 1.
            switch (GameController.guideActions[GameController.guideIndex]) {
            case 0:
                sound = 46;
                loops = 4;
                break;
            case 1:
                sound = 39;
                loops = 4;
                break;
            case 2:
                sound = GameController.guideTargets[GameController.guideIndex] != null
                        && (GameController.guideTargets[GameController.guideIndex].subtype == 0
                                || GameController.guideTargets[GameController.guideIndex].subtype == 51
                                || GameController.guideTargets[GameController.guideIndex].subtype == 52) ? 22
                        : GameController.guideTargets[GameController.guideIndex] != null
                                && (GameController.guideTargets[GameController.guideIndex].subtype == 1
                                        || GameController.guideTargets[GameController.guideIndex].subtype == 53
                                        || GameController.guideTargets[GameController.guideIndex].subtype == 54) ? 40
                                : 40;
                break;
            case 3:
                loops = 6;
                sound = 35;
                break;
            case 4:
                sound = 31;
                flipY = false;
                flipX = false;
                loops = 4;
                break;
            case 5:
                sound = 31;
                break;
            case 6:
                sound = 22;
                break;
            default:
                sound = 53;
                loops = 2;
                break;
            }
            GameController.playSound(sound);
            anim = loops;
            loops = 1;
            break;
        }

        case 3:
            anim = 7;
            break;

        default:
            loops = -1;
            anim = 0;
            break;
        }
        state = newState;
        // The sprite is mirrored when both flips or neither flip apply. Right-and-down, with
        // neither flip set, draws mirrored, while left-and-down draws plain.
        int flip = (flipX || flipY) && (!flipX || !flipY) ? 0 : noFlip;
        animation.setAnimation(anim, loops);
        if (flip != 0)
            animation.setFlip(2);
        else
            animation.setFlip(0);
    }

    /**
     * Copies the chosen seed's product, time, experience, costs, subtype, item id, sprite and
     * category from the controller, once per planting. setPlotState(1) clears seeded for the next
     * planting.
     */
    final void applySeedSelection(int newSubtype) {
        if (!seeded) {
            seeded = true;
            subtype = (char) newSubtype;
            productItem = GameController.seedProduct;
            growDuration = GameController.seedDuration;
            xpReward = GameController.seedXp;
            coinCost = GameController.seedCoinCost;
            cashCost = GameController.seedCashCost;
            subtype = GameController.seedSubtype;
            itemId = GameController.seedItemId;
            spriteId = GameController.seedSprite;
            plotCategory = GameController.seedCategory;
        }
    }

    /**
     * Sets the plot state and its frame and layer. State 1 empties the plot, 3 records the
     * planting time, and 4 and 5 show frames 1 and 2. Changing the layer changes the sort key, but
     * the list position only updates on a later resort.
     */
    final void setPlotState(int newState) {
        markDirty();
        state = newState;
        switch (state) {
        case 1:
            spriteId = -1;
            frame = -1;
            subtype = 0;
            seeded = false;
            layer = 11;
            break;

        case 3:
            frame = 0;
            plantTime = GameController.now();
            layer = 11;
            removeIcon();
            break;

        case 4:
            frame = 1;
            layer = 12;
            break;

        case 5:
            frame = 2;
            layer = 12;
            break;

        case 8:
            layer = 11;
            break;

        default:
            break;
        }
        // Every plot state keeps the soil overlay, frame 0 of sprite 6.
        overlaySpriteId = 6;
        overlayFrame = 0;
    }

    /**
     * Workshop state 2 restarts the crafting clock with frame 0. State 3 clears flag 32 and shows
     * ready frame 1.
     */
    final void setWorkshopState(int newState) {
        markDirty();
        state = newState;
        switch (state) {
        case 2:
            craftStart = GameController.now();
            frame = 0;
            break;

        case 3:
            clearFlags(32);
            frame = 1;
            break;

        default:
            break;
        }
    }

    /**
     * Sets the animal's state and animation. With flag 32 the alternate animations are used: 5 for
     * idle, 6 for eating, and walks at 8 or 9 instead of 3 or 4. The chosen animation is restarted
     * even when it is already playing.
     */
    final void setAnimalState(int newState) {
        // Holds the loop count, or the adult animation offset while walking.
        int loops = 5;
        setFlags(1);
        int flip;
        int anim;
        switch (newState) {
        case 0:
            // Idle loops its animation a random 1 to 4 times before updateAll may choose a new
            // action.
            anim = hasFlags(32) ? 5 : 0;
            loops = GLLib.random(1, 5);
            flip = 0;
            break;

        case 1: {
            // Without flag 32 the offset drops to 0, so the walk uses animations 3 and 4.
            if (!hasFlags(32))
                loops = 0;
            int walkAnim;
            if (targetX > x) {
                if (targetY > y) {
                    walkAnim = 3;
                    flip = 1;
                }
                else {
                    walkAnim = 4;
                    flip = 0;
                }
            }
            else if (targetY > y) {
                walkAnim = 3;
                flip = 0;
            }
            else {
                walkAnim = 4;
                flip = 1;
            }
            anim = loops + walkAnim;
            loops = -1;
            break;
        }

        case 3:
            clearFlags(1);
            anim = hasFlags(32) ? 6 : 1;
            loops = 3;
            flip = 0;
            break;

        case 4:
            if (hasFlags(32)) {
                flip = 0;
                anim = 5;
                loops = -1;
                break;
            }
            flip = 0;
            loops = -1;
            anim = 0;
            break;

        case 7:
            clearFlags(1);
            anim = hasFlags(32) ? 5 : 0;
            flip = 0;
            break;

        default:
            flip = 0;
            loops = -1;
            anim = 0;
            break;
        }

        // Setting the animation to -1 first forces setAnimation to restart the same animation from
        // its start instead of continuing it.
        boolean restart = this.animation.sequenceIndex == anim;
        state = newState;
        AnimatedLayer layerAnim = this.animation;
        if (restart)
            layerAnim.setAnimation(-1, 1);
        layerAnim.setAnimation(anim, loops);
        if (flip != 0)
            this.animation.setFlip(2);
        else
            this.animation.setFlip(0);
    }

    /**
     * Raises a need flag and shows its icon: 14 for food, 13 for product and 12 for reminder. Food
     * requests are ignored when visiting. Any older icon is marked for removal before the new one
     * is linked.
     */
    final void requestNeed(int need) {
        if (GameController.visitMode != 0 && need == 4)
            return;
        removeIcon();
        setFlags(need);
        int iconFrame = 0;
        if (need == 4)
            iconFrame = 14;
        else if (need == 16)
            iconFrame = 13;
        else if (need == 256)
            iconFrame = 12;
        int[] params = new int[9];
        params[0] = x;
        params[1] = y;
        params[2] = 150;
        params[3] = 10;
        params[4] = iconFrame;
        params[5] = -63;
        params[6] = -117;
        params[7] = 0;
        params[8] = 1;
        GameActor entity = createActor(33, 1, params);
        linkIcon(entity);
    }

    /**
     * Unlinks the actor from its list, moving the head when it is first, and leaves it unlinked
     * with listIndex -1. Static sprites record their rectangles first, so the old image gets
     * cleared.
     */
    final void remove() {
        if (hasFlags(0x1000000))
            markDirty();
        if (prev != null)
            prev.next = next;
        else if (listIndex >= 0) {
            actorLists[listIndex] = next;
        }
        if (next != null)
            next.prev = prev;
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Computes screenX and screenY by drawing mode. Mode 2 pins x to 0 and scales y. Mode 1
     * applies the parallax below. Otherwise the position is the world position plus the draw
     * offset, minus the camera.
     */
    final void updateScreenPosition() {
        int roundedY = 0;
        if (drawMode == 2) {
            screenX = 0;
            screenY = (y + offsetY - 215 - GameController.camera.y) * GameController.zoom / 100;
        }
        else if (drawMode == 1) {
            // Parallax: scrolls slower than the camera.
            float factor = (648 - GameController.camera.y) / 648.0F;
            // The layer moves 1/16 as fast as the camera horizontally. Vertically it lifts up to
            // 40 units: y - 40 at camera.y 0 and y at camera.y 648.
            screenX = x - (GameController.camera.x >> 4);
            if (y - factor * 40.0F > 0.0F) {
                roundedY = (int) (y - factor * 40.0F + 0.5F);
            } else if (y - factor * 40.0F < 0.0F) {
                roundedY = (int) (y - factor * 40.0F - 0.5F);
            }
            screenY = roundedY - GameController.camera.y;
        }
        else {
            screenX = (x + offsetX) - GameController.camera.x;
            screenY = (y + offsetY) - GameController.camera.y;
        }
    }

    /**
     * Turns the guide toward its target with animation 0 for downward and 1 for upward. The mirror
     * rule is the same as in setGuideState.
     */
    final void faceTarget() {
        int noFlip = 1;
        int anim;
        if (targetX > x) {
            flipX = false;
            if (targetY > y) {
                flipY = false;
                anim = 0;
            }
            else {
                flipY = true;
                anim = 1;
            }
        }
        else {
            flipX = true;
            if (targetY > y) {
                flipY = false;
                anim = 0;
            }
            else {
                flipY = true;
                anim = 1;
            }
        }
        int flip = (flipX || flipY) && (!flipX || !flipY) ? 0 : noFlip;
        animation.setAnimation(anim, -1);
        if (flip != 0)
            animation.setFlip(2);
        else
            animation.setFlip(0);
    }

    /**
     * A short tap with no tool walks the guide to the tapped point if it is walkable. A tap on an
     * unowned area opens the purchase state 13 once per area, outside the tutorial. Holding on
     * such an area highlights it. It returns true only when a walk starts.
     */
    final boolean handleTap() {
        boolean handled = false;
        if (state != 3) {
            if (GameController.touchMode == 0 && GameController.pressDuration() < 50) {
                int[] world = new int[2];
                // With several touches the first pointer is used, and without touch input the
                // position is -1.
                int[] tile = { GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1,
                        GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1 };
                GameController.screenToWorld(tile, world);
                GameController.worldToTile(world, tile);
                if (GLLib.pointerReleased(0) && GameController.toolMode == -1) {
                    if (GameController.isWalkable(tile[0], tile[1])) {
                        int touchX = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1;
                        int touchY = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1;
                        int[] dest = new int[2];
                        GameController.screenToWorld(new int[] { touchX, touchY }, dest);
                        walkTo(dest[0], dest[1]);
                        return true;
                    }
                    // A tap on a numbered area returns false even when no prompt opens.
                    if (GameController.visitMode == 0 && GameController.areaAt(tile[0], tile[1]) > 0) {
                        int area = GameController.areaAt(tile[0], tile[1]);
                        if (area > 0 && !GameController.areaPrompted[area] && GameController.tutorialStep == -1
                                && GameController.isUnlocked(GameController.featureIds[0]) && GameController.isUnlocked(GameController.featureIds[1])) {
                            GameController.selectedArea = area;
                            GameController.setGameState(13);
                        }
                        return false;
                    }
                } else if (GameController.visitMode == 0 && GLLib.pointerHeld(0) && !GameController.isAreaOwned(GameController.areaAt(tile[0], tile[1]))
                        && GameController.areaAt(tile[0], tile[1]) > 0 && GameController.toolMode == -1
                        && GameController.isUnlocked(GameController.featureIds[0]) && GameController.isUnlocked(GameController.featureIds[1])) {
                    int area = GameController.areaAt(tile[0], tile[1]);
                    if (GameController.areaAt(tile[0], tile[1]) > 0 && GameController.tutorialStep == -1) {
                        GameController.selectedArea = area;
                        GameController.areaHighlighted = true;
                    }
                }
            }
            handled = false;
        }
        return handled;
    }

    /**
     * Camera input in free mode. A press stores the drag origin. Dragging pans by the finger
     * movement divided by the zoom fraction. A release may start a fling. A second finger pinches
     * the zoom around the screen centre.
     */
    final void handleCameraInput() {
        if (state == 0) {
            if (GLLib.pointerPressed(0)) {
                dragStartX = x;
                dragStartY = y;
                touchStartX = GameController.touchX;
                touchStartY = GameController.touchY;
                dragging = true;
            } else if (!pinching && GLLib.pointerDragged(0) && dragging && !GameController.cameraLocked) {
                // At zoom 50 a 10-pixel drag pans 20 world units. The camera moves opposite to the
                // finger.
                x = dragStartX + (touchStartX - GameController.touchX) * 100 / GameController.zoom;
                y = dragStartY + (touchStartY - GameController.touchY) * 100 / GameController.zoom;
                if (GameController.menuMode == 0 && !GameController.cameraLocked) {
                    GameController.menuMode = -1;
                    GameController.showMenu(false, 0, GameController.menuParam);
                }
            } else if (GLLib.pointerReleased(0)) {
                // Presses held longer than 50 with any swipe movement set the fling direction.
                // Speed and damping are set only for swipes up to 200 long.
                if (dragging && GameController.pressDuration() > 50
                        && ((GameController.swipeEndX - GameController.swipeStartX < 0 ? -(GameController.swipeEndX - GameController.swipeStartX)
                                : GameController.swipeEndX - GameController.swipeStartX) > 0
                                || (GameController.swipeEndY - GameController.swipeStartY < 0 ? -(GameController.swipeEndY - GameController.swipeStartY)
                                        : GameController.swipeEndY - GameController.swipeStartY) > 0)) {
                    int swipeX = GameController.swipeEndX - GameController.swipeStartX;
                    int swipeY = GameController.swipeEndY - GameController.swipeStartY;
                    float swipeLength = (float) Math.sqrt(swipeX * swipeX + swipeY * swipeY);
                    flingDirX = swipeX / swipeLength;
                    flingDirY = swipeY / swipeLength;
                    if (!(swipeLength > 200.0F)) {
                        float diagonal = (float) Math.sqrt((float) GLLib.canvasWidth * GLLib.canvasWidth + (float) GLLib.canvasHeight * GLLib.canvasHeight);
                        // On a 640 by 480 canvas (diagonal 800), a 100-long swipe in 200 ms gives
                        // speed 0.8 * 12.5 = 10 and damping 0.4375.
                        flingSpeed = ((1000 - GameController.swipeTime) / 1000.0F < 0.0F ? 0.0F
                                : (1000 - GameController.swipeTime) / 1000.0F > 1.0F ? 1.0F : (1000 - GameController.swipeTime) / 1000.0F)
                                * (100.0F * swipeLength / diagonal);
                        flingDamping = (1.0F - swipeLength / diagonal) * 0.5F;
                    }
                }
                dragging = false;
            }
            if (GLLib.pointerHeld(0) && GLLib.pointerHeld(1)) {
                int halfW = GLLib.canvasWidth >> 1;
                int halfH = GLLib.canvasHeight >> 1;
                if (!pinching) {
                    pinching = true;
                    pinchZoomStart = GameController.zoom;
                    pinchStartDx = Math.abs((GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1)
                            - (GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[1] : GLLib.touchX : -1));
                    pinchStartDy = Math.abs((GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1)
                            - (GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[1] : GLLib.touchY : -1));
                    // The world point at the screen centre is stored, so zooming keeps that point
                    // fixed.
                    dragStartX = x + halfW * 100 / GameController.zoom;
                    dragStartY = y + halfH * 100 / GameController.zoom;
                }
                int pinchDx = Math.abs((GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1)
                        - (GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[1] : GLLib.touchX : -1));
                int pinchDy = Math.abs((GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1)
                        - (GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[1] : GLLib.touchY : -1));
                int oldZoom = GameController.zoom;
                int newZoom;
                // Each pixel change in the finger gaps moves the zoom by a tenth of a step. From
                // 100, narrowing the horizontal gap by 100 pixels gives 90. The result is clamped
                // to 50..100.
                if (pinchZoomStart + (int) ((pinchDx - pinchStartDx) * 0.1) + (int) ((pinchDy - pinchStartDy) * 0.1) < 50) {
                    newZoom = 50;
                } else if (pinchZoomStart + (int) ((pinchDx - pinchStartDx) * 0.1) + (int) ((pinchDy - pinchStartDy) * 0.1) > 100) {
                    newZoom = 100;
                } else {
                    newZoom = pinchZoomStart + (int) ((pinchDx - pinchStartDx) * 0.1) + (int) ((pinchDy - pinchStartDy) * 0.1);
                }
                GameController.zoom = newZoom;
                // One device name never zooms out past 65.
                if (GameController.getDeviceName().equals("LG-P700") && GameController.zoom <= 65) {
                    GameController.zoom = 65;
                }
                if (oldZoom != GameController.zoom) {
                    x = dragStartX - halfW * 100 / GameController.zoom;
                    y = dragStartY - halfH * 100 / GameController.zoom;
                }
            } else if (pinching) {
                pinching = false;
                dragging = false;
            }
        }
    }

    /**
     * While dragging within 40 pixels of a canvas edge, the camera moves frameTime units per frame
     * toward that edge.
     */
    final void edgeScroll() {
        if (state == 0 && GLLib.pointerDragged(0)) {
            if (GameController.touchX < 40)
                x -= GLLib.frameTime;
            else if (GameController.touchX > GLLib.canvasWidth - 40)
                x += GLLib.frameTime;
            if (GameController.touchY < 40)
                y -= GLLib.frameTime;
            else if (GameController.touchY > GLLib.canvasHeight - 40)
                y += GLLib.frameTime;
        }
    }

    /**
     * Free mode applies the fling and clamps the camera to its bounds. Timed mode moves a fraction
     * of the remaining distance and returns to free mode when time runs out. Either way the offset
     * and zoom are pushed to AnimatedLayer.
     */
    final void updateCamera() {
        if (state == 0) {
            if (flingSpeed > 1.0F) {
                int step = (int) (flingDirX * flingSpeed);
                x -= step;
                step = (int) (flingDirY * flingSpeed);
                y -= step;
                // With damping 0.4375 and a 40 ms frame, the speed drops by 17.5% per frame. Fling
                // stops once it falls to 1 or below.
                flingSpeed -= flingSpeed * flingDamping * (GLLib.frameTime / 100F);
            }
            // With boundsRight 2000, a 640 canvas and zoom 50, the camera's x tops out at 2000 -
            // 1280 = 720.
            int maxX = boundsRight - (GLLib.canvasWidth * 100) / GameController.zoom;
            int maxY = boundsBottom - (GLLib.canvasHeight * 100) / GameController.zoom;
            if (x < 0)
                x = 0;
            else if (x > maxX)
                x = maxX;
            if (y < 0)
                y = 0;
            else if (y > maxY)
                y = maxY;
        }
        else if (state == 1) {
            // The targets are world points that the screen centre should reach, while x is the
            // top-left of the view.
            cameraMoveTime -= GLLib.frameTime;
            int[] center = new int[2];
            int[] screenCenter = { GLLib.canvasWidth >> 1, GLLib.canvasHeight >> 1 };
            GameController.screenToWorld(screenCenter, center);
            int dx = targetX - center[0];
            int dy = targetY - center[1];
            int percent = 100;
            if (cameraMoveTime > 0) {
                // Each frame covers frameTime over the time left. With 460 ms left and 40 ms
                // frames that is 8% of the gap. The final frame covers 100%.
                percent = (GLLib.frameTime * 100) / cameraMoveTime;
                if (percent > 100)
                    percent = 100;
            }
            else {
                cameraMoveTime = 0;
                state = 0;
            }
            x += (dx * percent) / 100;
            y += (dy * percent) / 100;
        }
        AnimatedLayer.setOffset(0, x, y);
        AnimatedLayer.scalePercent = GameController.zoom;
    }

    /**
     * Starts a timed move that centres the view on the destination over duration milliseconds.
     */
    final void moveCameraTo(int destX, int destY, int duration) {
        targetX = destX;
        targetY = destY;
        state = 1;
        cameraMoveTime = duration;
    }

    /**
     * Hands the actor to the controller's move mode and restarts its first animation at frame 0.
     */
    final void beginMove() {
        GameController.beginMove(this);
        state = 1;
        animation.setAnimation(0, -1);
        frame = 0;
    }

    final boolean isMoving() {
        return (targetX != x || targetY != y);
    }

    /**
     * Completes the current timer at once. A plot becomes ready. A growing animal levels up, and
     * other animals get a zero need interval. A workshop becomes ready. A building's daily timer
     * is reset to 0.
     */
    final void finishTimer() {
        if (type == 49) {
            growDuration = 0;
            setPlotState(5);
        }
        else if (type == 54) {
            if (hasFlags(32)) {
                growthDuration = 0;
                levelUp();
            }
            else
                needInterval = 0;
            GameController.timerPercent = 100;
            GameController.timerText = "0:0:0";
        }
        else if (type == 52) {
            setWorkshopState(3);
        }
        else if (type == 50) {
            timerStart = 0L;
        }
    }

    /**
     * Maps itemId ranges to a category and reads the sale value from that category's table row.
     * Ids outside the known ranges are worth 0.
     */
    final int getSellValue() {
        int id = itemId;
        int category = -1;
        if ((id >= 1000 && id < 2000) || (id >= 10000 && id < 11000))
            category = 50;
        else if (id >= 2000 && id < 3000)
            category = 54;
        else if (id >= 3000 && id < 4000)
            category = 49;
        else if (id >= 7000 && id < 8000)
            category = 20;
        else if (id >= 25000 && id < 26000)
            category = 48;
        int value = 0;
        switch (category) {
        case 20:
            value = DataTable.tables[4].rows[subtype][18];
            break;

        case 49:
            value = DataTable.tables[2].rows[subtype][16];
            break;

        case 50:
            value = DataTable.tables[3].rows[subtype][30];
            break;

        case 54: {
            DataTable table = DataTable.tables[0];
            // Animals with flag 2048 sell for column 11 rather than column 10.
            value = hasFlags(2048) ? table.rows[subtype][11] : table.rows[subtype][10];
            break;
        }

        default:
            break;
        }
        return value;
    }

    /**
     * Sells the actor for a coin drop. A growing plot (states 3 and 4) is emptied and kept.
     * Anything else is unregistered if it has flag 2, then unlinked. Its icon is marked for
     * removal.
     */
    final void sell() {
        int value;
        if (type == 49) {
            if (state != 3 && state != 4) {
                if (hasFlags(2))
                    GameController.unregister(this);
                value = getSellValue();
                remove();
            }
            else {
                value = getSellValue();
                setPlotState(1);
                itemId = GameController.emptyPlotItems[0];
                clearFlags(1024);
            }
        }
        else {
            if (hasFlags(2))
                GameController.unregister(this);
            value = getSellValue();
            remove();
        }
        removeIcon();
        // The coin drop starts from the sold actor's position and credits the value when it lands.
        createActor(47, 3, new int[] { 0, 0, 14 }).setupDrop(x, y, 37, 1000, false, false, value);
    }

    /**
     * Maps the actor type to its category number. Types without a category give -1.
     */
    final int getCategory() {
        int category = -1;
        switch (type) {
        case 20:
            category = 2;
            break;
        case 50:
            category = 1;
            break;
        case 52:
            category = 4;
            break;
        case 54:
            category = 3;
            break;
        default:
            break;
        }
        return category;
    }

    /**
     * The icon is only marked for removal. The link stays until it is replaced or cleared, so type
     * checks on the icon detect that it is gone.
     */
    final void removeIcon() {
        if (icon != null)
            icon.type = -1;
    }

    /**
     * Records the rectangles of both the overlay and the main frame.
     */
    final void markDirty() {
        recordSlot(overlaySpriteId, overlayFrame);
        recordSlot(spriteId, frame);
    }

    /**
     * Taps on plots are ignored during tutorial steps 1 to 3 and 32 to 36. A ready plot switches
     * the cursor mode before the action runs.
     */
    final boolean onPlotTap() {
        if (GameController.tutorialStep == 1 || GameController.tutorialStep == 2 || GameController.tutorialStep == 3
                || GameController.tutorialStep >= 32 && GameController.tutorialStep <= 36)
            return false;
        if (state == 5)
            GameController.setCursorMode(1);
        return handlePlotAction();
    }

    /**
     * An empty plot in plant mode (menu 0) plants if the player's level allows the seed and the
     * price is paid. A ready plot in harvest mode (menu 1) harvests if the action is allowed and
     * storage has room. It returns whether the tap was used.
     */
    final boolean handlePlotAction() {
        if (GameController.tutorialStep == 4 || GameController.tutorialStep == 7 || GameController.tutorialStep == 44)
            GameController.advanceTutorial = true;
        boolean handled;
        if (state == 1 && GameController.menuMode == 0) {
            if (GameController.seedLevel <= GameController.playerLevel()) {
                if (GameController.tutorialStep == 45)
                    GameController.seedSubtype = 1;
                applySeedSelection(GameController.seedSubtype);
                // Coins are tried first when the seed has a coin price, then cash. A failed
                // payment opens a popup that shows the shortfall.
                if ((GameController.seedCoinCost > 0 && GameController.spendCoins(GameController.seedCoinCost))
                        || (GameController.seedCashCost > 0 && GameController.spendCash(GameController.seedCashCost))) {
                    GameController.openMenu(0, this);
                    if (GameController.tutorialStep == 5 || GameController.tutorialStep == 8)
                        GameController.showHint = false;
                }
                else {
                    GameController.popupId = -1;
                    if (GameController.seedCoinCost > 0) {
                        // The shortfall replaces %d. A price of 50 with 30 coins shows 20.
                        String s = GameController.getText(379);
                        GameController.popupText = GameController.replace(s == null ? "" : s, "%d",
                                GameController.formatNumber(GameController.seedCoinCost - GameController.coins(), GameController.numberFormat, " "));
                        GameController.popupId = 19;
                        GameController.popupUsesCash = false;
                    }
                    else if (GameController.seedCashCost > 0) {
                        String s = GameController.getText(381);
                        GameController.popupText = GameController.replace(s == null ? "" : s, "%d",
                                GameController.formatNumber(GameController.seedCashCost - GameController.cash(), GameController.numberFormat, " "));
                        GameController.popupId = 20;
                        GameController.popupUsesCash = true;
                    }
                    if (GameController.popupId != -1) {
                        GameController.setGameState(35);
                        GameController.popupShown = true;
                    }
                    GameController.menuMode = -1;
                    seeded = false;
                }
            }
            handled = true;
        }
        else if (state == 5 && GameController.menuMode == 1) {
            if ((GameController.allowedActions & 2) != 2) {
                handled = false;
            }
            else if (GameController.storageWarningShown) {
                handled = false;
            }
            else if ((GameController.visitMode == 0 && GameController.itemTotal(5) + countPendingItemDrops(3) + 1 > GameController.storageCapacity())
                    || (GameController.visitMode == 0 && GameController.itemTotal(5) + GameController.pendingItemCount + 1 > GameController.storageCapacity())) {
                GameController.storageWarningShown = true;
                GameController.showMenu(false, 1, GameController.menuParam);
                GameController.showMessageById(471, 477, 7, 0);
                handled = false;
            }
            else {
                GameController.openMenu(1, this);
                if (GameController.tutorialStep == 5)
                    GameController.showHint = false;
                handled = true;
            }
        }
        else
            handled = false;
        return handled;
    }

    /**
     * Tapping an empty plot outside plant mode switches to plant mode. Tapping a growing plot
     * outside any menu and the tutorial opens its timer panel.
     */
    final boolean onPlotSelect() {
        boolean handled = false;
        if (GameController.tutorialStep == 38)
            return handled;
        if (state == 1 && GameController.menuMode != 0 && (GameController.allowedActions & 1) == 1) {
            GameController.setCursorMode(0);
            handled = true;
        }
        else if ((GameController.tutorialStep < 14 || GameController.tutorialStep > 35) && (state == 3 || state == 4)
                && GameController.menuMode == -1 && GameController.tutorialStep == -1) {
            GameController.playSound(46);
            GameController.setSelection(true, this);
        }
        return handled;
    }

    /**
     * Charges the seed price and plants. If the charge fails it shows the shortfall popup and
     * clears seeded, so the next tap picks a seed again.
     */
    final void plantSeed() {
        if ((coinCost <= 0 || !GameController.chargeCoins(coinCost)) && (cashCost <= 0 || !GameController.chargeCash(cashCost))) {
            GameController.popupId = -1;
            if (coinCost > 0) {
                String s = GameController.getText(379);
                if (s == null)
                    s = "";
                GameController.popupText = GameController.replace(s, "%d", GameController.formatNumber(coinCost - GameController.coins(), GameController.numberFormat, " "));
                GameController.popupId = 19;
                GameController.popupUsesCash = false;
            }
            else if (cashCost > 0) {
                String s1 = GameController.getText(381);
                if (s1 == null)
                    s1 = "";
                GameController.popupText = GameController.replace(s1, "%d", GameController.formatNumber(cashCost - GameController.cash(), GameController.numberFormat, " "));
                GameController.popupId = 20;
                GameController.popupUsesCash = true;
            }
            if (GameController.popupId != -1) {
                GameController.setGameState(35);
                GameController.popupShown = true;
            }
            GameController.menuMode = -1;
            seeded = false;
        }
        else {
            setPlotState(3);
            if (GameController.tutorialStep == 45)
                GameController.tutorialCounter++;
            else if (GameController.tutorialStep == 8)
                GameController.tutorialCounter++;
            else if (GameController.tutorialStep == -1)
                GameController.updateQuests(itemId, 1, 12);
        }
    }

    /**
     * Empties the plot, drops the rewards, resets its item id to the empty plot, and removes the
     * boost flag. The state is reset before the drops.
     */
    final void harvestPlot() {
        setPlotState(1);
        if (GameController.tutorialStep == 38)
            GameController.tutorialCounter++;
        else if (GameController.tutorialStep == 5)
            GameController.tutorialCounter++;
        dropHarvestRewards(false);
        itemId = GameController.emptyPlotItems[0];
        clearFlags(1024);
    }

    /**
     * A ready workshop switches the cursor mode before the action runs.
     */
    final boolean onWorkshopTap() {
        if (state == 3)
            GameController.setCursorMode(1);
        return handleWorkshopAction();
    }

    final boolean handleWorkshopAction() {
        boolean handled = true;
        if (state == 3 && GameController.menuMode == 1) {
            if (GameController.storageWarningShown)
                handled = false;
            else if ((GameController.visitMode == 0 && GameController.itemTotal(5) + countPendingItemDrops(3) + 3 > GameController.storageCapacity())
                    || (GameController.visitMode == 0 && GameController.itemTotal(5) + GameController.pendingItemCount + 3 > GameController.storageCapacity())) {
                GameController.storageWarningShown = true;
                GameController.showMenu(false, 1, GameController.menuParam);
                if (GameController.itemTotal(5) < GameController.storageCapacity()) {
                    String s = GameController.getText(476);
                    if (s == null)
                        s = "";
                    String s1 = GameController.replace(s, "%slots", "3");
                    String s2 = GameController.getText(475);
                    if (s2 == null)
                        s2 = "";
                    GameController.showMessage(s2, s1, 7, 0);
                }
                else
                    GameController.showMessageById(471, 477, 7, 0);
                handled = false;
            }
            else
                GameController.openMenu(1, this);
        }
        else
            handled = false;
        return handled;
    }

    /**
     * A crafting workshop opens its timer panel outside the tutorial step 18 and any menu. A ready
     * one switches to collect mode.
     */
    final boolean onWorkshopSelect() {
        boolean handled = true;
        if (state == 2) {
            if (GameController.tutorialStep != 18 && GameController.menuMode == -1) {
                GameController.playSound(46);
                GameController.setSelection(true, this);
                return handled;
            }
        }
        else if (state == 3 && GameController.menuMode != 1) {
            GameController.setCursorMode(1);
            return handled;
        }
        handled = false;
        return handled;
    }

    /**
     * Restarts crafting before dropping the rewards, so the next cycle begins at collection time.
     */
    final void collectWorkshop() {
        setWorkshopState(2);
        dropHarvestRewards(true);
        clearFlags(1024);
    }

    /**
     * Unregisters the obstacle, drops coins, experience and a random amount of cash from table 11,
     * and unlinks it. Rectangles are recorded first so the area is redrawn.
     */
    final void clearObstacle() {
        markDirty();
        GameController.unregister(this);
        DataTable table = DataTable.tables[11];
        int coins = table.rows[subtype][3];
        int experience = table.rows[subtype][4];
        int minCash = table.rows[subtype][5];
        int maxCash = table.rows[subtype][6];
        int[] params = new int[3];
        params[2] = 14;
        GameActor entity;
        if (coins > 0) {
            entity = createActor(47, 3, params);
            entity.setupDrop(x, y, 37, 1000, false, false, coins);
        }
        if (experience > 0) {
            entity = createActor(47, 3, params);
            entity.setupDrop(x, y, 36, 1000, false, true, experience);
        }
        if (maxCash > 0) {
            // The upper bound is exclusive, so adding 1 makes maxCash reachable. With min 0 and
            // max 2, a roll of 0 drops nothing.
            int cashAmount = GLLib.random(minCash, maxCash + 1);
            if (cashAmount > 0) {
                entity = createActor(47, 3, params);
                entity.setupDrop(x, y, 6, 1000, false, true, cashAmount);
            }
        }
        remove();
    }

    /**
     * Taps are ignored during the wave event and while the animal is eating or playing its bonus
     * animation. An open request opens the matching menu, or a notice when food or storage is
     * short. Otherwise the animal idles and may be selected.
     */
    final boolean onAnimalTap() {
        boolean handled = false;
        if (GameController.eventMode != 1 && state != 3 && state != 7) {
            GameController.playSound(soundId);
            if (GameController.hintActor == this)
                GameController.clearHint();
            if (hasFlags(4)) {
                if (GameController.itemCount(feedItem) >= feedAmount) {
                    GameController.openMenu(4, this);
                }
                else {
                    GameController.showNotice(391, 7, 0);
                }
                handled = true;
            }
            else if (hasFlags(16)) {
                if (GameController.itemTotal(5) + countPendingItemDrops(3) >= GameController.storageCapacity() && GameController.visitMode == 0) {
                    GameController.showMessageById(471, 477, 7, 0);
                }
                else {
                    GameController.openMenu(7, this);
                    handled = true;
                }
            }
            else if (hasFlags(256)) {
                GameController.openMenu(4, this);
                handled = true;
            }
            else {
                setAnimalState(0);
                if (GameController.infoActor == null)
                    GameController.setSelection(true, this);
                // A need interval of 0, set by finishTimer, raises the product request on this
                // tap.
                if (!hasFlags(32) && needInterval == 0 && needStart != 0L && GameController.visitMode == 0) {
                    requestNeed(16);
                    GameController.setSelection(false, null);
                }
            }
        }
        return handled;
    }

    /**
     * Column 24 gives the interval in minutes. A value of 30 gives 1800 seconds.
     */
    final void resetNeedTimer() {
        needInterval = DataTable.tables[0].rows[subtype][24] * 60;
        needStart = GameController.now();
    }

    /**
     * Column 13 gives minutes. Growth time is kept in seconds.
     */
    final void startGrowth() {
        growthDuration = DataTable.tables[0].rows[subtype][13] * 60;
        growthStart = GameController.now() / 1000L;
    }

    /**
     * Serves the open request. Feeding consumes food, plays the eating animation, counts toward
     * maturity and restarts the need cycle. Visitors feed for free without the count. A reminder
     * plays the bonus animation and a burst.
     */
    final void serveNeed() {
        if (hasFlags(4)) {
            if (state != 3 && GameController.visitMode == 0) {
                GameController.consumeItem(feedAmount, feedItem);
                setAnimalState(3);
                feedCount++;
                // Maturity is granted once, with a popup and an unlock, when the feed count
                // reaches the table value.
                if (feedCount >= feedsToMature && !hasFlags(2048)) {
                    setFlags(2048);
                    GameController.showPopup(469, 470, 7, 0);
                    GameController.unlockItem(0);
                }
                GameController.updateQuests(itemId, 1, 19);
                clearFlags(4);
                removeIcon();
                needStart = GameController.now();
                reminderShown = false;
                reminderEarly = false;
                reminderHalf = false;
                reminderLate = false;
                bonusReady = false;
                GameController.playSound(35);
            }
            else if (GameController.visitMode != 0) {
                setAnimalState(3);
                clearFlags(4);
                removeIcon();
                needStart = GameController.now();
                reminderShown = false;
                reminderEarly = false;
                reminderHalf = false;
                reminderLate = false;
                bonusReady = false;
                GameController.playSound(35);
            }
            else
                GameController.playSound(55);
        }
        else if (hasFlags(256)) {
            setAnimalState(7);
            GameController.updateQuests(itemId, 1, 20);
            clearFlags(256);
            removeIcon();
            effect = new AnimatedLayer(GameController.sprites[13], screenX, screenY);
            effect.setAnimation(0, 2);
            effectOffsetX = effectAnchorX;
            effectOffsetY = effectAnchorY;
            GameController.playSound(31);
        }
    }

    /**
     * Hands collection to the state machine. State 5 creates the drops on the next update.
     */
    final void collectProduct() {
        setAnimalState(5);
        clearFlags(16);
        removeIcon();
        needStart = GameController.now();
    }

    final void dismissIcon() {
        removeIcon();
    }

    /**
     * Each open request drops its icon and its link. After the first one clears icon, the later
     * checks find nothing.
     */
    final void clearNeedIcon() {
        if (hasFlags(4) && icon != null) {
            removeIcon();
            icon = null;
        }
        if (hasFlags(16) && icon != null) {
            removeIcon();
            icon = null;
        }
        if (hasFlags(256) && icon != null) {
            removeIcon();
            icon = null;
        }
    }

    // Bounces the drop in place, then flies it to its HUD counter.
    final void updateDrop() {
        // Only drops with flag 8 move. Hops of 500 ms damp in height until the third hop ends.
        // Then the drop flies to its HUD counter and is credited on arrival.
        if (hasFlags(8)) {
            if (!flying) {
                bounceTime += GLLib.frameTime;
                bounceTotal += GLLib.frameTime;
                int t = bounceTime << 1;
                int direction = bounceRight ? 1 : -1;
                int bounce = 1;
                if (bounceCount < 3) {
                    bounceX = (direction * (bounceSpeed * bounceTotal)) / 100;
                    // t is twice the hop time. At bounceTime 100, t is 200 and the height is 16 -
                    // 80 = -64. The height turns positive after 500 ms, which ends the hop.
                    bounceY = (t * 4 * t) / 10000 + (t * -40) / 100;
                    // Each earlier hop scales the height by 40%, so the second hop peaks at 40% of
                    // the first.
                    while (bounce < bounceCount) {
                        bounceY = bounceY * 40 / 100;
                        bounce++;
                    }
                    if (bounceY > 0) {
                        bounceCount++;
                        bounceY = bounceY * -40 / 100;
                        bounceTime = 0;
                    }
                }
                else {
                    // After the third hop the drop flies. A collectible reports its index, derived
                    // back from the sheet and frame, to the controller.
                    flying = true;
                    GameController.playSound(37);
                    if (dropKind == 60)
                        GameController.setCollectibleFound(true, ((spriteId & ~0x8000) - 108 << 2) + frame);
                }
                x = dropStartX + bounceX;
                y = dropStartY + bounceY;
            }
            else {
                flyTime += GLLib.frameTime * 4;
                if (dropKind == 57) {
                    // The target is recomputed every frame from the camera and HUD layout, so the
                    // drop follows the counter while the view scrolls.
                    targetX = GameController.camera.x + GameController.hudLayout[1][26][2] + (GameController.uiSprites[1].getFrameWidth(33) >> 1);
                    targetY = GameController.camera.y + GameController.hudLayout[1][26][3] + (GameController.uiSprites[1].getFrameWidth(33) >> 1);
                }
                else if (dropKind >= 59) {
                    if ((dropValue & 0xffff) == 5) {
                        targetX = GameController.camera.x + GameController.hudLayout[1][28][2];
                        targetY = GameController.camera.y + GameController.hudLayout[1][28][3];
                    }
                    else {
                        targetX = GameController.camera.x + GameController.hudLayout[1][59][2];
                        targetY = GameController.camera.y + GameController.hudLayout[1][59][3];
                    }
                }
                else if (dropKind == 37) {
                    targetX = GameController.camera.x + GameController.hudLayout[1][21][2] + (GameController.uiSprites[1].getFrameWidth(4) >> 1);
                    targetY = GameController.camera.y + GameController.hudLayout[1][21][3] + (GameController.uiSprites[1].getFrameWidth(4) >> 1);
                }
                else {
                    targetX = GameController.camera.x;
                    targetY = GameController.camera.y;
                }
                if (dropKind == 60) {
                    targetX = GameController.camera.x + GameController.hudLayout[1][frame + 80][2];
                    targetY = GameController.camera.y + GameController.hudLayout[1][frame + 80][3];
                }
                if (flyDuration > 0) {
                    // The target is converted to world units through the zoom. x moves linearly
                    // and y with the square of progress, so the path curves.
                    x = dropStartX + ((targetX * 100) / GameController.zoom - dropStartX) * flyTime / flyDuration;
                    y = dropStartY + ((targetY * 100) / GameController.zoom - dropStartY) * (flyTime * flyTime) / flyDuration / flyDuration;
                }
                // On arrival an auto-collect drop is unlinked and credited. Item 110 also reports
                // quest events, and items 111 to 116 become collectibles.
                if (flyTime > flyDuration) {
                    setFlags(8);
                    if (autoCollect) {
                        remove();
                        if (dropKind == 37)
                            GameController.addCoins(dropValue);
                        else if (dropKind == 36)
                            GameController.addExperience(dropValue);
                        else if (dropKind == 6)
                            GameController.addCash(dropValue);
                        else if (dropKind == 59) {
                            int item = dropValue & 0xffff;
                            int amount = dropValue >> 16;
                            if (item == 110) {
                                GameController.addSpecialItem(amount);
                                short questItem = GameController.questItemIds[item];
                                GameController.recordEvent(questItem, amount, 34);
                                GameController.updateQuests(questItem, amount, 34);
                                GameController.updateQuests(questItem, amount, 22);
                            }
                            else if (item == 5)
                                GameController.addBonusItem(amount);
                            else if (item >= 111 && item <= 116)
                                GameController.addCollectible(amount, item - 111);
                            else {
                                GameController.addItem(0, item, amount);
                                if (amount > 0)
                                    GameController.adjustStoredCount(-amount);
                                GameController.refreshStorage();
                            }
                            // Items 0 to 5 also advance quest kind 22 through their quest ids.
                            if (item >= 0 && item < 6)
                                GameController.updateQuests(GameController.questItemIds[item], amount, 22);
                        }
                    }
                }
            }
        }
    }

    final void drawSprite() {
        drawActor(spriteId, frame);
    }

    /**
     * Draws "+value" next to a coin, experience, cash or item drop, rounded half away from zero to
     * screen pixels. Drops with a zero value show nothing.
     */
    final void drawDropValue() {
        int value;
        if (dropKind == 37 || dropKind == 36 || dropKind == 6)
            value = dropValue;
        else if (dropKind == 59)
            value = dropValue >> 16;
        else
            value = 0;
        if (value > 0) {
            GLLib.setScaledDraw(true);
            int textX;
            if (((x + offsetX - GameController.camera.x) * GameController.zoom) / 100F > 0.0F)
                textX = (int) (((x + offsetX - GameController.camera.x) * GameController.zoom) / 100F + 0.5F);
            else if (((x + offsetX - GameController.camera.x) * GameController.zoom) / 100F < 0.0F)
                textX = (int) (((x + offsetX - GameController.camera.x) * GameController.zoom) / 100F - 0.5F);
            else
                textX = 0;
            int textY;
            if (((y + offsetY - GameController.camera.y) * GameController.zoom) / 100F > 0.0F)
                textY = (int) (((y + offsetY - GameController.camera.y) * GameController.zoom) / 100F + 0.5F);
            else if (((y + offsetY - GameController.camera.y) * GameController.zoom) / 100F < 0.0F)
                textY = (int) (((y + offsetY - GameController.camera.y) * GameController.zoom) / 100F - 0.5F);
            else
                textY = 0;
            String s = "+" + GameController.formatNumber(value, GameController.numberFormat, " ");
            textX += 10;
            textY += 10;
            GameController.drawText(s, textX, textY, 0, 0, 0, 0, 2, 1, false, false);
            GLLib.setScaledDraw(false);
        }
    }

    /**
     * Draws the main animation at the screen position without refreshing its palette.
     */
    final void drawAnimation() {
        if (animation != null) {
            if (GameConfig.scaledAnimations)
                animation.scale = GameController.zoom;
            animation.originX = screenX;
            animation.originY = screenY;
            animation.draw();
        }
    }

    /**
     * Replays the burst at a random spot inside the screen until the limit is reached, with a
     * random sound and palette each time. After the last one the actor is marked -1.
     */
    final void updateSpawnEffect() {
        if (animation != null && animation.isFinished() && (spawnCount == -1 || spawnCount < spawnLimit)) {
            GameController.playSound(GLLib.random(25, 29));
            animation.setAnimation(0, 1);
            int w = animation.map.getFrameWidth(0);
            int h = animation.map.getFrameHeight(0);
            int cameraX = GameController.camera.x;
            x = ((GLLib.random(w, GLLib.canvasWidth - w) + cameraX) * 100) / GameController.zoom;
            y = ((GameController.camera.y + GLLib.random(h, GLLib.canvasHeight - h)) * 100) / GameController.zoom;
            if (GameController.stateStack[GameController.stateIndex] == 14) {
                screenX = (x * GameController.zoom) / 100 - GameController.camera.x;
                screenY = (y * GameController.zoom) / 100 - GameController.camera.y;
            }
            int randomPalette = GLLib.random(0, animation.map.paletteCount);
            animation.paletteIndex = randomPalette;
            if (spawnCount >= 0)
                spawnCount++;
        }
        else if (animation != null && animation.isFinished() && spawnCount >= spawnLimit) {
            animation = null;
            type = -1;
            // Once no effect actor of type 21 is left, sprite 85 is queued again with different
            // settings and the queue is loaded.
            if (findActorsOfType(1, 21, new GameActor[1], 1) == 0) {
                GameController.queueSprite(0, 85, 65535, 1, 0, 0, -1);
                GameController.loadQueued(0);
            }
        }
    }

    /**
     * Unregisters the actor from the controller before unlinking it.
     */
    final void removeFromGame() {
        GameController.unregister(this);
        remove();
    }
}
