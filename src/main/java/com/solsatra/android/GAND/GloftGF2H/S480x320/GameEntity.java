/*
 * Keeps scene objects in six doubly linked lists (entityLists), each sorted by a layer-and-y key,
 * and drives them through a per-frame update and draw. createEntity fills a new entity from a
 * params array by type code and links it in by key. updateAll advances sprites and per-type state
 * machines and refreshes screen positions from Game.focusEntity. drawAll then paints each list in
 * order and resets the dirty-rectangle count. Removal is deferred: setting type to -1 makes the
 * next updateAll unlink the entity. initEntityLists must run before any list walk or
 * dirty-rectangle write.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

final class GameEntity {
    /**
     * Written only by startHarvest, together with lastEventId, when a harvest starts while no
     * screen is open (Game.screenId -1). It holds Game.nowMs() at that moment.
     */
    static long lastEventTimeMs;
    /**
     * List heads indexed 0 to 5. updateAll and drawAll walk them in index order, so a lower index
     * is updated and painted first. Most static helpers read index 1 whatever listIndex they
     * receive, and every drop of type 47 is created in index 3.
     */
    static GameEntity[] entityLists;
    static int lastEventId;
    static boolean globalFlag;
    /**
     * Four-int scratch rectangle reused by every markDirtyRect call. Its contents only mean
     * something right after getFrameRect fills it.
     */
    private static int[] tmpRect;
    // Tile-aligned screen rectangles touched by sprites, cleared after each draw pass.
    private static int[][] dirtyRects;
    /**
     * Next free slot in dirtyRects. markDirtyRect wraps it to 0 once it reaches 333, overwriting
     * the oldest rectangles, and drawAll resets it to 0 after each draw pass.
     */
    private static int dirtyRectCount;
    /**
     * Replay counter and limit for the type 21 sparkle in updateSparkle. A count of -1 means no
     * limit; otherwise the sparkle replays until spawnCount reaches spawnMax. spawnCursor sets
     * both.
     */
    private static int spawnCount = 0;
    private static int spawnMax = 10;
    /**
     * Replay counter and limit for the type 23 animation handled in updateAll. startCountdown
     * resets the count to 0 and the limit to 4. A count of -1 would never stop, because the count
     * only increases while it is 0 or more.
     */
    private static int spawnAttempts = 0;
    private static int spawnAttemptsMax = 10;
    /**
     * World point around which type 23 replays are scattered. startCountdown copies it from the
     * type 50 entity whose entityId is 18 and keeps the old value if none exists.
     */
    private static int spawnOriginX = 0;
    private static int spawnOriginY = 0;
    /**
     * Replay counter and limit for the type 24 animation. startPrompt sets the count to -1, and
     * updateAll only increments it while it is 0 or more. From then on, replays continue until the
     * music-end check drops the sprite.
     */
    private static int merchantSparkles = 0;
    private static int merchantSparklesMax = 10;
    /**
     * Set by startPrompt. On the first frame the music channel is idle while this is set,
     * updateAll clears it, drops the type 24 sprite and shows screen 42.
     */
    private static boolean merchantActive = false;
    /**
     * Pinch baseline captured when a second pointer is first held: the zoom at that moment and the
     * horizontal and vertical pointer separations.
     */
    private int startZoom;
    private int pinchStartX;
    private int pinchStartY;
    /**
     * Map extent for the type 13 entity, taken from the size of sprite layer 0 at creation.
     * stepMotion clamps x and y against mapWidth and mapHeight minus the visible world size.
     */
    private int mapLeft;
    private int mapWidth;
    private int mapTop;
    private int mapHeight;
    /**
     * Fling state written when a drag is released in handleDrag and consumed in stepMotion: a unit
     * direction, a speed in world units per frame and a decay factor.
     */
    private float flingSpeed;
    private float flingFriction;
    private float flingDirX;
    private float flingDirY;
    /**
     * Milliseconds left in a timed move started by setMoveTarget. stepMotion counts it down by
     * GLLib.frameTime and ends the move at or below zero.
     */
    private int moveTimeLeft;
    /**
     * Set to Game.nowMs() when a plot enters state 3. updateAll divides the time since then by
     * 1000 and compares it with durationSeconds.
     */
    long startTimeMs;
    private int durationSeconds;
    /**
     * Prices copied from Game.argCoinPrice and Game.argGemPrice by loadHarvestArgs and charged by
     * startHarvest, which tries coins first.
     */
    private int coinPrice;
    private int gemPrice;
    /**
     * Drag baseline: the entity position and the touch position at pointer press. During a pinch,
     * dragStartX and dragStartY instead hold the world point at the view centre.
     */
    private int dragStartX;
    private int dragStartY;
    private int dragTouchStartX;
    private int dragTouchStartY;
    /**
     * Start of the type 52 timer, set by setTimerState(2). updateAll compares the whole seconds
     * since then with timerSeconds.
     */
    long craftStartMs;
    /**
     * Bit set tested by hasFlag, which requires every bit of the mask. Bit 8 gates drawing and
     * drop flight. Bit 512 is set by updateVisibilityFlags when the entity's zone is unlocked. Bit
     * 16777216 makes creation and unlink mark the static frame dirty. Bits 4, 16 and 256 each pair
     * with a bubble shown by showBubble.
     */
    int flags;
    /**
     * Meaning depends on type. setState, setAnim, setAnimState, setHarvestState, setTimerState and
     * a few direct writes all store into it, and updateAll switches on it per type.
     */
    int state;
    /**
     * Sheet reference for the static frame. Bit 15 (0x8000) selects Game.extraSheets with the low
     * 15 bits as index; otherwise Game.sheets is indexed directly. A value of -1 means no static
     * frame, and markDirtyRect ignores negative values.
     */
    int spriteId;
    int spriteFrame;
    private int palette;
    /**
     * Second static frame, which drawAll paints in a pass before any sprite of the same list. It
     * uses the same encoding as spriteId and is skipped while negative.
     */
    int animId;
    int animFrame;
    int itemArg;
    /**
     * Holds the entity linked by attachChild. The two entities point at each other, so for a type
     * 33 bubble it is the owner and for the owner it is the bubble. removeLinked marks whatever it
     * points at for removal.
     */
    private GameEntity parentEntity;
    /**
     * Animated instance. When it is null or outside the view, drawAll falls back to the static
     * spriteId frame.
     */
    SpriteInstance sprite;
    private int effectOffsetX;
    private int effectOffsetY;
    /**
     * Second animated instance. It is drawn in the last pass of its list at the screen position
     * plus effectOffsetX and effectOffsetY, so it lies above all sprites of that list.
     */
    SpriteInstance effectSprite;
    /**
     * When set and the entity is Game.pressedEntity, drawAll draws cell sizeFactor of sheet 14 at
     * the entity's screen position.
     */
    boolean showMarker;
    /**
     * Compared by countByKind and several collectors, and mapped to a data table by range in
     * getRewardValue.
     */
    int entityKind;
    int extraValue;
    /**
     * Path built by moveAlongPath and dropped by setTargetImmediate. While pathSteps is above
     * zero, moveStep uses its first three points as curve control points.
     */
    private PathFinder walkPath;
    /**
     * pathSteps enables curved movement while above zero. pathRemaining starts at GLLib.pathTime
     * and moveStep counts it down as the curve parameter; the curve ends at or below zero.
     */
    private int pathSteps;
    private int pathRemaining;
    /**
     * Last facing chosen by setState and faceTarget. The sprite is mirrored when both values are
     * equal.
     */
    private boolean movedLeft;
    private boolean movedUp;
    /**
     * List links. prevEntity is null for a list head, and unlink then replaces
     * entityLists[listIndex].
     */
    GameEntity nextEntity;
    private GameEntity prevEntity;
    /**
     * Behaviour selector for createEntity, updateAll and drawAll. Setting it to -1 marks the
     * entity for removal on the next updateAll.
     */
    int type;
    int x;
    int y;
    /**
     * High part of the sort key. Changing it does not move the entity within its list until
     * resortEntities runs.
     */
    int layer;
    /**
     * World units per second, used by moveStep.
     */
    private int moveSpeed;
    /**
     * View-relative position from updateScreenPos: world position plus hitOffsetX or hitOffsetY,
     * minus Game.focusEntity. No zoom is applied here.
     */
    int screenX;
    int screenY;
    /**
     * Key cached when the entity was inserted. resortEntities compares it with a fresh
     * computeSortKey to find the entities that have to move.
     */
    private int sortKey;
    /**
     * Added to the world position in updateScreenPos and drawFloatingText. createEntity sets them
     * only for type 33.
     */
    private int hitOffsetX;
    private int hitOffsetY;
    /**
     * Footprint in tiles, centred on the entity's tile by isTouchInFootprint. It defaults to 1 by
     * 1.
     */
    int width;
    int height;
    /**
     * Used as the cell index into sheet 14 when the marker is drawn.
     */
    private int sizeFactor;
    /**
     * Lookup key for findByTag. It is -1 after creation.
     */
    int tag;
    /**
     * Length of the type 52 timer in seconds.
     */
    int timerSeconds;
    boolean touchActive = false;
    private boolean pinchActive = false;
    /**
     * Seconds value from which updateAll measures the 24-hour wait for type 50 ids 11 and 12.
     * finishTimer sets it to 0.
     */
    long lastRewardSec = 0L;
    boolean rewardGiven = false;
    /**
     * Millisecond countdown shared by several type 50 ids. At 0 or more it counts down and starts
     * a one-shot once it drops below zero. Below zero it means the one-shot is running, and when
     * the one-shot ends a new random delay is set.
     */
    private int replayDelay = 0;
    private boolean nightBubbleShown = false;
    int coinReward = 0;
    byte timerByte = 0;
    /**
     * Guards loadHarvestArgs so the Game.arg values are copied once. setHarvestState(1) and a
     * failed purchase clear it.
     */
    private boolean loaded = false;
    byte timerByte2 = 0;
    /**
     * Idle timer for type 54. idleDuration starts at Integer.MAX_VALUE, so nothing expires until
     * resetIdleTimer loads a real duration. An idleStartMs of 0 also suppresses expiry.
     */
    long idleStartMs = 0L;
    int idleDuration = Integer.MAX_VALUE;
    /**
     * serve counts fed requests in doneCount; reaching goalCount sets flag 2048 once.
     */
    int goalCount = 0;
    int doneCount = 0;
    int rewardAmount = 0;
    /**
     * Work timer used while flag 32 is set. The whole seconds elapsed since workStartSec are
     * compared with workDuration, and startWork loads both.
     */
    int workDuration = 0;
    long workStartSec = 0L;
    int feedAmount = 0;
    private boolean alertBubbleShown = false;
    /**
     * One-shot markers for the 3/4, 1/2 and 1/4 idle checks. serve clears them, together with
     * alertBubbleShown, when a new idle cycle starts.
     */
    private boolean checkedAtThreeQuarters = false;
    private boolean checkedAtHalf = false;
    private boolean checkedAtQuarter = false;
    /**
     * Set when the state 7 animation ends. While true, state 5 adds one to each positive drop
     * count before clearing it, and updateAll keeps a sheet 16 effect with palette 1 on the
     * entity.
     */
    boolean needsRest = false;
    int bonusAmount = 0;
    short feedItem = 0;
    /**
     * True while the entity walks away from the Game.zoneX area or from a nearby type 50 slot.
     * Each flag clears once the entity reaches its target.
     */
    private boolean avoidingZone = false;
    private boolean avoidingBuilding = false;
    /**
     * Indexes into a sheet's frameStarts, read from table 0 columns 28 and 29 in advanceStage. An
     * effectFrameIndex of 0 tells updateAll the effect offset has not been loaded yet.
     */
    short animFrameIndex = 0;
    short effectFrameIndex = 0;
    int animOffsetX = 0;
    int animOffsetY = 0;
    int effectX = 0;
    int effectY = 0;
    short extraShort = 0;
    /**
     * When isMerged is set and pendingWorkMs is positive, updateAll rebuilds workDuration every
     * frame. It adds the seconds since pendingWorkMs to the base minutes in table 0 column 13.
     */
    boolean isMerged = false;
    long pendingWorkMs = 0L;
    /**
     * Drop counts copied from table 0 columns 17 and 20 by advanceStage. Each is skipped when its
     * matching item column holds 5 or 110.
     */
    int firstDropCount = 0;
    int secondDropCount = 0;
    /**
     * Reward kind of a type 47 drop. Kind 37 grants coins, 36 experience and 6 gems; 59 grants an
     * item whose id and count are packed in payload. Kind 60 uses a sheet from 108 up and is
     * marked collected when its bounce ends.
     */
    private int dropKind = 0;
    /**
     * Flight progress: animTick grows by four times GLLib.frameTime per frame, and the flight ends
     * once it passes animDuration.
     */
    int animTick = 0;
    int animDuration = 0;
    private int startX = 0;
    private int startY = 0;
    /**
     * Drop value. For kind 59 the low 16 bits hold the item id and the bits from 16 up hold the
     * count. For example, item 7 with count 3 is (3 << 16) | 7 = 196615.
     */
    private int payload = 0;
    /**
     * False while the drop is still bouncing at its start point, true once it flies to the HUD.
     */
    boolean bounced = false;
    /**
     * Direction of the horizontal drift while bouncing: right when true, left otherwise.
     */
    private boolean bounceRight = false;
    /**
     * Bounce parameters: drift and height offsets from the start point, the time in the current
     * bounce, the time since the first bounce and the drift rate.
     */
    private int flyOffsetX = 0;
    private int flyOffsetY = 0;
    private int flyGravity = 0;
    private int flyTime = 0;
    private int flyTimeAcc = 0;
    /**
     * Number of the current bounce, starting at 1. Once it reaches 3 the drop stops bouncing.
     */
    private int bounces = 0;
    /**
     * When true, arrival unlinks the drop and grants its payload.
     */
    private boolean applyOnArrival = true;
    int auxValue = 0;
    /**
     * List this entity is linked into, or -1 when unlinked. unlink uses it to replace the list
     * head.
     */
    private int listIndex = -1;
    /**
     * Summed by sumValuesVisible.
     */
    short worth = 0;
    /**
     * For type 54 it is a row index into DataTable.tables[0]. Types 20 and 50 read it from params,
     * and type 50 compares it against fixed ids in updateAll and updateBadges.
     */
    int entityId = -1;
    /**
     * Destination for movement. createEntity sets it to the start position, so isMoving is false
     * until a setTarget method runs.
     */
    int targetX = 0;
    int targetY = 0;
    /**
     * Remaining time from Game.toTimeDisplay. It is refreshed only while this entity is
     * Game.selectedEntity.
     */
    int countdownValue = 0;
    /**
     * Passed to Game.playSound and Game.playAnimalSound. createEntity leaves it at 0.
     */
    byte soundId = 0;

    /**
     * Counts entities of the given type in list 1, with no flag test.
     */
    private static int countByType(int listIndex, int type) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null) {
            if (entity.type == type) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Counts entities of the type in list 1 that have flag 512. A type of -1 matches all of them.
     */
    static int countVisibleByType(int listIndex, int type) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null) {
            if ((type == -1 || entity.type == type) && entity.hasFlag(512)) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Counts entities in list 1 that have flag 512 and whose entityKind equals kind.
     */
    static int countByKind(int listIndex, int kind) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null) {
            if (entity.entityKind == kind && entity.hasFlag(512)) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Counts type 52 entities in list 1 that have flag 512.
     */
    static int countVisibleWorkshops(int listIndex, int kind) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null) {
            if (entity.type == 52 && entity.hasFlag(512)) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Counts type 54 entities in list 1 that carry flags 512 and 2048 and have an odd entityId.
     * Java's % keeps the sign, so a negative id gives -1 and is never counted.
     */
    static int countVisibleOddIds(int listIndex, int kind) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null) {
            if (entity.type == 54 && entity.hasFlag(512) && entity.entityId % 2 == 1 && entity.hasFlag(2048)) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Finds the entity under the current touch in two passes over the list at listIndex: forward
     * by sprite rectangle, then backward from the tail by tile footprint. A type of -1 matches any
     * type. It returns null when the lists are unallocated, the list is empty or nothing is hit.
     */
    static GameEntity findFirstVisibleOfType(int listIndex, int type) {
        if (entityLists != null) {
            GameEntity last = entityLists[listIndex];
            GameEntity entity;
            for (entity = last; entity != null; entity = entity.nextEntity) {
                if ((type == -1 || entity.type == type) && entity.hasFlag(512) && entity.isTouchOnSprite()) {
                    return entity;
                }
                // last trails entity, so when the loop runs off the end it holds the tail, where
                // the backward pass starts.
                last = entity;
            }
            // Second pass walks back from the tail, testing the footprint instead of the sprite.
            for (entity = last; entity != null; entity = entity.prevEntity) {
                if ((type == -1 || entity.type == type) && entity.hasFlag(512) && entity.isTouchInFootprint()) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entity in list 1, in sort order, whose tag matches. With duplicate tags,
     * the later ones are never found.
     */
    static GameEntity findByTag(int listIndex, int tag) {
        GameEntity entity = entityLists[1];
        while (entity != null) {
            if (entity.tag == tag) {
                return entity;
            }
            entity = entity.nextEntity;
        }
        return null;
    }

    /**
     * Adds up worth for type 54 entities in list 1 that have flag 512. An empty list gives 0.
     */
    static int sumValuesVisible(int listIndex, int type) {
        GameEntity entity = entityLists[1];
        int sum = 0;
        while (entity != null) {
            if (entity.type == 54 && entity.hasFlag(512)) {
                sum += entity.worth;
            }
            entity = entity.nextEntity;
        }
        return sum;
    }

    /**
     * Draws one static frame from a sheet reference encoded like spriteId, only when the sheet is
     * loaded and the frame rectangle overlaps the view. Sheets 79 and 78 are never drawn here;
     * drawAll paints them as layer tiles.
     */
    private void drawSpriteAt(int spriteRef, int frame) {
        int spriteIndex = spriteRef & 0x7fff;
        SpriteSheet sheet = (spriteRef & 0x8000) != 0 ? Game.extraSheets[spriteIndex] : Game.sheets[spriteIndex];
        if (isSpriteOnScreen(spriteRef, frame) && sheet != null && frame >= 0) {
            // With flag 65536 the palette is taken from the second half of the sheet's states. For
            // stateCount 8 and palette 1 the state is 1 + 4 = 5.
            sheet.setState(hasFlag(65536) ? palette + (sheet.stateCount >> 1) : palette);
            // At 100 percent a plain cell draw is used. Otherwise scaled-draw mode is switched on
            // only around the scaled call.
            if (Game.zoomPercent == 100) {
                if (sheet != Game.sheets[79] && sheet != Game.sheets[78]) {
                    sheet.drawCellAt(GLLib.graphics, frame, screenX, screenY, 0);
                }
            } else {
                GLLib.setScaledDraw(true);
                if (sheet != Game.sheets[79] && sheet != Game.sheets[78]) {
                    sheet.drawCellScaled(GLLib.graphics, frame, screenX, screenY, 0, Game.zoomPercent);
                }
                GLLib.setScaledDraw(false);
            }
        }
    }

    /**
     * Resolves the sheet from the encoded reference and asks isSpriteInView.
     */
    private boolean isSpriteOnScreen(int spriteRef, int frame) {
        int index = spriteRef & 0x7fff;
        return isSpriteInView((spriteRef & 0x8000) != 0 ? Game.extraSheets[index] : Game.sheets[index], frame);
    }

    /**
     * Records the tile-aligned bounds of a static frame in dirtyRects. Negative references or
     * frames are ignored. The grid size is the width and height of module 0 of sheet 0.
     */
    private void markDirtyRect(int spriteRef, int frame) {
        if (spriteRef >= 0 && frame >= 0) {
            SpriteSheet tileSheet = Game.sheets[0];
            int pieceWidth;
            // Module sizes come from 16-bit or 8-bit tables depending on
            // GameConfig.wideModuleSizes. The masks read them as unsigned.
            if (GameConfig.wideModuleSizes) {
                pieceWidth = tileSheet.pieceWidths[0] & 0xffff;
            } else {
                pieceWidth = tileSheet.pieceWidthsSmall[0] & 0xff;
            }
            tileSheet = Game.sheets[0];
            int pieceHeight;
            if (GameConfig.wideModuleSizes) {
                pieceHeight = tileSheet.pieceHeights[0] & 0xffff;
            } else {
                pieceHeight = tileSheet.pieceHeightsSmall[0] & 0xff;
            }
            int spriteIndex = spriteRef & 0x7fff;
            SpriteSheet sheet;
            if ((spriteRef & 0x8000) != 0) {
                sheet = Game.extraSheets[spriteIndex];
            } else {
                sheet = Game.sheets[spriteIndex];
            }
            // A frame with no rectangles adds nothing.
            if (sheet.getFrameRectCount(frame) > 0) {
                sheet.getFrameRect(tmpRect, frame, x, y, 0);
                // Left and top round down to the grid and right and bottom round up, so the
                // rectangle covers every touched tile. With a grid of 24, the span 50..70 becomes
                // 48..72. Integer division truncates toward zero, so a negative left or top rounds
                // toward zero.
                tmpRect[0] = tmpRect[0] / pieceWidth * pieceWidth;
                tmpRect[1] = tmpRect[1] / pieceHeight * pieceHeight;
                tmpRect[2] = (tmpRect[2] + pieceWidth - 1) / pieceWidth * pieceWidth;
                tmpRect[3] = (tmpRect[3] + pieceHeight - 1) / pieceHeight * pieceHeight;
                int left = tmpRect[0];
                int top = tmpRect[1];
                int right = tmpRect[2];
                int bottom = tmpRect[3];
                // dirtyRects works as a ring: after 333 entries, writing restarts at slot 0.
                if (dirtyRectCount >= 333) {
                    dirtyRectCount = 0;
                }
                dirtyRects[dirtyRectCount][0] = left;
                dirtyRects[dirtyRectCount][1] = top;
                dirtyRects[dirtyRectCount][2] = right;
                dirtyRects[dirtyRectCount][3] = bottom;
                dirtyRectCount++;
            }
        }
    }

    /**
     * Plans a walk over the 96 by 96 Game.pathMap from the entity's tile to the destination tile,
     * with both clamped to 0..95, then applies type rules. Type 42 jumps to the third path point
     * or, for short paths, moves straight. Type 54 starts a curved walk only when the path has
     * more than two points.
     */
    private void moveAlongPath(int destX, int destY) {
        // clampedY starts at 95, so a source row above 95 clamps to 95; this is the same clamp
        // written inline for the other coordinates.
        int clampedY = 95;
        int[] worldPt = {destX, destY};
        walkPath = new PathFinder();
        walkPath.setup(96, 96, Game.pathMap, 14, 10, 10, 8);
        int[] tile = new int[2];
        Game.worldToTile(worldPt, tile);
        tile[0] = tile[0] < 0 ? 0 : tile[0] > 95 ? 95 : tile[0];
        tile[1] = tile[1] < 0 ? 0 : tile[1] > 95 ? 95 : tile[1];
        int[] src = new int[2];
        Game.worldToTile(new int[]{x, y}, src);
        src[0] = src[0] < 0 ? 0 : src[0] > 95 ? 95 : src[0];
        if (src[1] < 0) {
            clampedY = 0;
        } else if (src[1] <= 95) {
            clampedY = src[1];
        }
        src[1] = clampedY;
        walkPath.findPath(src[0], src[1], 0, tile[0], tile[1]);
        int len = walkPath.getPathLength();
        // The curve parameter restarts at GLLib.pathTime and pathSteps at 0 before the type rules
        // decide whether a curve is used.
        pathRemaining = GLLib.pathTime;
        pathSteps = 0;
        // Type 42 with more than two steps jumps to path point 2 and curves from there. Otherwise,
        // a target over 180 units away on either axis is approached by 80 percent at once (x 0
        // toward 300 gives x 240). pathRemaining 0 then makes the next moveStep drop the curve and
        // head straight for the target.
        if (type == 42) {
            if (len > 0) {
                len--;
                pathSteps = len;
            }
            if (pathSteps > 2) {
                pathSteps = 2;
                int[] nextTile = {walkPath.getPathX(pathSteps), walkPath.getPathY(pathSteps)};
                int[] nextWorld = new int[2];
                Game.tileToWorld(nextTile, nextWorld);
                x = nextWorld[0];
                y = nextWorld[1];
            } else {
                if (Math.abs(targetX - x) > 180 || Math.abs(targetY - y) > 180) {
                    x += (targetX - x) * 80 / 100;
                    y += (targetY - y) * 80 / 100;
                }
                pathRemaining = 0;
            }
        } else if (type == 54) {
            if (len > 2) {
                len--;
                pathSteps = len;
            }
            if (pathSteps == 0) {
                setAnim(0);
            } else {
                targetX = destX;
                targetY = destY;
                setAnim(1);
            }
        }
    }

    /**
     * Collects entities in list 1 whose tile lies in the half-open box minX..maxX by minY..maxY,
     * skipping entities marked -1. A kind of -1 matches any type. Collection stops at 100 entries,
     * so outList needs room for that many.
     */
    static int collectInRect(int listIndex, int kind, int minX, int maxX, int minY, int maxY, GameEntity[] outList,
            int maxCount) {
        GameEntity entity = entityLists[1];
        int[] src = new int[2];
        int[] dst = new int[2];
        int count = 0;
        while (entity != null && count < 100) {
            src[0] = entity.x;
            src[1] = entity.y;
            Game.worldToTile(src, dst);
            if ((kind == -1 || kind == entity.type) && entity.type != -1 && dst[0] >= minX && dst[0] < maxX
                    && dst[1] >= minY && dst[1] < maxY) {
                outList[count] = entity;
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Collects type 54 entities in list 1 that have flag 512 and an odd entityId within
     * minId..maxId inclusive, up to maxCount.
     */
    static int collectOddIdsInRange(int listIndex, int unused1, int minId, int maxId, GameEntity[] outList,
            int maxCount) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count < maxCount) {
            if (entity.type == 54 && entity.hasFlag(512) && entity.entityId >= minId && entity.entityId <= maxId
                    && entity.entityId % 2 == 1) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * General collector: reads the list at listIndex and matches type and entityId, with -1 acting
     * as a wildcard for each. Entries past the returned count are left as they were.
     */
    static int collectByKindAndId(int listIndex, int kind, int id, GameEntity[] outList, int maxCount) {
        GameEntity entity = entityLists[listIndex];
        int count = 0;
        while (entity != null && count < maxCount) {
            if ((kind == -1 || entity.type == kind) && (id == -1 || entity.entityId == id)) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Calls collectByKindAndId with any entityId.
     */
    static int collectByKind(int listIndex, int kind, GameEntity[] outList, int maxCount) {
        return collectByKindAndId(listIndex, kind, -1, outList, maxCount);
    }

    /**
     * Collects up to 50 type 54 entities in list 1 that have flag 512 and for which
     * Game.isRouteClear(entity, self) is true.
     */
    static int collectCollidingWith(int listIndex, int unused1, GameEntity[] outList, int maxCount, GameEntity self) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count < 50) {
            if (entity.type == 54 && entity.hasFlag(512) && Game.isRouteClear(entity, self)) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Collects every entity in list 1 that has flag 512 and lies under the current touch, by
     * sprite rectangle or footprint. Only the size of outList limits the count, so it must hold
     * every hit.
     */
    static int collectActive(GameEntity[] outList, int maxCount) {
        int count = 0;
        if (entityLists != null) {
            for (GameEntity entity = entityLists[1]; entity != null; entity = entity.nextEntity) {
                if (entity.hasFlag(512) && (entity.isTouchOnSprite() || entity.isTouchInFootprint())) {
                    outList[count] = entity;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds an entity of the given type code from params and links it into list listIndex. The
     * required params length differs per type, up to 12 for type 54, and a shorter array throws.
     * An unknown code still creates and links the entity, but with type -1, so the next updateAll
     * unlinks it.
     */
    static GameEntity createEntity(int kind, int listIndex, int[] params) {
        GameEntity entity = new GameEntity();
        entity.nextEntity = null;
        entity.prevEntity = null;
        entity.sprite = null;
        entity.effectSprite = null;
        entity.listIndex = -1;
        entity.type = 0;
        entity.x = 0;
        entity.y = 0;
        entity.layer = 0;
        entity.screenX = 0;
        entity.screenY = 0;
        entity.sortKey = 0;
        entity.effectOffsetX = 0;
        entity.effectOffsetY = 0;
        entity.tag = -1;
        entity.flags = 0;
        entity.spriteId = -1;
        entity.spriteFrame = -1;
        entity.palette = 0;
        entity.animId = -1;
        entity.showMarker = false;
        entity.width = 1;
        entity.height = 1;
        entity.soundId = 0;
        entity.hitOffsetX = 0;
        entity.hitOffsetY = 0;
        entity.type = kind;
        // Flag 8 makes the entity drawable. Setting it calls markDirty, which does nothing here
        // because spriteId and animId are still -1.
        entity.setFlag(8);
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
                entity.spriteFrame = params[4];
                break;
            case 13:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                // The type 13 entity spans the map. Its size comes from sprite layer 0, and its
                // position becomes the layer origin. Clearing flag 8 keeps it out of drawAll's
                // sprite passes.
                entity.state = 0;
                entity.mapLeft = 0;
                entity.mapTop = 0;
                entity.mapWidth = SpriteInstance.getLayerWidth(0);
                entity.mapHeight = SpriteInstance.getLayerHeight(0);
                SpriteInstance.setLayerOrigin(0, entity.x, entity.y);
                entity.clearFlag(8);
                break;
            case 20: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.entityId = params[3];
                entity.spriteId = params[4];
                entity.palette = params[5];
                entity.spriteFrame = params[6];
                entity.width = params[7];
                entity.height = params[8];
                entity.sizeFactor = Game.computeSizeFactor(entity.width, entity.height);
                // A sheet with animations gets a looping instance and flag 33554432. Otherwise
                // flag 16777216 marks a static frame, which is added to dirtyRects at creation and
                // at unlink.
                if (Game.sheets[entity.spriteId].getAnimCount() > 0) {
                    SpriteSheet sheet = Game.sheets[entity.spriteId];
                    entity.sprite = new SpriteInstance(sheet, entity.x, entity.y);
                    entity.sprite.play(0, -1);
                    entity.setFlag(33554432);
                } else {
                    entity.setFlag(16777216);
                }
                // 515 is 512 | 2 | 1. params[9] and params[10] equal to 1 add flags 64 and 128, so
                // this type needs 11 params.
                entity.setFlag(515);
                int flagA = params[9];
                int flagB = params[10];
                if (flagA == 1) {
                    entity.setFlag(64);
                }
                if (flagB == 1) {
                    entity.setFlag(128);
                }
                break;
            }
            case 21:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                // Types 21, 23 and 24 only store a position and flag 65536, so their sprite draws
                // from the second half of the sheet's palettes. spawnCursor, startCountdown and
                // startPrompt attach their sprites afterwards.
                entity.setFlag(65536);
                break;
            case 22:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.sprite = new SpriteInstance(Game.sheets[144], entity.x, entity.y);
                entity.sprite.play(0, -1);
                // 514 is 512 | 2. Sheet 144 loops from creation.
                entity.setFlag(514);
                entity.spriteId = 144;
                entity.spriteFrame = 0;
                break;
            case 23:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.setFlag(65536);
                break;
            case 24:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.setFlag(65536);
                break;
            case 32:
                entity.x = params[0];
                entity.y = params[1];
                entity.targetX = entity.x;
                entity.targetY = entity.y;
                entity.layer = params[2];
                entity.spriteId = params[3];
                entity.spriteFrame = params[4];
                entity.palette = params[5];
                // Logs every parameter. A params[6] of -1 means no animated sprite. animId and
                // params[7] still give a static frame, drawn in drawAll's first pass.
                for (int i = 0; i < params.length; i++) {
                    Game.log("==p_param[" + i + "] : " + params[i]);
                }
                if (params[6] != -1) {
                    entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId], entity.x, entity.y);
                    Game.log("======m_spriteID: " + entity.spriteId);
                    entity.sprite.play(params[6], -1);
                }
                entity.animId = entity.spriteId;
                entity.animFrame = params[7];
                entity.moveSpeed = params[8];
                break;
            case 33:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.spriteId = params[3];
                entity.spriteFrame = params[4];
                // Offsets added to the screen position. showBubble passes layer 150, sheet 10, one
                // of frames 12, 13 or 14, offsets -37 and -94, and animation 0 played once. With
                // seven params or fewer, the frame stays static.
                entity.hitOffsetX = params[5];
                entity.hitOffsetY = params[6];
                if (params.length > 7) {
                    entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId], entity.x, entity.y);
                    entity.sprite.play(params[7], params[8]);
                } else {
                    entity.setFlag(16777216);
                }
                entity.palette = 0;
                break;
            case 34:
                break;
            case 42: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.spriteId = params[3];
                SpriteSheet sheet = Game.sheets[entity.spriteId];
                entity.sprite = new SpriteInstance(sheet, entity.x, entity.y);
                entity.targetX = entity.x;
                entity.targetY = entity.y;
                // Fixed speed of 150 units per second. setState(0) plays the looping animation 2.
                entity.moveSpeed = 150;
                entity.setFlag(33554432);
                entity.setState(0);
                break;
            }
            case 47:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                // Drop entities are 2 by 2, have flag 512 and are granted on arrival. setupItem
                // supplies the rest after creation, and every creation passes {0, 0, 14}.
                entity.width = 2;
                entity.height = 2;
                entity.setFlag(512);
                entity.applyOnArrival = true;
                break;
            case 48:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.spriteId = params[3];
                entity.spriteFrame = params[4];
                entity.palette = params[5];
                // 16777730 is 16777216 | 512 | 2: a static frame with flag 512.
                entity.setFlag(16777730);
                entity.width = 4;
                entity.height = 4;
                entity.sizeFactor = 16;
                break;
            case 49:
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.width = 4;
                entity.height = 4;
                entity.sizeFactor = 16;
                entity.setFlag(64);
                // 16777731 adds bit 1 to those bits. setHarvestState(1) starts the plot empty,
                // with no frame.
                entity.setFlag(16777731);
                entity.setHarvestState(1);
                break;
            case 50: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.entityId = params[3];
                entity.spriteId = params[4];
                entity.spriteFrame = params[5];
                entity.width = params[6];
                entity.height = params[7];
                entity.sizeFactor = Game.computeSizeFactor(entity.width, entity.height);
                // Same static flags as type 48. params[8] to params[10] equal to 1 add flags 64,
                // 128 and 1.
                entity.setFlag(16777730);
                int flagA = params[8];
                int flagB = params[9];
                int flagC = params[10];
                if (flagA == 1) {
                    entity.setFlag(64);
                }
                if (flagB == 1) {
                    entity.setFlag(128);
                }
                if (flagC == 1) {
                    entity.setFlag(1);
                }
                // Entity id 18 also draws frame 0 of sheet 135 below it. It publishes its position
                // as Game.zoneX and Game.zoneY, which type 54 entities use to step out of that
                // area.
                if (entity.entityId == 18) {
                    entity.animId = 135;
                    entity.animFrame = 0;
                    Game.zoneX = entity.x;
                    Game.zoneY = entity.y;
                }
                break;
            }
            case 51: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.spriteId = params[4];
                SpriteSheet sheet = Game.sheets[entity.spriteId];
                entity.spriteFrame = 0;
                entity.sprite = new SpriteInstance(sheet, entity.x, entity.y);
                entity.targetX = entity.x;
                entity.targetY = entity.y;
                entity.moveSpeed = params[6];
                entity.setAnimState(0);
                entity.setFlag(33554432);
                break;
            }
            case 52: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.width = 4;
                entity.height = 4;
                entity.sizeFactor = 16;
                entity.spriteId = params[3];
                // 16777763 is 16777216 | 512 | 32 | 2 | 1. setTimerState(2) starts the timer at
                // creation, while timerSeconds is still 0.
                entity.setFlag(16777763);
                int flagA = params[4];
                int flagB = params[5];
                if (flagA == 1) {
                    entity.setFlag(64);
                }
                if (flagB == 1) {
                    entity.setFlag(128);
                }
                entity.setTimerState(2);
                break;
            }
            case 54: {
                entity.x = params[0];
                entity.y = params[1];
                entity.layer = params[2];
                entity.width = params[3];
                entity.height = params[4];
                entity.sizeFactor = 16;
                // params[5] is both the sheet and spriteId, and params[9] is the static frame. A
                // params[7] of 1 sets flag 32, which makes the work timer run in updateAll.
                SpriteSheet sheet = Game.sheets[params[5]];
                entity.palette = params[6];
                if (params[7] == 1) {
                    entity.setFlag(32);
                }
                entity.itemArg = params[8];
                entity.spriteId = params[5];
                entity.spriteFrame = params[9];
                entity.sprite = new SpriteInstance(sheet, entity.x, entity.y);
                entity.setAnim(0);
                // 33554945 is 33554432 | 512 | 1. The speed is 50 units per second.
                entity.setFlag(33554945);
                int flagA = params[10];
                int flagB = params[11];
                if (flagA == 1) {
                    entity.setFlag(64);
                }
                if (flagB == 1) {
                    entity.setFlag(128);
                }
                entity.moveSpeed = 50;
                break;
            }
            default:
                // Unknown codes become removals.
                entity.type = -1;
                break;
        }
        // The target equals the position after creation, so isMoving reports false and type 32
        // does not move.
        entity.targetX = entity.x;
        entity.targetY = entity.y;
        // Static frames are added to dirtyRects as soon as the entity exists.
        if (entity.hasFlag(16777216)) {
            entity.markDirty();
        }
        insertSorted(entity, listIndex);
        return entity;
    }

    /**
     * Links two entities both ways: this entity's parentEntity becomes child, and child's becomes
     * this. Any previous link is overwritten without being removed.
     */
    private void attachChild(GameEntity child) {
        parentEntity = child;
        child.parentEntity = this;
    }

    /**
     * Inserts before the first node whose fresh key is not smaller, so a new entity goes in front
     * of existing equal keys. With keys 5, 10, 10, a new 10 lands between 5 and the first 10. The
     * keys of the nodes passed are recomputed, not read from their cache.
     */
    private static void insertSorted(GameEntity entity, int listIndex) {
        entity.listIndex = listIndex;
        entity.sortKey = entity.computeSortKey();
        GameEntity prev = null;
        GameEntity current = entityLists[listIndex];
        while (current != null && entity.sortKey > current.computeSortKey()) {
            prev = current;
            current = current.nextEntity;
        }
        entity.prevEntity = prev;
        entity.nextEntity = current;
        if (prev == null) {
            entityLists[listIndex] = entity;
        } else {
            prev.nextEntity = entity;
        }
        if (current != null) {
            current.prevEntity = entity;
        }
    }

    /**
     * Tests the frame rectangle, placed at the screen position, against a view whose size is
     * divided by the zoom and rounded half away from zero. At zoom 75 a 480 wide view becomes 640.
     * The overlap must be strict, so a frame that only touches an edge is not visible.
     */
    private boolean isSpriteInView(SpriteSheet sheet, int frame) {
        boolean visible = false;
        if (sheet != null && frame >= 0) {
            int left = screenX + sheet.getFrameX(frame);
            int top = screenY + sheet.getFrameY(frame);
            int right = left + sheet.getFrameWidth(frame);
            int bottom = top + sheet.getFrameHeight(frame);
            float viewWidth = GLLib.viewWidth * 100.0F / Game.zoomPercent;
            int viewRight = (viewWidth > 0.0F ? (int) (viewWidth + 0.5F)
                    : viewWidth < 0.0F ? (int) (viewWidth - 0.5F) : 0) + 0;
            float viewHeight = GLLib.viewHeight * 100.0F / Game.zoomPercent;
            int viewBottom;
            if (viewHeight > 0.0F) {
                viewBottom = (int) (viewHeight + 0.5F);
            } else if (viewHeight < 0.0F) {
                viewBottom = (int) (viewHeight - 0.5F);
            } else {
                viewBottom = 0;
            }
            viewBottom += 0;
            if (right > 0 && left < viewRight && bottom > 0 && top < viewBottom) {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * Collects type 54 entities in list 1 that have flag 512 and an odd entityKind in the
     * inclusive range. The loop stops once one entry is stored, so the result is 0 or 1.
     */
    static int collectInIdRange(int listIndex, int unused1, int minEntityKind, int maxEntityKind,
            GameEntity[] outList, int maxCount) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count <= 0) {
            if (entity.type == 54 && entity.hasFlag(512) && entity.entityKind >= minEntityKind
                    && entity.entityKind <= maxEntityKind && entity.entityKind % 2 == 1) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Collects type 48 entities in list 1 that have flag 512 and match id (-1 for any). The loop
     * stops after the first match, so at most one entity is returned.
     */
    static int collectByIdLimited(int listIndex, int unused1, int id, GameEntity[] outList, int maxCount) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count <= 0) {
            if (entity.type == 48 && entity.hasFlag(512) && (id == -1 || entity.entityId == id)) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Starts the sparkle on the type 21 entity and returns it. A repeatCount of -1 makes
     * updateSparkle replay without end; any other value resets the count and sets the limit. An
     * existing type 21 entity gets a new one-shot sprite; otherwise one is created at the view
     * centre. With focus x 0, view width 480 and zoom 50, that gives x = 240 * 100 / 50 = 480.
     */
    static GameEntity spawnCursor(int repeatCount) {
        Game.playSound(GLLib.random(25, 29));
        if (repeatCount == -1) {
            spawnCount = -1;
        } else {
            spawnCount = 0;
            spawnMax = repeatCount;
        }
        // Sheet 85 is loaded on demand with createSprite, loadSpriteFile, setSpriteReady and
        // finishSprite, the same sequence startPrompt and setupItem use.
        if (Game.sheets[85] == null) {
            Game.createSprite(0, 85, 15, 0, 24, 0, -1);
            Game.loadSpriteFile("/9");
            Game.setSpriteReady(0);
            Game.finishSprite();
        }
        GameEntity cursor;
        if (countByType(1, 21) > 0) {
            GameEntity[] list = new GameEntity[1];
            collectByKind(1, 21, list, 1);
            SpriteSheet sheet = Game.sheets[85];
            list[0].sprite = new SpriteInstance(sheet, list[0].x, list[0].y);
            list[0].sprite.play(0, 1);
            cursor = list[0];
        } else {
            cursor = createEntity(21, 1, new int[]{
                    (Game.focusEntity.x + (GLLib.viewWidth >> 1)) * 100 / Game.zoomPercent,
                    (Game.focusEntity.y + (GLLib.viewHeight >> 1)) * 100 / Game.zoomPercent,
                    255});
            SpriteSheet sheet = Game.sheets[85];
            cursor.sprite = new SpriteInstance(sheet, cursor.x, cursor.y);
            cursor.sprite.play(0, 1);
        }
        return cursor;
    }

    /**
     * Used by type 51. State 0 plays animation 1 unmirrored. State 1 plays animation 0, mirrored
     * unless the target lies to the right. Other states play animation 0 unmirrored. The animation
     * only changes when the sheet has more animations than the chosen index.
     */
    private void setAnimState(int newState) {
        int mirror = 1;
        int anim;
        switch (newState) {
            case 0:
                anim = 1;
                mirror = 0;
                break;
            case 1:
                if (targetX > x) {
                    mirror = 0;
                    anim = 0;
                    break;
                }
                anim = 0;
                break;
            default:
                mirror = 0;
                anim = 0;
                break;
        }
        state = newState;
        SpriteInstance s = sprite;
        if (s.sheet == null) {
            GLLib.fail();
        }
        if (s.sheet.getAnimCount() > anim) {
            sprite.play(anim, -1);
            if (mirror != 0) {
                sprite.setFlip(2);
            } else {
                sprite.setFlip(0);
            }
        }
    }

    /**
     * Re-sorts list 1 after positions or layers change. Entities whose key differs from the cached
     * one are unlinked and chained through nextEntity into a side list, then each is reinserted
     * with insertSorted. The side list is reversed and insertion goes in front of equal keys, so
     * moved entities keep their order among themselves. They land ahead of unmoved entities with
     * the same key.
     */
    static void resortEntities(int listIndex) {
        GameEntity entity = entityLists[1];
        GameEntity moved = null;
        GameEntity next;
        // Entities whose sort key changed are unlinked into a side chain, then reinserted.
        for (; entity != null; entity = next) {
            // next is read before unlink clears the links, so the walk survives removing the
            // current node.
            next = entity.nextEntity;
            int newKey = entity.computeSortKey();
            if (newKey != entity.sortKey) {
                entity.sortKey = newKey;
                entity.unlink();
                entity.nextEntity = moved;
                moved = entity;
            }
        }
        for (; moved != null; moved = next) {
            // Read before insertSorted overwrites nextEntity.
            next = moved.nextEntity;
            insertSorted(moved, 1);
        }
    }

    /**
     * Zeroes every cached key in list 1, so the next resortEntities reinserts every entity whose
     * key is not 0.
     */
    static void resetSortKeys(int listIndex) {
        GameEntity entity = entityLists[1];
        while (entity != null) {
            GameEntity next = entity.nextEntity;
            entity.sortKey = 0;
            entity = next;
        }
    }

    /**
     * Same as findFirstVisibleOfType on list 1 with any type.
     */
    static GameEntity findFirstAny(int listIndex) {
        return findFirstVisibleOfType(1, -1);
    }

    /**
     * Sets flag 512 on each list 1 entity whose tile lies in an unlocked zone and clears it
     * otherwise. Most queries and the type 54 update treat this flag as visibility.
     */
    static void updateVisibilityFlags(int listIndex) {
        for (GameEntity entity = entityLists[1]; entity != null; entity = entity.nextEntity) {
            int[] worldPt = new int[2];
            int[] tilePt = new int[2];
            worldPt[0] = entity.x;
            worldPt[1] = entity.y;
            Game.worldToTile(worldPt, tilePt);
            if (Game.isZoneUnlocked(Game.getZoneAt(tilePt[0], tilePt[1]))) {
                entity.setFlag(512);
            } else {
                entity.clearFlag(512);
            }
        }
    }

    /**
     * Sums the counts of kind 59 drops in list 3, leaving out item ids 110, 5 and 111 to 116. A
     * payload of (2 << 16) | 7 adds 2. The count is read with an arithmetic shift, so it must stay
     * below 32768 to come out positive.
     */
    static int sumItemAmounts(int listIndex) {
        GameEntity entity = entityLists[3];
        int sum = 0;
        while (entity != null) {
            if (entity.type == 47 && entity.dropKind == 59) {
                int itemId = entity.payload & 0xffff;
                if (itemId != 110 && itemId != 5 && (itemId < 111 || itemId > 116)) {
                    sum += entity.payload >> 16;
                }
            }
            entity = entity.nextEntity;
        }
        return sum;
    }

    /**
     * True when list 3 holds any type 47 entity. Drops already marked -1 do not count.
     */
    static boolean hasDrops(int listIndex) {
        GameEntity entity = entityLists[3];
        while (entity != null) {
            if (entity.type == 47) {
                return true;
            }
            entity = entity.nextEntity;
        }
        return false;
    }

    /**
     * Counts coin drops (kind 37) still linked in list 3.
     */
    static int countCoinDrops(int listIndex) {
        GameEntity entity = entityLists[3];
        int count = 0;
        while (entity != null) {
            if (entity.type == 47 && entity.dropKind == 37) {
                count++;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * The centre of the view is found with the old zoom before zoom is set to 100, and the focus
     * is moved so that the same centre stays in the middle of the view.
     */
    static void resetMapScale(int listIndex) {
        if (Game.zoomPercent != 100) {
            int halfW = GLLib.viewWidth >> 1;
            int halfH = GLLib.viewHeight >> 1;
            // Example with a half width of 240, zoom 50 and focus x 100: worldX = (100 - 120 +
            // 240) * 100 / 50 = 440. At zoom 100 the focus becomes 440 + 240 - 240 = 440.
            int worldX = (Game.focusEntity.x - Game.zoomPercent * halfW / 100 + halfW) * 100 / Game.zoomPercent;
            int worldY = (Game.focusEntity.y - Game.zoomPercent * halfH / 100 + halfH) * 100 / Game.zoomPercent;
            Game.zoomPercent = 100;
            Game.focusEntity.x = (worldX + halfW) * Game.zoomPercent / 100 - halfW;
            Game.focusEntity.y = (worldY + halfH) * Game.zoomPercent / 100 - halfH;
        }
    }

    /**
     * Collects from list 1 by type and entityKind, with -1 acting as a wildcard for each, up to
     * maxCount.
     */
    static int collectByKindAndKey(int listIndex, int kind, int entityKind, GameEntity[] outList, int maxCount) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count < maxCount) {
            if ((kind == -1 || entity.type == kind) && (entityKind == -1 || entity.entityKind == entityKind)) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Returns at most one type 54 entity in list 1 that has flag 4096 and the given entityKind.
     * Flag 512 is not tested.
     */
    static int collectFlaggedAnimal(int listIndex, int unused1, int entityKind, GameEntity[] outList, int maxCount) {
        GameEntity entity = entityLists[1];
        int count = 0;
        while (entity != null && count <= 0) {
            if (entity.type == 54 && entity.hasFlag(4096) && entity.entityKind == entityKind) {
                outList[count++] = entity;
            }
            entity = entity.nextEntity;
        }
        return count;
    }

    /**
     * Allocates the six list heads and 333 dirty rectangles. Any entities linked before are
     * dropped without unlinking.
     */
    static void initEntityLists() {
        entityLists = new GameEntity[6];
        tmpRect = new int[4];
        dirtyRects = new int[333][];
        dirtyRectCount = 0;
        for (int i = 0; i < 333; i++) {
            dirtyRects[i] = new int[4];
        }
    }

    /**
     * Counts type 54 entities in list 1 that have flag 512 and an odd entityId in the inclusive
     * range.
     */
    static int countOddIdsInRange(int listIndex, int unused1, int minEntityId, int maxEntityId) {
        int count = 0;
        for (GameEntity entity = entityLists[1]; entity != null; entity = entity.nextEntity) {
            if (entity.type == 54 && entity.hasFlag(512) && entity.entityId % 2 == 1
                    && entity.entityId >= minEntityId && entity.entityId <= maxEntityId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs one frame for every entity in every list. It advances the main sprite by
     * GLLib.frameTime, executes the type's behaviour, then refreshes the screen position and
     * sprite anchor. Entities created during the walk join their list by key, so whether they are
     * updated this frame depends on where they land.
     */
    static void updateAll() {
        for (int list = 0; list < 6; list++) {
            GameEntity next;
            for (GameEntity entity = entityLists[list]; entity != null; entity = next) {
                // next is saved first because the type code may unlink the current entity.
                next = entity.nextEntity;
                // Sprites advance before the type code, so isFinished checks below see this
                // frame's time.
                if (entity.sprite != null) {
                    entity.sprite.advance(GLLib.frameTime);
                }
                switch (entity.type) {
                    // Deferred removal of entities marked -1 by removeLinked, updateSparkle and
                    // the type code below.
                    case -1:
                        entity.unlink();
                        break;
                    case 21:
                        // The sparkle handles its own replays and removal in updateSparkle.
                        entity.updateSparkle();
                        break;
                    case 22:
                        if (entity.state != 0) {
                            if (entity.sprite.isFinished()) {
                                entity.sprite.play(0, -1);
                            }
                            entity.updateScreenPos();
                        }
                        break;
                    case 23:
                        // Each time the one-shot ends and attempts remain, animation 1 replays at
                        // a random point within one frame size of spawnOrigin, and the attempt
                        // count grows. The break skips the end check this frame.
                        if (entity.sprite != null && entity.sprite.isFinished()
                                && (spawnAttempts == -1 || spawnAttempts < spawnAttemptsMax)) {
                            entity.sprite.play(1, 1);
                            int w = entity.sprite.getSheet().getFrameWidth(0);
                            int h = entity.sprite.getSheet().getFrameHeight(0);
                            entity.x = GLLib.random(-w, w) + spawnOriginX;
                            entity.y = spawnOriginY + GLLib.random(-h, h);
                            if (spawnAttempts >= 0) {
                                spawnAttempts++;
                            }
                            break;
                        }
                        // After the last attempt the entity is marked for removal and badges
                        // refresh. The first type 42 entity in list 1 is put into state 3, and the
                        // sparkle starts with three repeats. A type 42 entity must exist, since
                        // helpers[0] is used without a null test.
                        if (entity.sprite != null && entity.sprite.isFinished() && spawnAttempts >= spawnAttemptsMax) {
                            entity.sprite = null;
                            entity.type = -1;
                            collectByKind(1, 23, new GameEntity[1], 1);
                            updateBadges();
                            GameEntity[] helpers = new GameEntity[1];
                            collectByKind(1, 42, helpers, 1);
                            helpers[0].setState(3);
                            Game.playSound(33);
                            spawnCursor(3);
                        }
                        break;
                    case 24:
                        // The merchant prompt ends once its music ends.
                        if (!Game.isChannelBusy(Game.CH_MUSIC) && merchantActive) {
                            entity.sprite = null;
                            Game.phase = 0;
                            Game.removeSparkles();
                            merchantActive = false;
                            Game.showScreen(42);
                        }
                        // Replays the one-shot at a random point inside the view, inset by one
                        // frame size and converted to world units, with a random palette drawn
                        // from the sheet's states.
                        if (entity.sprite != null && entity.sprite.isFinished()
                                && (merchantSparkles == -1 || merchantSparkles < merchantSparklesMax)) {
                            entity.sprite.play(0, 1);
                            int w = entity.sprite.getSheet().getFrameWidth(0);
                            int h = entity.sprite.getSheet().getFrameHeight(0);
                            entity.x = (GLLib.random(w, GLLib.viewWidth - w) + Game.focusEntity.x) * 100 / Game.zoomPercent;
                            entity.y = (Game.focusEntity.y + GLLib.random(h, GLLib.viewHeight - h)) * 100
                                    / Game.zoomPercent;
                            if (Game.moveModes[Game.stepIndex] == 14) {
                                entity.screenX = entity.x * Game.zoomPercent / 100 - Game.focusEntity.x;
                                entity.screenY = entity.y * Game.zoomPercent / 100 - Game.focusEntity.y;
                            }
                            int palette = GLLib.random(0, entity.sprite.getSheet().stateCount);
                            entity.sprite.setPalette(palette);
                            if (merchantSparkles >= 0) {
                                merchantSparkles++;
                            }
                        }
                        break;
                    case 32:
                        // Type 32 moves only while away from its target.
                        if (entity.x == entity.targetX && entity.y == entity.targetY) {
                            break;
                        }
                        entity.moveStep();
                        break;
                    case 33:
                        // A type 33 bubble follows the entity it is linked to, so that link must
                        // be set. When its one-shot ends the sprite is dropped, and drawAll then
                        // keeps drawing the static spriteId frame.
                        entity.x = entity.parentEntity.x;
                        entity.y = entity.parentEntity.y;
                        if (entity.sprite != null && entity.sprite.isFinished()) {
                            entity.sprite = null;
                        }
                        break;
                    case 42:
                        // Type 42 states: 0 replays the idle animation when it ends. 1 walks until
                        // the target is reached. 2 waits until the action animation ends or is
                        // animation 2, then sets Game.orderStep to 3. 3 waits for animation 7 to
                        // end, then shows a popup and resets Game.phase.
                        switch (entity.state) {
                            case 0:
                                if (entity.sprite.isFinished()) {
                                    entity.setState(0);
                                }
                                break;
                            case 1:
                                entity.moveStep();
                                if (entity.x == entity.targetX && entity.y == entity.targetY) {
                                    entity.setState(0);
                                }
                                break;
                            case 2: {
                                // setState(2) plays the animation numbered by the op mode's loop
                                // value. When that value is 2, this state ends on the next frame
                                // without waiting.
                                int animId = entity.sprite.getAnimId();
                                if (!entity.sprite.isFinished() && animId != 2) {
                                    break;
                                }
                                entity.setState(0);
                                Game.orderStep = 3;
                                break;
                            }
                            case 3:
                                if (entity.sprite.isFinished()) {
                                    entity.setState(0);
                                    Game.showPopup(292, 293, 15, 0, 1);
                                    if (Game.level == 3) {
                                        Game.msgType = 14;
                                    }
                                    Game.phase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 47:
                        entity.updateFlight();
                        break;
                    case 49:
                        if (entity.effectSprite != null) {
                            entity.effectSprite.advance(GLLib.frameTime);
                        }
                        // Harvest timer: state 3 moves to 4 once half of durationSeconds has
                        // passed, and 4 moves to 5 at the full duration; for 600 seconds that is
                        // 300 and 600. Screens 8 and 45 hold both steps, and screens 46 to 57 also
                        // hold the last one. The timer bar is fed only while this entity is
                        // selected.
                        if (entity.state == 3) {
                            long elapsed = (Game.nowMs() - entity.startTimeMs) / 1000L;
                            if (elapsed >= entity.durationSeconds / 2 && Game.screenId != 8 && Game.screenId != 45) {
                                entity.setHarvestState(4);
                            }
                            if (Game.selectedEntity == entity && entity.durationSeconds != 0) {
                                Game.updateTimerBar((int) elapsed, entity.durationSeconds);
                                int remaining = (int) (entity.durationSeconds - elapsed);
                                entity.countdownValue = Game.toTimeDisplay(remaining);
                            }
                        } else if (entity.state == 4) {
                            long elapsed = (Game.nowMs() - entity.startTimeMs) / 1000L;
                            if (elapsed >= entity.durationSeconds && (Game.screenId < 46 || Game.screenId > 57)
                                    && Game.screenId != 8 && Game.screenId != 45) {
                                entity.setHarvestState(5);
                            }
                            if (Game.selectedEntity == entity && entity.durationSeconds != 0) {
                                Game.updateTimerBar((int) elapsed, entity.durationSeconds);
                                int remaining = (int) (entity.durationSeconds - elapsed);
                                entity.countdownValue = Game.toTimeDisplay(remaining);
                            }
                        } else if (Game.selectedEntity == entity) {
                            Game.setSelectedEntity(false, null);
                        }
                        // A sheet 16 effect belongs to state 5 only. It is created when state 5
                        // has none or a different effect, and dropped when a sheet 16 effect
                        // remains outside state 5.
                        if (entity.effectSprite != null && entity.effectSprite.getSheet() == Game.sheets[16]
                                || entity.state != 5) {
                            if (entity.effectSprite != null && entity.state != 5
                                    && entity.effectSprite.getSheet() == Game.sheets[16]) {
                                entity.effectSprite = null;
                            }
                        } else {
                            entity.effectSprite = new SpriteInstance(Game.sheets[16], entity.screenX, entity.screenY);
                            entity.effectSprite.play(0, -1);
                            entity.effectSprite.setPalette(0);
                        }
                        // Chooses effect sheet state 1 when flag 1024 is set, else 0. The state is
                        // set on the shared SpriteSheet object, not on this instance.
                        if (entity.effectSprite != null && entity.state == 5) {
                            int wantedState = 0;
                            if (entity.hasFlag(1024)) {
                                wantedState = 1;
                            }
                            if (entity.effectSprite.getSheet().getCurrentState() != wantedState) {
                                entity.effectSprite.getSheet().setState(wantedState);
                            }
                        }
                        break;
                    case 50:
                        if (entity.entityId != 18) {
                            // Ids 11 and 12 run only in mode 0 and while flag 512 is set.
                            // rewardGiven makes the flag 16 bubble appear once, and the timer bar
                            // shows only while this entity is selected and the wait is still
                            // running.
                            if ((entity.entityId == 12 || entity.entityId == 11) && Game.mode == 0
                                    && entity.hasFlag(512)) {
                                // Daily reward: becomes collectable 24 hours after the last action.
                                long elapsed = Game.nowMs() / 1000L - entity.lastRewardSec;
                                if (elapsed < 86400L && Game.selectedEntity == entity) {
                                    Game.updateTimerBar((int) elapsed, 86400);
                                    entity.countdownValue = Game.toTimeDisplay((int) (86400L - elapsed));
                                }
                                if (!entity.rewardGiven && elapsed >= 86400L) {
                                    entity.rewardGiven = true;
                                    entity.setFlag(16);
                                    entity.attachChild(createEntity(33, 1,
                                            new int[]{entity.x, entity.y, 150, 10, 13, -37, -94, 0, 1}));
                                    if (Game.isBusy()) {
                                        Game.setSelectedEntity(false, null);
                                    }
                                }
                            } else if (entity.entityId == 15) {
                                // Id 15 runs its one-shot only while Game.isDayTime() is true. A
                                // delay counts down, the animation plays once, then a new delay
                                // from GLLib.random(1000, 4000) is drawn; otherwise the sprite is
                                // dropped. Comparing with the previous sprite marks the static
                                // frame dirty whenever the sprite appears or disappears.
                                SpriteInstance previous = entity.sprite;
                                if (Game.isDayTime()) {
                                    if (entity.replayDelay >= 0) {
                                        // replayDelay at or above 0 counts down before the next
                                        // play. When the one-shot animation finishes, a new random
                                        // delay is set, so the animation repeats at intervals.
                                        entity.replayDelay -= GLLib.frameTime;
                                        if (entity.replayDelay < 0) {
                                            entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId],
                                                    entity.screenX, entity.screenY);
                                            entity.sprite.play(0, 1);
                                        }
                                    } else if (entity.sprite != null) {
                                        entity.sprite.advance(GLLib.frameTime);
                                        if (entity.sprite.isFinished()) {
                                            entity.sprite = null;
                                            entity.replayDelay = GLLib.random(1000, 4000);
                                        }
                                    }
                                } else if (entity.sprite != null) {
                                    entity.sprite = null;
                                }
                                if (previous != entity.sprite) {
                                    entity.markDirty();
                                }
                            } else if (entity.entityId == 9) {
                                if (Game.mode == 0 && Game.isNightTime()) {
                                    // nightBubbleShown keeps this to one bubble per night. It is
                                    // cleared when night ends.
                                    if (!entity.nightBubbleShown && Game.isUnlocked(Game.unlockIds[0])
                                            && Game.isUnlocked(Game.unlockIds[1])) {
                                        entity.nightBubbleShown = true;
                                        entity.attachChild(createEntity(33, 1,
                                                new int[]{entity.x, entity.y, 150, 10, 13, -37, -94, 0, 1}));
                                    }
                                    if (entity.replayDelay >= 0) {
                                        entity.replayDelay -= GLLib.frameTime;
                                        if (entity.replayDelay < 0) {
                                            entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId],
                                                    entity.screenX, entity.screenY);
                                            entity.sprite.play(0, 1);
                                        }
                                    } else if (entity.sprite != null) {
                                        entity.sprite.advance(GLLib.frameTime);
                                        if (entity.sprite.isFinished()) {
                                            entity.replayDelay = GLLib.random(10000, 30000);
                                            entity.sprite = null;
                                        }
                                    }
                                } else {
                                    if (entity.sprite != null) {
                                        entity.sprite = null;
                                        entity.markDirty();
                                    }
                                    if (entity.nightBubbleShown) {
                                        entity.removeLinked();
                                        entity.nightBubbleShown = false;
                                    }
                                }
                            } else if (entity.entityId == 2) {
                                // Id 2 shows a sheet 147 effect while Game.isCrowdAlert() is true,
                                // anchored at the offset of the sheet's frame group 1. The effect
                                // replays once each time the random delay runs out.
                                if (Game.isCrowdAlert()) {
                                    if (entity.effectSprite == null) {
                                        SpriteSheet sheet = Game.sheets[entity.spriteId];
                                        short frame = sheet.frameStarts[1];
                                        entity.effectOffsetX = sheet.getCellOffsetX(frame);
                                        entity.effectOffsetY = sheet.getCellOffsetY(frame);
                                        entity.effectSprite = new SpriteInstance(Game.sheets[147], entity.screenX,
                                                entity.screenY);
                                    }
                                    if (entity.replayDelay >= 0) {
                                        entity.replayDelay -= GLLib.frameTime;
                                        if (entity.replayDelay < 0) {
                                            entity.effectSprite.play(0, 1);
                                        }
                                    } else {
                                        entity.effectSprite.advance(GLLib.frameTime);
                                        if (entity.effectSprite.isFinished()) {
                                            entity.replayDelay = GLLib.random(3000, 4000);
                                        }
                                    }
                                } else if (entity.effectSprite != null) {
                                    entity.effectSprite = null;
                                }
                            } else if (entity.entityId == 1) {
                                // Id 1, in mode 0, loops a sheet 148 effect while
                                // Game.canMakeVisitor() is true. The anchor comes from frame group
                                // 4 below level 4 and group 1 from level 4 on, matching the sprite
                                // updateBadges picks for id 1 at the same threshold.
                                if (Game.mode == 0) {
                                    Game.nowMs();
                                    if (Game.canMakeVisitor()) {
                                        if (entity.effectSprite == null) {
                                            SpriteSheet sheet = Game.sheets[entity.spriteId];
                                            short frame = sheet.frameStarts[Game.level < 4 ? 4 : 1];
                                            entity.effectOffsetX = sheet.getCellOffsetX(frame);
                                            entity.effectOffsetY = sheet.getCellOffsetY(frame);
                                            entity.effectSprite = new SpriteInstance(Game.sheets[148], entity.screenX,
                                                    entity.screenY);
                                            entity.effectSprite.play(0, -1);
                                        } else {
                                            entity.effectSprite.advance(GLLib.frameTime);
                                        }
                                    } else if (entity.effectSprite != null) {
                                        entity.effectSprite = null;
                                    }
                                }
                            } else if (entity.entityId == 14) {
                                // Id 14 shows its bubble once, when Game.canMakeVisitorNow() is
                                // true. It loops animation 1 while any Game timer is running,
                                // meaning it has a positive duration and now is before its offset
                                // plus duration.
                                if (!entity.rewardGiven && Game.canMakeVisitorNow()) {
                                    entity.rewardGiven = true;
                                    entity.setFlag(16);
                                    entity.attachChild(createEntity(33, 1,
                                            new int[]{entity.x, entity.y, 150, 10, 13, -37, -94, 0, 1}));
                                }
                                long now = Game.nowMs() / 1000L;
                                boolean active = false;
                                for (int i = 0; !active && i < Game.timerCount; i++) {
                                    active = Game.timerDurations[i] > 0L
                                            && now < Game.timerDurations[i] + Game.timerOffsets[i];
                                }
                                if (active) {
                                    if (entity.sprite == null) {
                                        entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId], entity.screenX,
                                                entity.screenY);
                                        entity.sprite.play(1, -1);
                                    } else {
                                        entity.sprite.advance(GLLib.frameTime);
                                    }
                                } else if (entity.sprite != null) {
                                    entity.sprite = null;
                                }
                            } else if (entity.entityId == 17) {
                                // Id 17 runs a one-shot on a random delay from GLLib.random(10000,
                                // 30000) ms and plays sound 29 only when on screen with no screen
                                // open. In mode 0, an entity with flag 512 gets a bubble once the
                                // time passes Game.cutoffMs and its link is missing or removed. It
                                // loses the bubble when the time is back at or before the cutoff.
                                if (entity.replayDelay >= 0) {
                                    entity.replayDelay -= GLLib.frameTime;
                                    if (entity.replayDelay < 0) {
                                        entity.sprite = new SpriteInstance(Game.sheets[entity.spriteId], entity.screenX,
                                                entity.screenY);
                                        entity.sprite.play(0, 1);
                                        if (entity.isOnScreen() && Game.screenId == -1) {
                                            Game.playSound(29);
                                        }
                                    }
                                } else if (entity.sprite != null) {
                                    entity.sprite.advance(GLLib.frameTime);
                                    if (entity.sprite.isFinished()) {
                                        entity.sprite = null;
                                        entity.replayDelay = GLLib.random(10000, 30000);
                                    }
                                }
                                if (Game.mode == 0) {
                                    Game.lastNowMs = Game.nowMs();
                                    if (entity.hasFlag(512)
                                            && (entity.parentEntity == null || entity.parentEntity.type == -1)
                                            && Game.lastNowMs > Game.cutoffMs) {
                                        entity.attachChild(createEntity(33, 1,
                                                new int[]{entity.x, entity.y, 150, 10, 13, -37, -94, 0, 1}));
                                    } else if (entity.hasFlag(512) && entity.parentEntity != null
                                            && entity.parentEntity.type != -1 && Game.lastNowMs <= Game.cutoffMs) {
                                        entity.removeLinked();
                                    }
                                }
                            }
                        }
                        break;
                    case 51:
                        // Type 51: state 0 replays idle when it ends, and state 1 walks and
                        // returns to idle on arrival.
                        switch (entity.state) {
                            case 0:
                                if (entity.sprite.isFinished()) {
                                    entity.setAnimState(0);
                                }
                                break;
                            case 1:
                                entity.moveStep();
                                if (entity.x == entity.targetX && entity.y == entity.targetY) {
                                    entity.setAnimState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 52:
                        // While the type 52 timer runs (state 2), it moves to state 3 once the
                        // elapsed whole seconds reach timerSeconds. In other states the entity is
                        // deselected.
                        if (entity.state == 2) {
                            long elapsed = (Game.nowMs() - entity.craftStartMs) / 1000L;
                            if (elapsed >= entity.timerSeconds) {
                                entity.setTimerState(3);
                            }
                            if (Game.selectedEntity == entity && entity.timerSeconds != 0) {
                                Game.updateTimerBar((int) elapsed, entity.timerSeconds);
                                int remaining = (int) (entity.timerSeconds - elapsed);
                                entity.countdownValue = Game.toTimeDisplay(remaining);
                            }
                            break;
                        }
                        if (Game.selectedEntity == entity) {
                            Game.setSelectedEntity(false, null);
                        }
                        break;
                    case 54:
                        if (entity.sprite != null) {
                            if (entity.effectSprite != null) {
                                int effectAnim = entity.effectSprite.getAnimId();
                                // Animation 0 of the effect anchors at an offset stored per table
                                // row, with table 0 columns 29 and 30 giving the frame group and
                                // the sheet. Other effect animations are anchored 50 units above
                                // the entity.
                                if (effectAnim == 0) {
                                    if (entity.effectFrameIndex == 0) {
                                        DataTable table = DataTable.tables[0];
                                        entity.effectFrameIndex = (short) table.rows[entity.entityId][29];
                                        SpriteSheet sheet = Game.sheets[table.rows[entity.entityId][30]];
                                        short frame = sheet.frameStarts[entity.effectFrameIndex];
                                        entity.effectX = sheet.getCellOffsetX(frame);
                                        entity.effectY = sheet.getCellOffsetY(frame);
                                        entity.effectOffsetX = entity.effectX;
                                        entity.effectOffsetY = entity.effectY;
                                    }
                                } else {
                                    entity.effectSprite.setAnchor(entity.screenX, entity.screenY - 50);
                                }
                                entity.effectSprite.setZoom(Game.zoomPercent);
                                // A finished effect is dropped. Animation 1 ending while screen 18
                                // is open also sets Game.skipFlag.
                                if (entity.effectSprite.isFinished()) {
                                    if (effectAnim == 1 && Game.screenId == 18) {
                                        Game.skipFlag = true;
                                    }
                                    entity.effectSprite = null;
                                } else {
                                    entity.effectSprite.advance(GLLib.frameTime);
                                }
                            }
                            // Same rule as for type 49, keyed on needsRest: a sheet 16 effect with
                            // palette 1 exists only while needsRest is true.
                            if (entity.effectSprite != null && entity.effectSprite.getSheet() == Game.sheets[16]
                                    || !entity.needsRest) {
                                if (entity.effectSprite != null && !entity.needsRest
                                        && entity.effectSprite.getSheet() == Game.sheets[16]) {
                                    entity.effectSprite = null;
                                }
                            } else {
                                entity.effectSprite = new SpriteInstance(Game.sheets[16], entity.screenX, entity.screenY);
                                entity.effectSprite.play(0, -1);
                                entity.effectSprite.setPalette(1);
                            }
                            // Without flag 512 the entity only replays idle. Movement, timers,
                            // bubbles and sounds are all skipped.
                            if (!entity.hasFlag(512)) {
                                if (entity.sprite.isFinished()) {
                                    entity.setAnim(0);
                                }
                                break;
                            }
                            if (entity.isOnScreen()) {
                                // Step aside when standing in the busy zone or near an occupied slot.
                                if (!entity.avoidingZone && Game.pressedEntity != null && Game.pressedEntity != entity
                                        && entity.x > Game.zoneX + 150 && entity.x < Game.zoneX + 530
                                        && entity.y > Game.zoneY + 340 && entity.y < Game.zoneY + 570) {
                                    // Example with Game.zoneX and zoneY at 0: an entity at (300,
                                    // 400) lies inside 150..530 by 340..570, so it walks to (150,
                                    // 446), the box's left edge.
                                    entity.avoidingZone = true;
                                    entity.setTargetImmediate(Game.zoneX + 150, Game.zoneY + 446);
                                }
                                if (entity.avoidingZone && entity.x == entity.targetX && entity.y == entity.targetY) {
                                    entity.avoidingZone = false;
                                }
                                GameEntity[] near = new GameEntity[10];
                                for (int idx = 0; idx < 10; idx++) {
                                    near[idx] = null;
                                }
                                // Slots are type 50 entities whose entityKind equals
                                // Game.slotIds[10]. One within 100 units on both axes sends the
                                // entity to a point 150 units left of it. The array is cleared
                                // before and after use.
                                collectByKindAndKey(1, 50, Game.slotIds[10], near, 10);
                                for (int idx = 0; idx < 10; idx++) {
                                    if (near[idx] != null && entity.x > near[idx].x - 100 && entity.x < near[idx].x + 100
                                            && entity.y > near[idx].y - 100 && entity.y < near[idx].y + 100
                                            && !entity.avoidingBuilding) {
                                        entity.avoidingBuilding = true;
                                        entity.setTargetImmediate(near[idx].x - 150, near[idx].y);
                                    }
                                }
                                for (int idx = 0; idx < 10; idx++) {
                                    near[idx] = null;
                                }
                                if (entity.avoidingBuilding && entity.x == entity.targetX && entity.y == entity.targetY) {
                                    entity.avoidingBuilding = false;
                                }
                            }
                            switch (entity.state) {
                                case 0:
                                    // After idle ends, a wander may start with a 50 percent chance
                                    // when the touch mode allows it, the entity is on screen and
                                    // it is not selected during a busy state. Game.wanderStarted
                                    // is set by the first wander, so later entities skip this
                                    // branch while it stays set. The goal tile is a random offset,
                                    // tested with isBlockedRect at twice the footprint.
                                    if (entity.sprite.isFinished()) {
                                        if (Game.touchMode != 0 && Game.touchMode != 1 && Game.touchMode != 3
                                                && (!Game.isBusy() || Game.selectedEntity != entity) && entity.isOnScreen()
                                                && !Game.wanderStarted && GLLib.random(0, 100) >= 50) {
                                            Game.wanderStarted = true;
                                            int offsetX = GLLib.random(-4, 8);
                                            int offsetY = GLLib.random(-4, 8);
                                            int[] world = new int[2];
                                            int[] tile = new int[2];
                                            world[0] = entity.x;
                                            world[1] = entity.y;
                                            Game.worldToTile(world, tile);
                                            tile[0] = offsetX + tile[0];
                                            tile[1] = offsetY + tile[1];
                                            if (Game.screenId == -1 && !Game.isBlockedRect(tile[0], tile[1],
                                                    entity.width << 1, entity.height << 1)) {
                                                Game.tileToWorld(tile, world);
                                                entity.moveAlongPath(world[0], world[1]);
                                            } else {
                                                entity.setAnim(0);
                                            }
                                        } else {
                                            entity.setAnim(0);
                                        }
                                    }
                                    break;
                                case 1: {
                                    // Screen 15 switches the entity to idle, but moveStep still
                                    // runs this frame.
                                    if (Game.screenId == 15) {
                                        entity.setAnim(0);
                                    }
                                    int oldX = entity.x;
                                    int oldY = entity.y;
                                    entity.moveStep();
                                    // An escape walk skips the checks below, so the busy and
                                    // walkable tests cannot stop it.
                                    if (!entity.avoidingZone) {
                                        int[] world = new int[2];
                                        int[] tile = new int[2];
                                        world[0] = entity.x;
                                        world[1] = entity.y;
                                        Game.worldToTile(world, tile);
                                        // A step is undone while the entity is selected in a busy
                                        // state, or when the new tile is not walkable. Both cases
                                        // return to idle.
                                        if (Game.isBusy() && Game.selectedEntity == entity) {
                                            entity.x = oldX;
                                            entity.y = oldY;
                                            entity.setAnim(0);
                                        }
                                        if (!Game.isWalkable(tile[0], tile[1])) {
                                            entity.x = oldX;
                                            entity.y = oldY;
                                            entity.setAnim(0);
                                            break;
                                        }
                                        if (entity.x == entity.targetX && entity.y == entity.targetY) {
                                            entity.setAnim(0);
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    // setAnim(2) at the end of state 5 leads here, so a flag 4
                                    // bubble follows each drop round whenever showBubble allows
                                    // it.
                                    if (!entity.hasFlag(4)) {
                                        entity.showBubble(4);
                                    }
                                    if (entity.sprite.isFinished()) {
                                        entity.setAnim(0);
                                    }
                                    break;
                                case 3:
                                    if (entity.sprite.isFinished()) {
                                        if (!Game.tutorialDone && Game.getCurrentLevelId() == 19) {
                                            Game.tutorialDone = true;
                                            Game.skipFlag = false;
                                            Game.tutorialHint = false;
                                            Game.screenId = 33;
                                        }
                                        entity.setAnim(0);
                                    }
                                    break;
                                case 5: {
                                    // Drop round: one coin drop worth 1, then up to two item drops
                                    // from table 0 columns 17 to 22, which give count, item and
                                    // chance for each. One roll serves both: with chances 30 and
                                    // 60, a roll of 40 drops only the second item.
                                    int[] params = {0, 0, 14};
                                    createEntity(47, 3, params).setupItem(entity.x, entity.y, 37, 1000, false, false, 1);
                                    DataTable table = DataTable.tables[0];
                                    int countA = table.rows[entity.entityId][17];
                                    int itemA = table.rows[entity.entityId][18];
                                    int chanceA = table.rows[entity.entityId][19];
                                    int countB = table.rows[entity.entityId][20];
                                    int itemB = table.rows[entity.entityId][21];
                                    int chanceB = table.rows[entity.entityId][22];
                                    entity.rewardAmount = table.rows[entity.entityId][7];
                                    if (entity.needsRest) {
                                        if (countA > 0) {
                                            countA++;
                                        }
                                        if (countB > 0) {
                                            countB++;
                                        }
                                        entity.needsRest = false;
                                    }
                                    boolean dropped;
                                    // Outside mode 0, items need a free slot and a pass of
                                    // Game.dropChances[20]. Counts are forced to 1, and the second
                                    // item drops only if the first did not.
                                    if (Game.mode != 0 && (Game.countOwned(5) >= Game.getSlotsMax()
                                            || GLLib.random(0, 100) >= Game.dropChances[20])) {
                                        dropped = false;
                                    } else {
                                        int roll = GLLib.random(0, 100);
                                        int firstDrop = 0;
                                        if (roll < chanceA) {
                                            entity.itemArg = itemA;
                                            // The count goes into the bits from 16 up and the item
                                            // id below, the same packing as payload.
                                            firstDrop = countA << 16;
                                            GameEntity drop = createEntity(47, 3, params);
                                            if (Game.mode != 0) {
                                                firstDrop = 1 << 16;
                                            }
                                            drop.setupItem(entity.x, entity.y, 59, 1000, false, true,
                                                    entity.itemArg | firstDrop);
                                            dropped = true;
                                        } else {
                                            dropped = false;
                                        }
                                        if (roll < chanceB) {
                                            if (Game.mode == 0) {
                                                entity.itemArg = itemB;
                                                createEntity(47, 3, params).setupItem(entity.x + 50, entity.y + 10, 59,
                                                        1000, false, true, countB << 16 | entity.itemArg);
                                                dropped = true;
                                            } else if (firstDrop == 0) {
                                                entity.itemArg = itemB;
                                                createEntity(47, 3, params).setupItem(entity.x + 50, entity.y + 10, 59,
                                                        1000, false, true, 1 << 16 | entity.itemArg);
                                                dropped = true;
                                            }
                                        }
                                        // Flag 2048 adds an experience drop (kind 36) of
                                        // bonusAmount.
                                        if (entity.hasFlag(2048) && entity.bonusAmount > 0) {
                                            createEntity(47, 3, params).setupItem(entity.x + 65, entity.y, 36, 1000,
                                                    false, true, entity.bonusAmount);
                                        }
                                    }
                                    // Only a round that produced an item is logged.
                                    if (dropped) {
                                        Game.logEvent(entity.entityKind, 1, 41, entity.hasFlag(2048));
                                    }
                                    // The idle timer restarts, and setAnim(2) moves the state to
                                    // 2.
                                    entity.resetIdleTimer();
                                    entity.setAnim(2);
                                    break;
                                }
                                case 7:
                                    // Reached through serve with flag 256 set, which plays
                                    // animation 7.
                                    if (entity.sprite.isFinished()) {
                                        entity.setAnim(0);
                                        entity.needsRest = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Work timer for flag 32. When the elapsed whole seconds reach
                            // workDuration, advanceStage loads the next table row and clears flag
                            // 32, which ends this branch.
                            if (entity.hasFlag(32)) {
                                long now = Game.nowMs();
                                long elapsed = now / 1000L - entity.workStartSec;
                                if (entity.isMerged && entity.pendingWorkMs > 0L) {
                                    long delta = now - entity.pendingWorkMs;
                                    long baseSeconds = DataTable.tables[0].rows[entity.entityId][13] * 60;
                                    entity.workDuration = (int) (delta / 1000L + baseSeconds);
                                }
                                if (entity.workDuration > 0 && Game.selectedEntity == entity) {
                                    Game.updateTimerBar((int) elapsed, entity.workDuration);
                                    int remaining = (int) (entity.workDuration - elapsed);
                                    entity.countdownValue = Game.toTimeDisplay(remaining);
                                }
                                if (elapsed >= entity.workDuration) {
                                    entity.advanceStage();
                                }
                            } else if (!entity.hasFlag(4) && !entity.hasFlag(16)) {
                                // Idle timer, which runs only while neither bubble 4 nor bubble 16
                                // is shown. Screen 33 holds it at zero by restarting it every
                                // frame.
                                long now = Game.nowMs();
                                if (Game.screenId == 33) {
                                    entity.idleStartMs = now;
                                }
                                long elapsed = (now - entity.idleStartMs) / 1000L;
                                if (!entity.hasFlag(256) && (Game.isAvailable(20) || Game.isUnlocked(Game.unlockIds[20]))) {
                                    // The alert bubble chance is checked at the 3/4, 1/2 and 1/4
                                    // marks of idleDuration. alertBubbleShown caps this at one bubble per
                                    // idle cycle. Example: 600 s checks after 150, 300 and 450 s.
                                    if (elapsed > entity.idleDuration * 3 / 4 && entity.idleStartMs > 0L
                                            && !entity.checkedAtThreeQuarters) {
                                        entity.checkedAtThreeQuarters = true;
                                        if (!entity.alertBubbleShown && GLLib.random(0, 100) < 35) {
                                            entity.showBubble(256);
                                            entity.alertBubbleShown = true;
                                        }
                                    } else if (elapsed > entity.idleDuration >> 1 && entity.idleStartMs > 0L
                                            && !entity.checkedAtHalf) {
                                        entity.checkedAtHalf = true;
                                        if (!entity.alertBubbleShown && GLLib.random(0, 100) < 35) {
                                            entity.showBubble(256);
                                            entity.alertBubbleShown = true;
                                        }
                                    } else if (elapsed > entity.idleDuration >> 2 && entity.idleStartMs > 0L
                                            && !entity.checkedAtQuarter) {
                                        entity.checkedAtQuarter = true;
                                        if (!entity.alertBubbleShown && GLLib.random(0, 100) < 35) {
                                            entity.showBubble(256);
                                            entity.alertBubbleShown = true;
                                        }
                                    }
                                }
                                // Expiry shows bubble 16 unless screen 34 is open. The flag this
                                // sets keeps the branch from running again until the flag is
                                // cleared.
                                if (elapsed >= entity.idleDuration && entity.idleStartMs != 0L) {
                                    if (Game.screenId == 35) {
                                        Game.skipFlag = true;
                                    }
                                    if (Game.screenId != 34) {
                                        entity.showBubble(16);
                                        Game.setSelectedEntity(false, null);
                                    }
                                }
                                if (Game.selectedEntity == entity && entity.idleDuration != 0) {
                                    Game.updateTimerBar((int) elapsed, entity.idleDuration);
                                    int remaining = (int) (entity.idleDuration - elapsed);
                                    entity.countdownValue = Game.toTimeDisplay(remaining);
                                }
                            }
                            // A bubble flag without a live child recreates the bubble. The break
                            // skips the animal sound logic for this frame.
                            if (entity.hasFlag(4) && (entity.parentEntity == null || entity.parentEntity.type == -1)) {
                                entity.showBubble(4);
                                break;
                            }
                            if (entity.hasFlag(16) && (entity.parentEntity == null || entity.parentEntity.type == -1)) {
                                entity.showBubble(16);
                                break;
                            }
                            if (entity.hasFlag(256) && (entity.parentEntity == null || entity.parentEntity.type == -1)) {
                                entity.showBubble(256);
                                break;
                            }
                            // There is a 10% chance each frame to start the sound of an
                            // on-screen character that is not pressed. soundPauseFrames then blocks new
                            // sounds until it reaches soundPauseLimit.
                            if (!Game.soundPause && TimeManager.ambientSounds && !Game.isChannelBusy(Game.CH_ANIMALS)) {
                                if (Game.pressedEntity != null && Game.pressedEntity == entity || !entity.isOnScreen()
                                        || GLLib.random(0, 100) >= 10) {
                                    break;
                                }
                                Game.playAnimalSound(entity.soundId);
                                Game.soundPause = true;
                                Game.soundPauseFrames = 0;
                                break;
                            }
                            // The pause ends once soundPauseFrames reaches Game.soundPauseLimit.
                            // The counter grows once for each type 54 entity that gets this far in
                            // a frame, so with more such entities the pause ends in fewer frames.
                            if (TimeManager.ambientSounds && Game.soundPause && Game.soundPauseFrames >= Game.soundPauseLimit) {
                                Game.soundPause = false;
                                break;
                            }
                            if (TimeManager.ambientSounds && Game.soundPause && Game.soundPauseFrames < Game.soundPauseLimit) {
                                Game.soundPauseFrames++;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Types 10 and 13 keep their own screen positions. Every other entity gets a fresh
                // one, and its sprite anchor follows.
                if (entity.type != 10 && entity.type != 13) {
                    entity.updateScreenPos();
                    if (entity.sprite != null) {
                        entity.sprite.setAnchor(entity.screenX, entity.screenY);
                    }
                }
            }
        }
    }

    /**
     * Paints each list in order in up to four passes: background tile bands into sprite layer 0
     * and the layer flush when a type 10 entity is present, then static animId frames, then main
     * sprites and static frames with overlays and markers, then effect sprites. Afterwards the
     * clear and redraw requests and the dirty-rectangle count are reset.
     */
    static void drawAll() {
        for (int layerIndex = 0; layerIndex < 6; layerIndex++) {
            boolean drawMainMapLayer = false;
            for (GameEntity entity = entityLists[layerIndex]; entity != null; entity = entity.nextEntity) {
                drawMainMapLayer = entity.type == 10 ? true : drawMainMapLayer;
                // Background bands are only drawn while Game.focusEntity.y is below 432. Bands of
                // sheets 79, 78 and 77 repeat across the layer at y 265, 406 and 432, every 480,
                // 144 and 240 units. When zoomed out, the middle frame (frame count / 2) is used
                // with effect 13 pushed.
                if (entity.type == 10 && Game.focusEntity.y < 432) {
                    GLLib.setLayerColor(113914);
                    SpriteInstance.prepareLayer(0, 0, 0, SpriteInstance.getLayerWidth(0), 127, Game.clearPending);
                    int layerWidth = SpriteInstance.getLayerWidth(0);
                    for (int column = 0; column < layerWidth; column += 480) {
                        if (Game.zoomPercent < 100 && Game.isSpriteLoaded(79)) {
                            GLLib.pushEffect(13, false);
                            int frame = Game.sheets[79].getFrameCount() / 2;
                            SpriteInstance.drawLayerTiles(0, Game.sheets[79], frame, column, 265, 0, Game.clearPending, null);
                            GLLib.popEffect(13, false);
                        } else {
                            SpriteInstance.drawLayerTiles(0, Game.sheets[79], 0, column, 265, 0, Game.clearPending, null);
                        }
                    }
                    for (int column = 0; column < layerWidth; column += 144) {
                        if (Game.zoomPercent < 100 && Game.isSpriteLoaded(78)) {
                            GLLib.pushEffect(13, false);
                            int frame = Game.sheets[78].getFrameCount() / 2;
                            SpriteInstance.drawLayerTiles(0, Game.sheets[78], frame, column, 406, 0, Game.clearPending, null);
                            GLLib.popEffect(13, false);
                        } else {
                            SpriteInstance.drawLayerTiles(0, Game.sheets[78], 0, column, 406, 0, Game.clearPending, null);
                        }
                    }
                    for (int column = 0; column < layerWidth; column += 240) {
                        if (Game.zoomPercent < 100 && Game.isSpriteLoaded(77)) {
                            GLLib.pushEffect(13, false);
                            int frame = Game.sheets[77].getFrameCount() / 2;
                            SpriteInstance.drawLayerTiles(0, Game.sheets[77], frame, column, 432, 0, Game.clearPending, null);
                            GLLib.popEffect(13, false);
                        } else {
                            SpriteInstance.drawLayerTiles(0, Game.sheets[77], 0, column, 432, 0, Game.clearPending, null);
                        }
                    }
                }
            }
            if (drawMainMapLayer) {
                SpriteInstance.flushLayer(GLLib.graphics, 0, 0, 0, 100);
            }
            for (GameEntity entity = entityLists[layerIndex]; entity != null; entity = entity.nextEntity) {
                if (entity.animId >= 0 && entity.hasFlag(8)) {
                    entity.drawSpriteAt(entity.animId, entity.animFrame);
                }
            }
            for (GameEntity entity = entityLists[layerIndex]; entity != null; entity = entity.nextEntity) {
                // Type 11 is drawn even when isOnScreen is false.
                if (entity.hasFlag(8) && (entity.type == 11 || entity.isOnScreen())) {
                    int palette = entity.palette;
                    // An animated sprite in view is drawn from the sprite itself. Otherwise a
                    // static frame is drawn when spriteId is set, and drawSpriteAt clips it again.
                    if (entity.sprite != null && entity.isSpriteInView(entity.sprite.getSheet(), entity.sprite.getFrameId())) {
                        if (entity.hasFlag(65536)) {
                            palette += entity.sprite.getSheet().stateCount >> 1;
                        }
                        // When zoomed out with the sheet loaded, the frame is drawn unscaled from
                        // the second half of the animations. Otherwise the instance draws itself
                        // scaled.
                        if (Game.zoomPercent < 100 && Game.isSpriteLoaded(entity.spriteId)) {
                            SpriteSheet sheet = entity.sprite.getSheet();
                            sheet.setState(palette);
                            // The second half of the animations holds the reduced-size versions.
                            int halfAnims = sheet.getAnimCount() / 2;
                            int anim = entity.sprite.getAnimId() + halfAnims;
                            sheet.drawAnimFrame(GLLib.graphics, anim, entity.sprite.getFrame(), entity.screenX,
                                    entity.screenY, 0);
                        } else {
                            entity.sprite.getSheet().setState(palette);
                            entity.sprite.setAnchor(entity.screenX, entity.screenY);
                            entity.sprite.setZoom(Game.zoomPercent);
                            GLLib.setScaledDraw(true);
                            entity.sprite.draw();
                            GLLib.setScaledDraw(false);
                        }
                    } else if (entity.spriteId >= 0) {
                        entity.drawSpriteAt(entity.spriteId, entity.spriteFrame);
                    }
                    if (entity.type == 47) {
                        entity.drawFloatingText();
                    }
                }
                // Type 54 overlays come from extra sheet 1. Cell 34 is drawn at the anim offset
                // while the sprite plays animation 1, 2, 6 or 7, and cell 64 above the entity when
                // flag 2048 is set. Type 54 gets its sprite in createEntity, and it is used here
                // without a null test.
                if (entity.type == 54 && entity.hasFlag(8)) {
                    int anim = entity.sprite.getAnimId();
                    if ((anim == 1 || anim == 6 || anim == 2 || anim == 7) && Game.extraSheets[1] != null) {
                        int px = entity.screenX + entity.animOffsetX;
                        int py = entity.screenY + entity.animOffsetY;
                        if (Game.zoomPercent == 100) {
                            Game.extraSheets[1].drawCellAt(GLLib.graphics, 34, px, py, 0);
                        } else {
                            GLLib.setScaledDraw(true);
                            Game.extraSheets[1].drawCellScaled(GLLib.graphics, 34, px, py, 0, Game.zoomPercent);
                            GLLib.setScaledDraw(false);
                        }
                    }
                    if (entity.hasFlag(2048)) {
                        int px = entity.screenX + 5;
                        int py = entity.screenY - 80;
                        if (Game.zoomPercent == 100) {
                            Game.extraSheets[1].drawCellAt(GLLib.graphics, 64, px, py, 0);
                        } else {
                            GLLib.setScaledDraw(true);
                            Game.extraSheets[1].drawCellScaled(GLLib.graphics, 64, px, py, 0, Game.zoomPercent);
                            GLLib.setScaledDraw(false);
                        }
                    }
                }
                // The marker is cell sizeFactor of sheet 14. It is drawn for the pressed entity
                // when showMarker is set and Game.canDrawMarker agrees.
                if (entity.showMarker && Game.pressedEntity == entity && entity.isSpriteOnScreen(14, entity.sizeFactor)
                        && Game.canDrawMarker(entity)) {
                    if (Game.zoomPercent == 100) {
                        Game.sheets[14].drawCellAt(GLLib.graphics, entity.sizeFactor, entity.screenX, entity.screenY, 0);
                    } else {
                        GLLib.setScaledDraw(true);
                        Game.sheets[14].drawCellScaled(GLLib.graphics, entity.sizeFactor, entity.screenX, entity.screenY,
                                0, Game.zoomPercent);
                        GLLib.setScaledDraw(false);
                    }
                }
            }
            for (GameEntity entity = entityLists[layerIndex]; entity != null; entity = entity.nextEntity) {
                if (entity.effectSprite != null) {
                    entity.effectSprite.setAnchor(entity.screenX + entity.effectOffsetX,
                            entity.screenY + entity.effectOffsetY);
                    entity.effectSprite.setZoom(Game.zoomPercent);
                    GLLib.setScaledDraw(true);
                    entity.effectSprite.draw();
                    GLLib.setScaledDraw(false);
                }
            }
        }
        // These reset once per frame, after every list has been drawn.
        Game.clearPending = false;
        Game.redrawPending = false;
        dirtyRectCount = 0;
    }

    /**
     * Unlinks list heads until each list is empty. unlink moves the head forward through
     * listIndex.
     */
    static void clearAll() {
        for (int i = 0; i < 6; i++) {
            while (entityLists[i] != null) {
                entityLists[i].unlink();
            }
        }
    }

    /**
     * Grants the value of every type 47 drop in list 3 at once by kind, without waiting for the
     * flights. The drops stay linked.
     */
    static void creditDrops() {
        for (GameEntity entity = entityLists[3]; entity != null; entity = entity.nextEntity) {
            if (entity.type == 47) {
                if (entity != null && entity.dropKind == 37) {
                    Game.grantCoins(entity.payload);
                } else if (entity.dropKind == 36) {
                    Game.grantExperience(entity.payload);
                } else if (entity.dropKind == 6) {
                    Game.grantGems(entity.payload);
                } else if (entity.dropKind == 59) {
                    // The payload encoding is the same as in sumItemAmounts. Only ids 1..26 reach
                    // storeItem. Ids 111..116 and larger ids are skipped here.
                    int code = entity.payload & 0xffff;
                    int amount = entity.payload >> 16;
                    if (code == 110) {
                        Game.addSlot(amount);
                    } else if (code == 5) {
                        Game.addTool(amount);
                    } else if ((code < 111 || code > 116) && code > 0 && code <= 26) {
                        Game.storeItem(0, code, amount);
                    }
                }
            }
        }
    }

    /**
     * Chooses the touched list 1 entity an input applies to. A type 54 with a bubble flag wins at
     * once. Otherwise it keeps the last touched type 54 as character and the last other type as
     * other. Types 49 and 52 are sorted into ready (harvest state 5 or timer state 3) and pending
     * until a ready one is found. Game.pressedEntity wins when it is one of these; failing that,
     * the order is ready, character, pending, other.
     */
    static GameEntity pickCurrentEntity() {
        GameEntity other = null;
        GameEntity ready = null;
        GameEntity pending = null;
        GameEntity character = null;
        if (entityLists != null) {
            for (GameEntity head = entityLists[1]; head != null; head = head.nextEntity) {
                if (head.hasFlag(512) && (head.isTouchOnSprite() || head.isTouchInFootprint())) {
                    if (head.type == 54) {
                        if (head.hasFlag(4) || head.hasFlag(16) || head.hasFlag(256)) {
                            return head;
                        }
                        character = head;
                    } else if (head.type != 49 && head.type != 52) {
                        other = head;
                    } else if (ready == null) {
                        boolean harvestReady = head.type == 49 && head.state == 5;
                        boolean timerReady = head.type == 52 && head.state == 3;
                        if (!harvestReady && !timerReady) {
                            pending = head;
                        } else {
                            ready = head;
                        }
                    }
                }
            }
        }
        if (Game.touchMode != -1 && Game.pressedEntity != null) {
            if (Game.pressedEntity == ready) {
                return ready;
            }
            if (Game.pressedEntity == character) {
                return character;
            }
            if (Game.pressedEntity == pending) {
                return pending;
            }
            if (Game.pressedEntity == other) {
                return other;
            }
        }
        if (ready == null) {
            if (character != null) {
                ready = character;
            } else if (pending != null) {
                ready = pending;
            } else {
                ready = other;
            }
        }
        return ready;
    }

    // Layer in the high bits, y below: deeper entities draw later.
    private int computeSortKey() {
        // Example: layer 11 and y 300 give (11 << 20) + 300 = 11534636. y must stay within
        // 0..1048575 for the layer to dominate; a larger or negative y falls into a neighbouring
        // layer's range.
        return (layer << 20) + y;
    }

    /**
     * Starts the type 23 replay sequence: phase 1, origin from type 50 id 18, sound 30 and at most
     * four replays. It reuses an existing type 23 entity or creates one, and plays animation 1 of
     * sheet 13 once.
     */
    static void startCountdown() {
        Game.phase = 1;
        GameEntity[] found = new GameEntity[1];
        collectByKindAndId(1, 50, 18, found, 1);
        if (found[0] != null) {
            spawnOriginX = found[0].x;
            spawnOriginY = found[0].y;
        }
        Game.playSound(30);
        spawnAttempts = 0;
        spawnAttemptsMax = 4;
        if (countByType(1, 23) > 0) {
            GameEntity[] list = new GameEntity[1];
            collectByKind(1, 23, list, 1);
            SpriteSheet sheet = Game.sheets[13];
            list[0].sprite = new SpriteInstance(sheet, list[0].x, list[0].y);
            list[0].sprite.play(1, 1);
        } else {
            GameEntity created = createEntity(23, 1,
                    new int[]{spawnOriginX * 100 / Game.zoomPercent, spawnOriginY * 100 / Game.zoomPercent, 255});
            SpriteSheet sheet = Game.sheets[13];
            created.sprite = new SpriteInstance(sheet, created.x, created.y);
            created.sprite.play(1, 1);
        }
    }

    /**
     * merchantSparkles -1 makes the prompt repeat until the music ends.
     */
    static void startPrompt() {
        // Sets phase 2, loads sheet 85 if needed, calls Game.playMusic(11, false) and sets
        // merchantActive. The type 24 entity, reused or created at the view centre, gets a
        // one-shot of animation 0.
        Game.phase = 2;
        merchantSparkles = -1;
        if (Game.sheets[85] == null) {
            Game.createSprite(0, 85, 15, 0, 24, 0, -1);
            Game.loadSpriteFile("/9");
            Game.setSpriteReady(0);
            Game.finishSprite();
        }
        Game.playMusic(11, false);
        merchantActive = true;
        if (countByType(1, 24) > 0) {
            GameEntity[] list = new GameEntity[1];
            collectByKind(1, 24, list, 1);
            SpriteSheet sheet = Game.sheets[85];
            list[0].sprite = new SpriteInstance(sheet, list[0].x, list[0].y);
            list[0].sprite.play(0, 1);
        } else {
            GameEntity created = createEntity(24, 1, new int[]{
                    (Game.focusEntity.x + (GLLib.viewWidth >> 1)) * 100 / Game.zoomPercent,
                    (Game.focusEntity.y + (GLLib.viewHeight >> 1)) * 100 / Game.zoomPercent,
                    255});
            SpriteSheet sheet = Game.sheets[85];
            created.sprite = new SpriteInstance(sheet, created.x, created.y);
            created.sprite.play(0, 1);
        }
    }

    /**
     * Shows or hides type 50 entities in list 1 by level. Ids 0, 2, 3, 4, 5, 6 and 8 appear from
     * levels 2, 1, 3, 5, 6, 7 and 9, and ids 1 and 7 switch sprite at levels 4 and 8. Outside mode
     * 0 the level counts as 0. markDirty runs first, so the old frame area is redrawn.
     */
    static void updateBadges() {
        GameEntity entity = entityLists[1];
        int level = Game.mode == 0 ? Game.level : 0;
        while (entity != null) {
            if (entity.type == 50) {
                switch (entity.entityId) {
                    case 0:
                        entity.markDirty();
                        if (level < 2) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 1:
                        entity.markDirty();
                        if (level < 4) {
                            entity.spriteId = 128;
                            entity.spriteFrame = 1;
                        } else {
                            entity.spriteId = 130;
                            entity.spriteFrame = 0;
                        }
                        break;
                    case 2:
                        entity.markDirty();
                        if (level <= 0) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 3:
                        entity.markDirty();
                        if (level < 3) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 4:
                        entity.markDirty();
                        if (level < 5) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 5:
                        entity.markDirty();
                        if (level < 6) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 6:
                        entity.markDirty();
                        if (level < 7) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    case 7:
                        entity.markDirty();
                        if (level < 8) {
                            entity.spriteId = 128;
                            entity.spriteFrame = 2;
                        } else {
                            entity.spriteId = 136;
                            entity.spriteFrame = 0;
                        }
                        break;
                    case 8:
                        entity.markDirty();
                        if (level < 9) {
                            entity.clearFlag(8);
                        } else {
                            entity.setFlag(8);
                        }
                        break;
                    default:
                        break;
                }
            }
            entity = entity.nextEntity;
        }
    }

    static GameEntity createAt(int kind, int[] params) {
        return createEntity(kind, 1, params);
    }

    /**
     * True when the touch falls in the footprint centred on the entity's tile. The box starts
     * width / 2 tiles to the left, so width 4 at tile 10 covers tiles 8 to 11. The touch is mapped
     * from view to world with Game.transformPoint, then to tiles.
     */
    private boolean isTouchInFootprint() {
        int[] worldPoint = new int[2];
        int[] tilePoint = new int[2];
        worldPoint[0] = x;
        worldPoint[1] = y;
        Game.worldToTile(worldPoint, tilePoint);
        tilePoint[0] -= width >> 1;
        tilePoint[1] -= height >> 1;
        int[] touchPoint = {Game.touchX, Game.touchY};
        Game.transformPoint(touchPoint, worldPoint);
        Game.worldToTile(worldPoint, touchPoint);
        return touchPoint[0] >= tilePoint[0] && touchPoint[0] < tilePoint[0] + width
                && touchPoint[1] >= tilePoint[1] && touchPoint[1] < tilePoint[1] + height;
    }

    /**
     * Hit test of the touch against the static frame's bounds at the world position, with one unit
     * of slack on each side. bounds[2] and bounds[3] are used as width and height. Entities
     * without a static frame never hit here.
     */
    private boolean isTouchOnSprite() {
        boolean hitTest = true;
        // spriteId must fit in 16 bits. Bit 15 is read as the extra-sheet selector. A frame
        // without rectangles counts as not hittable.
        if (spriteId != -1 && spriteFrame != -1 && (spriteId & ~0xffff) == 0
                && ((spriteId & 0x8000) != 0 ? Game.extraSheets[spriteId & 0x7fff].getFrameRectCount(spriteFrame)
                        : Game.sheets[spriteId].getFrameRectCount(spriteFrame)) > 0) {
            int[] bounds = new int[4];
            int[] touchPoint = new int[2];
            int[] worldPoint = new int[2];
            touchPoint[0] = Game.touchX;
            touchPoint[1] = Game.touchY;
            Game.transformPoint(touchPoint, worldPoint);
            if ((spriteId & 0x8000) != 0) {
                Game.extraSheets[spriteId & 0x7fff].computeBounds(spriteFrame, 0, bounds, 0);
            } else {
                Game.sheets[spriteId].computeBounds(spriteFrame, 0, bounds, 0);
            }
            int hitLeft = x + bounds[0];
            int hitTop = y + bounds[1];
            int hitRight = bounds[2] + hitLeft;
            int hitBottom = bounds[3] + hitTop;
            if (worldPoint[0] + 1 < hitLeft || worldPoint[0] - 1 > hitRight || worldPoint[1] + 1 < hitTop
                    || worldPoint[1] - 1 > hitBottom) {
                hitTest = false;
            }
        } else {
            hitTest = false;
        }
        return hitTest;
    }

    /**
     * Moves one frame toward targetX, targetY. While a path is active, the goal is a point on a
     * quadratic curve through the first three path points, evaluated at pathRemaining. When
     * pathRemaining reaches zero the curve ends and pathSteps clears.
     */
    private void moveStep() {
        int[] dstWorld = {targetX, targetY};
        int[] tilePoint = new int[2];
        int[] worldPoint = new int[2];
        if (walkPath != null && pathSteps > 0) {
            int[] cx = new int[3];
            int[] cy = new int[3];
            for (int i = 0; i < 3; i++) {
                tilePoint[0] = walkPath.getPathX(i);
                tilePoint[1] = walkPath.getPathY(i);
                Game.tileToWorld(tilePoint, worldPoint);
                cx[i] = worldPoint[0];
                cy[i] = worldPoint[1];
            }
            if (type == 42) {
                // Type 42 counts down by FrameClock.curveStep each frame. Type 54 counts down by a
                // fixed 5.
                pathRemaining -= FrameClock.curveStep;
            } else if (type == 54) {
                pathRemaining -= 5;
            }
            if (pathRemaining <= 0) {
                pathSteps = 0;
            } else {
                // Follow a curve through the first three path points.
                GLLib.quadBezier(cx[0], cy[0], cx[1], cy[1], cx[2], cy[2], pathRemaining);
                dstWorld[0] = GLLib.curveX;
                dstWorld[1] = GLLib.curveY;
                if (type == 42) {
                    faceTarget();
                }
            }
        }
        int dx = dstWorld[0] - x;
        int dy = dstWorld[1] - y;
        int distance = GLLib.sqrt(dx * dx + dy * dy);
        // At the goal, a finished curve also snaps the entity to the target.
        if (distance == 0) {
            x = dstWorld[0];
            y = dstWorld[1];
            if (pathRemaining <= 0) {
                x = targetX;
                y = targetY;
            }
        } else {
            // Speed is in 8.8 fixed point: moveSpeed 150 and frameTime 40 give 1536, which is six
            // units. For dx 30 and dy 40 (distance 50) the steps are 921 >> 8 = 3 and 1228 >> 8 =
            // 4. An axis whose step would pass its goal, or rounds to 0, lands on the goal.
            int speed = (moveSpeed * GLLib.frameTime << 8) / 1000;
            int stepX = dx * speed / distance >> 8;
            int stepY = speed * dy / distance >> 8;
            if ((stepX < 0 ? -stepX : stepX) < (dx < 0 ? -dx : dx) && stepX != 0) {
                x += stepX;
            } else {
                x = dstWorld[0];
            }
            if ((stepY < 0 ? -stepY : stepY) < (dy < 0 ? -dy : dy) && stepY != 0) {
                y += stepY;
            } else {
                y = dstWorld[1];
            }
        }
    }

    /**
     * True when the world position, mapped to view space, lies within 100 units outside the view
     * on every side.
     */
    private boolean isOnScreen() {
        int[] worldPoint = new int[2];
        int[] screenPoint = new int[2];
        worldPoint[0] = x;
        worldPoint[1] = y;
        Game.toCameraSpace(worldPoint, screenPoint);
        return screenPoint[0] > -100 && screenPoint[0] < GLLib.viewWidth + 100 && screenPoint[1] >= -100
                && screenPoint[1] < GLLib.viewHeight + 100;
    }

    /**
     * Sets flag 1024 on all type 49 and 52 entities in list 1. The next harvest or timer
     * collection adds one to the item count and clears the flag.
     */
    static void markExtraYield() {
        GameEntity entity = entityLists[1];
        while (entity != null) {
            if (entity.type == 49 || entity.type == 52) {
                entity.setFlag(1024);
            }
            entity = entity.nextEntity;
        }
    }

    /**
     * Promotes a flag 32 entity to the next table 0 row (entityId + 1) and reloads its numbers
     * from columns 23, 14, 16, 26, 27, 7, 30, 31, 32, 28, 29 and 1. The old kind is tracked before
     * the kind changes. The sheet in column 30 must be loaded, since its frame offsets are read
     * without a check.
     */
    void advanceStage() {
        if (hasFlag(32)) {
            int oldKind = entityKind;
            Game.setSelectedEntity(false, null);
            clearFlag(32);
            entityId++;
            DataTable table = DataTable.tables[0];
            feedAmount = table.rows[entityId][23];
            goalCount = table.rows[entityId][14];
            bonusAmount = table.rows[entityId][16];
            doneCount = 0;
            width = table.rows[entityId][26];
            height = table.rows[entityId][27];
            rewardAmount = table.rows[entityId][7];
            SpriteSheet sheet = Game.sheets[table.rows[entityId][30]];
            palette = table.rows[entityId][31];
            spriteFrame = table.rows[entityId][32];
            animFrameIndex = (short) table.rows[entityId][28];
            effectFrameIndex = (short) table.rows[entityId][29];
            if (sprite != null && sheet != null) {
                sprite.setSheet(sheet);
                sprite.play(0, -1);
            }
            // A one-shot of sheet 13 animation 1 marks the change, 50 units above the entity.
            effectSprite = new SpriteInstance(Game.sheets[13], screenX, screenY - 50);
            effectSprite.play(1, 1);
            if (Game.mode == 0) {
                Game.trackEvent(oldKind, 1, 21);
            }
            entityKind = table.rows[entityId][1];
            if (Game.mode == 0) {
                Game.setLevelId(entityKind);
                Game.setDirty(true);
            }
            // setAnim(2) puts the entity in state 2, so the next update shows the flag 4 bubble.
            resetIdleTimer();
            setAnim(2);
            if (table.rows[entityId][18] != 5 && table.rows[entityId][18] != 110) {
                firstDropCount = table.rows[entityId][17];
            }
            if (table.rows[entityId][21] != 5 && table.rows[entityId][21] != 110) {
                secondDropCount = table.rows[entityId][20];
            }
            Game.playSound(43);
            short animCell = sheet.frameStarts[animFrameIndex];
            animOffsetX = sheet.getCellOffsetX(animCell);
            animOffsetY = sheet.getCellOffsetY(animCell);
            short effectCell = sheet.frameStarts[effectFrameIndex];
            effectX = sheet.getCellOffsetX(effectCell);
            effectY = sheet.getCellOffsetY(effectCell);
            avoidingZone = false;
        }
    }

    /**
     * Spawns the rewards of a harvest or a timer: a coin drop of coinReward, then an item drop,
     * then a chance at a kind 60 drop at x - 60. In mode 0 the item always drops; otherwise only
     * with a free slot and a pass of Game.dropChances[20].
     */
    private void spawnHarvestRewards(boolean wasMoving) {
        int[] params = {0, 0, 14};
        createEntity(47, 3, params).setupItem(x, y, 37, 1000, false, false, coinReward);
        if (Game.mode == 0 || Game.countOwned(5) < Game.getSlotsMax() && GLLib.random(0, 100) < Game.dropChances[20]) {
            GameEntity itemDrop = createEntity(47, 3, params);
            int itemId = itemArg;
            // An itemArg of -1 returns here, which also skips the kind 60 roll below.
            if (itemArg == -1) {
                return;
            }
            int count;
            // The count is 3 for a timer collection and 1 for a harvest, plus 1 with flag 1024.
            // Item 4 with count 2 packs to (2 << 16) | 4 = 131076.
            if (wasMoving) {
                count = 3;
            } else {
                count = 1;
            }
            if (hasFlag(1024)) {
                count++;
            }
            if (wasMoving && Game.screenId == -1) {
                Game.notify(entityKind, count, 14);
            }
            if (Game.screenId == -1) {
                Game.trackEvent(entityKind, count, 14);
            }
            int itemValue = itemId | count << 16;
            itemDrop.setupItem(x, y, 59, 1000, false, true, itemValue);
        }
        if (Game.getPlayerLevel() >= Game.levelThresholds[0] && GLLib.random(0, 100) < Game.dropChances[10]) {
            createEntity(47, 3, params).setupItem(x - 60, y, 60, 2000, false, false, 1);
        }
    }

    /**
     * Sets a target, enters state 1 through setState and plans a path. For type 42, moveAlongPath
     * may then move x and y directly.
     */
    final void setTargetPath(int worldX, int worldY) {
        targetX = worldX;
        targetY = worldY;
        setState(1);
        moveAlongPath(targetX, targetY);
    }

    /**
     * A target over 180 units away on either axis is first approached by 80 percent: from x 0
     * toward 400, the entity jumps to 320.
     */
    final void setTargetSnap(int worldX, int worldY) {
        targetX = worldX;
        targetY = worldY;
        if (Math.abs(targetX - x) > 180 || Math.abs(targetY - y) > 180) {
            x += (targetX - x) * 80 / 100;
            y += (targetY - y) * 80 / 100;
        }
        setState(1);
    }

    /**
     * Also moves the origin of sprite layer 0, as the type 13 entity does.
     */
    final void setPosition(int worldX, int worldY) {
        x = worldX;
        y = worldY;
        SpriteInstance.setLayerOrigin(0, x, y);
    }

    /**
     * Walks straight without a path. The curve state is cleared, and setAnim(1) picks the walking
     * animation and state 1.
     */
    final void setTargetImmediate(int worldX, int worldY) {
        targetX = worldX;
        targetY = worldY;
        walkPath = null;
        pathSteps = 0;
        pathRemaining = 0;
        setAnim(1);
    }

    final void setTargetWalk(int worldX, int worldY) {
        targetX = worldX;
        targetY = worldY;
        setAnimState(1);
    }

    /**
     * Turns a type 47 entity into a drop of the given kind at the given world point. Kind 59 takes
     * its sprite from Game.itemSprites and Game.itemFrames by the low 16 bits of param. Kind 60
     * picks an index, uses sheet 108 + index / 4 and frame index % 4 (index 9 gives sheet 110,
     * frame 1), and loads that sheet. Other kinds use extra sheet 1 with the kind as the frame.
     */
    final void setupItem(int startWorldX, int startWorldY, int kind, int duration, boolean bounced, boolean bounceRight,
            int param) {
        dropKind = kind;
        startX = startWorldX;
        startY = startWorldY;
        screenX = startX;
        screenY = startY;
        animDuration = duration;
        animTick = 0;
        this.bounced = bounced;
        this.bounceRight = bounceRight;
        payload = param;
        if (kind == 59) {
            int rewardIndex = payload & 0xffff;
            Game.log("itemIndex : " + rewardIndex);
            spriteId = Game.itemSprites[rewardIndex] | 0x8000;
            spriteFrame = Game.itemFrames[rewardIndex];
        } else if (kind == 60) {
            int stickerIndex = Game.pickItemIndex();
            int stickerSheet = stickerIndex / 4 + 108;
            spriteId = stickerSheet | 0x8000;
            spriteFrame = stickerIndex % 4;
            Game.createSprite(1, stickerSheet, 1, 0, 24, 0, -1);
            Game.loadSpriteFile("/11");
            Game.setSpriteReady(1);
            Game.finishSprite();
        } else {
            // 32769 is 0x8000 | 1, which selects extra sheet 1.
            spriteId = 32769;
            spriteFrame = dropKind;
        }
        // The bounce restarts at bounce 1 with a drift rate of 4.
        flyTime = 0;
        flyTimeAcc = 0;
        flyGravity = 4;
        bounces = 1;
    }

    /**
     * markDirty runs before the bits change, so a mask that includes 8 records the current frame
     * area.
     */
    final void setFlag(int bit) {
        if ((bit & 8) != 0) {
            markDirty();
        }
        flags |= bit;
    }

    final void clearFlag(int bit) {
        if ((bit & 8) != 0) {
            markDirty();
        }
        flags &= ~bit;
    }

    /**
     * Requires every bit of the mask, so hasFlag(0) is always true.
     */
    final boolean hasFlag(int bit) {
        return (flags & bit) == bit;
    }

    /**
     * Plays the animation for a mode and stores the mode. Mode 0 loops animation 2. Mode 1 loops 0
     * when the target is below and 1 otherwise, with sound 53. Mode 2 plays, with loop 1, the
     * action chosen by Game.opModes[Game.opIndex]. Mode 3 plays animation 7 with a loop value of
     * 3, and other modes loop 0. The sprite must exist.
     */
    final void setState(int mode) {
        int loop = 3;
        int anim;
        switch (mode) {
            case 0:
                loop = -1;
                anim = 2;
                break;
            case 1:
                if (targetX > x) {
                    movedLeft = false;
                    if (targetY > y) {
                        movedUp = false;
                        anim = 0;
                    } else {
                        movedUp = true;
                        anim = 1;
                    }
                } else {
                    movedLeft = true;
                    if (targetY > y) {
                        movedUp = false;
                        anim = 0;
                    } else {
                        movedUp = true;
                        anim = 1;
                    }
                }
                Game.playSound(53);
                loop = -1;
                break;
            case 2: {
                int sound;
                // Each op mode gives a sound and a value that becomes the animation index. Op mode
                // 4 also clears the facing, so the sprite is mirrored.
                switch (Game.opModes[Game.opIndex]) {
                    case 0:
                        sound = 46;
                        loop = 4;
                        break;
                    case 1:
                        sound = 39;
                        loop = 4;
                        break;
                    case 2:
                        // Sound 22 when the op entity's id is 0, 51 or 52, otherwise 40.
                        sound = Game.opEntities[Game.opIndex] != null
                                && (Game.opEntities[Game.opIndex].entityId == 0
                                        || Game.opEntities[Game.opIndex].entityId == 51
                                        || Game.opEntities[Game.opIndex].entityId == 52) ? 22
                                : Game.opEntities[Game.opIndex] != null
                                        && (Game.opEntities[Game.opIndex].entityId == 1
                                                || Game.opEntities[Game.opIndex].entityId == 53
                                                || Game.opEntities[Game.opIndex].entityId == 54) ? 40
                                        : 40;
                        break;
                    case 3:
                        loop = 6;
                        sound = 35;
                        break;
                    case 4:
                        sound = 31;
                        movedUp = false;
                        movedLeft = false;
                        loop = 4;
                        break;
                    case 5:
                        sound = 31;
                        break;
                    case 6:
                        sound = 22;
                        break;
                    default:
                        sound = 53;
                        loop = 2;
                        break;
                }
                Game.playSound(sound);
                anim = loop;
                loop = 1;
                break;
            }
            case 3:
                anim = 7;
                break;
            default:
                loop = -1;
                anim = 0;
                break;
        }
        state = mode;
        // The sprite is mirrored when movedLeft equals movedUp, that is when moving right and down
        // or left and up.
        boolean canMirror = !(movedLeft || movedUp) || (movedLeft && movedUp);
        sprite.play(anim, loop);
        if (canMirror) {
            sprite.setFlip(2);
        } else {
            sprite.setFlip(0);
        }
    }

    /**
     * Copies the pending Game.arg values into this entity once. The loaded flag blocks further
     * copies until setHarvestState(1) or a failed purchase clears it.
     */
    final void loadHarvestArgs(int harvestType) {
        if (!loaded) {
            loaded = true;
            entityId = (char) harvestType;
            itemArg = Game.argItem;
            durationSeconds = Game.argDuration;
            coinReward = Game.argCoins;
            coinPrice = Game.argCoinPrice;
            gemPrice = Game.argGemPrice;
            entityId = Game.argEntityId;
            entityKind = Game.argKind;
            spriteId = Game.argSpriteId;
            timerByte = Game.argTimerByte;
        }
    }

    /**
     * Moves a plot between states, marking the old frame dirty first. State 1 is empty, with no
     * frame, id or args. State 3 starts growing at frame 0, records the start time and removes the
     * bubble. States 4 and 5 show frames 1 and 2 on layer 12. Every state sets animId 6, frame 0.
     * A layer change only affects list order after resortEntities.
     */
    final void setHarvestState(int newState) {
        markDirty();
        state = newState;
        switch (state) {
            case 1:
                spriteId = -1;
                spriteFrame = -1;
                entityId = 0;
                loaded = false;
                layer = 11;
                break;
            case 3:
                spriteFrame = 0;
                startTimeMs = Game.nowMs();
                layer = 11;
                removeLinked();
                break;
            case 4:
                spriteFrame = 1;
                layer = 12;
                break;
            case 5:
                spriteFrame = 2;
                layer = 12;
                break;
            case 8:
                layer = 11;
                break;
            default:
                break;
        }
        animId = 6;
        animFrame = 0;
    }

    /**
     * Timer states: 2 restarts the clock at frame 0, and 3 clears flag 32 and shows frame 1. Both
     * mark the old frame dirty first.
     */
    final void setTimerState(int mode) {
        markDirty();
        state = mode;
        switch (state) {
            case 2:
                craftStartMs = Game.nowMs();
                spriteFrame = 0;
                break;
            case 3:
                clearFlag(32);
                spriteFrame = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Plays the animation for a type 54 mode and stores the mode. It sets flag 1, which modes 3
     * and 7 then clear. Mode 0 idles with a loop value from GLLib.random(1, 5). Mode 1 walks with
     * animation 3 heading down and 4 heading up, or 8 and 9 with flag 32. Flag 32 also swaps idle
     * 0 for 5, and animation 1 for 6 in mode 3.
     */
    final void setAnim(int mode) {
        int loop = 5;
        setFlag(1);
        int flip;
        int anim;
        switch (mode) {
            case 0:
                anim = hasFlag(32) ? 5 : 0;
                loop = GLLib.random(1, 5);
                flip = 0;
                break;
            case 1: {
                if (!hasFlag(32)) {
                    loop = 0;
                }
                int walkAnim;
                if (targetX > x) {
                    if (targetY > y) {
                        walkAnim = 3;
                        flip = 1;
                    } else {
                        walkAnim = 4;
                        flip = 0;
                    }
                } else if (targetY > y) {
                    walkAnim = 3;
                    flip = 0;
                } else {
                    walkAnim = 4;
                    flip = 1;
                }
                // Without flag 32 loop is 0 here, so anim is the plain walk index. With flag 32,
                // loop is still 5 and is added.
                anim = loop + walkAnim;
                loop = -1;
                break;
            }
            case 3:
                clearFlag(1);
                anim = hasFlag(32) ? 6 : 1;
                loop = 3;
                flip = 0;
                break;
            case 4:
                if (hasFlag(32)) {
                    flip = 0;
                    anim = 5;
                    loop = -1;
                    break;
                }
                flip = 0;
                loop = -1;
                anim = 0;
                break;
            case 7:
                clearFlag(1);
                anim = hasFlag(32) ? 5 : 0;
                flip = 0;
                break;
            default:
                flip = 0;
                loop = -1;
                anim = 0;
                break;
        }
        // setAnimation is told whether the animation is unchanged.
        boolean sameAnim = sprite.getAnimId() == anim;
        state = mode;
        sprite.setAnimation(anim, loop, sameAnim);
        if (flip != 0) {
            sprite.setFlip(2);
        } else {
            sprite.setFlip(0);
        }
    }

    /**
     * Replaces the bubble: the previous linked entity is removed, the flag is set and a new type
     * 33 bubble is attached. It uses frame 14 for bit 4, 13 for 16, 12 for 256 and 0 otherwise.
     * Bit 4 is ignored outside mode 0.
     */
    final void showBubble(int bit) {
        if (Game.mode == 0 || bit != 4) {
            removeLinked();
            setFlag(bit);
            int bubbleFrame = bit == 4 ? 14 : bit == 16 ? 13 : bit == 256 ? 12 : 0;
            attachChild(createEntity(33, 1, new int[]{x, y, 150, 10, bubbleFrame, -37, -94, 0, 1}));
        }
    }

    /**
     * Removes the entity from its list and resets its links and listIndex, after marking a static
     * frame dirty. For a head, the list head moves to the next node.
     */
    final void unlink() {
        if (hasFlag(16777216)) {
            markDirty();
        }
        if (prevEntity != null) {
            prevEntity.nextEntity = nextEntity;
        } else if (listIndex >= 0) {
            entityLists[listIndex] = nextEntity;
        }
        if (nextEntity != null) {
            nextEntity.prevEntity = prevEntity;
        }
        listIndex = -1;
        nextEntity = null;
        prevEntity = null;
    }

    /**
     * No zoom is applied here; drawing code scales at draw time.
     */
    final void updateScreenPos() {
        screenX = x + hitOffsetX - Game.focusEntity.x;
        screenY = y + hitOffsetY - Game.focusEntity.y;
    }

    /**
     * Turns the sprite toward the target with a looping animation 0 when heading down or 1 when
     * heading up, mirrored as in setState.
     */
    final void faceTarget() {
        int anim;
        if (targetX > x) {
            movedLeft = false;
            if (targetY > y) {
                movedUp = false;
                anim = 0;
            } else {
                movedUp = true;
                anim = 1;
            }
        } else {
            movedLeft = true;
            if (targetY > y) {
                movedUp = false;
                anim = 0;
            } else {
                movedUp = true;
                anim = 1;
            }
        }
        boolean canMirror = !(movedLeft || movedUp) || (movedLeft && movedUp);
        sprite.play(anim, -1);
        if (canMirror) {
            sprite.setFlip(2);
        } else {
            sprite.setFlip(0);
        }
    }

    /**
     * Handles a short tap (touch duration below 50, no Game.touchDownLock) unless the state is 3.
     * A release on a walkable tile plans a path there and returns true. A release on an unowned
     * zone in mode 0 opens the zone offer, and holding on a locked zone records a pending offer.
     * All other cases return false.
     */
    final boolean handleTap() {
        boolean handled = false;
        if (state != 3) {
            if (Game.touchDownLock == 0 && Game.getTouchDuration() < 50) {
                int[] world = new int[2];
                // The first pointer is read from pointerX and pointerY when more than one touch is
                // active, from touchX and touchY otherwise, and is -1 when touch is off.
                int[] tile = {
                        GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1,
                        GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1};
                Game.transformPoint(tile, world);
                Game.worldToTile(world, tile);
                if (GLLib.pointerReleased(0) && Game.touchMode == -1) {
                    if (Game.isWalkable(tile[0], tile[1])) {
                        int touchX = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1;
                        int touchY = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1;
                        int[] dest = new int[2];
                        Game.transformPoint(new int[]{touchX, touchY}, dest);
                        setTargetPath(dest[0], dest[1]);
                        return true;
                    }
                    if (Game.mode == 0 && Game.getZoneAt(tile[0], tile[1]) > 0) {
                        int zone = Game.getZoneAt(tile[0], tile[1]);
                        if (zone > 0 && !Game.ownedZones[zone] && Game.screenId == -1
                                && Game.isUnlocked(Game.unlockIds[0]) && Game.isUnlocked(Game.unlockIds[1])) {
                            Game.offeredZone = zone;
                            Game.showScreen(Game.ZONE_OFFER);
                        }
                        return false;
                    }
                } else if (Game.mode == 0 && GLLib.pointerHeld(0)
                        && !Game.isZoneUnlocked(Game.getZoneAt(tile[0], tile[1]))
                        && Game.getZoneAt(tile[0], tile[1]) > 0 && Game.touchMode == -1
                        && Game.isUnlocked(Game.unlockIds[0]) && Game.isUnlocked(Game.unlockIds[1])) {
                    int zone = Game.getZoneAt(tile[0], tile[1]);
                    if (Game.getZoneAt(tile[0], tile[1]) > 0 && Game.screenId == -1) {
                        Game.offeredZone = zone;
                        Game.zoneOfferPending = true;
                    }
                }
            }
            handled = false;
        }
        return handled;
    }

    /**
     * Moves this entity in state 0. A press records the start, and a drag moves the entity
     * opposite to the finger, scaled by 100 / zoom. A release may start a fling, and two held
     * pointers pinch-zoom. Example: moving the finger 30 left at zoom 50 raises x by 60.
     */
    final void handleDrag() {
        if (state == 0) {
            if (GLLib.pointerPressed(0)) {
                dragStartX = x;
                dragStartY = y;
                dragTouchStartX = Game.touchX;
                dragTouchStartY = Game.touchY;
                touchActive = true;
            } else if (!pinchActive && GLLib.pointerDragged(0) && touchActive && !Game.dragLocked) {
                x = dragStartX + (dragTouchStartX - Game.touchX) * 100 / Game.zoomPercent;
                y = dragStartY + (dragTouchStartY - Game.touchY) * 100 / Game.zoomPercent;
                if (Game.pendingChoice == 0 && !Game.dragLocked) {
                    Game.pendingChoice = -1;
                    Game.openPrompt(false, 0, Game.promptId);
                }
            } else if (GLLib.pointerReleased(0)) {
                // A fling needs a press longer than 50 and some drag movement. Segments longer
                // than 200 keep the old fling values.
                if (touchActive && Game.getTouchDuration() > 50
                        && ((Game.dragX - Game.prevDragX < 0 ? -(Game.dragX - Game.prevDragX)
                                : Game.dragX - Game.prevDragX) > 0
                                || (Game.dragY - Game.prevDragY < 0 ? -(Game.dragY - Game.prevDragY)
                                        : Game.dragY - Game.prevDragY) > 0)) {
                    int deltaX = Game.dragX - Game.prevDragX;
                    int deltaY = Game.dragY - Game.prevDragY;
                    float segLen = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // The fling follows the last drag segment. On a 480 by 320 view the diagonal
                    // is about 577. A 60 unit segment with Game.inertia 0 gives a speed of 100 *
                    // 60 / 577 ≈ 10.4 and a friction of (1 - 0.104) * 0.5 ≈ 0.45.
                    flingDirX = deltaX / segLen;
                    flingDirY = deltaY / segLen;
                    if (!(segLen > 200.0F)) {
                        float diag = (float) Math.sqrt((float) GLLib.viewWidth * GLLib.viewWidth
                                + (float) GLLib.viewHeight * GLLib.viewHeight);
                        // inertiaFactor is (1000 - inertia) / 1000, clamped to 0..1, so an inertia
                        // of 1000 or more gives a fling speed of 0.
                        float inertiaFactor = (1000 - Game.inertia) / 1000.0F;
                        inertiaFactor = inertiaFactor < 0.0F ? 0.0F : inertiaFactor > 1.0F ? 1.0F : inertiaFactor;
                        flingSpeed = inertiaFactor * (100.0F * segLen / diag);
                        flingFriction = (1.0F - segLen / diag) * 0.5F;
                    }
                }
                touchActive = false;
            }
            if (GLLib.pointerHeld(0) && GLLib.pointerHeld(1)) {
                int halfW = GLLib.viewWidth >> 1;
                int halfH = GLLib.viewHeight >> 1;
                int firstX = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[0] : GLLib.touchX : -1;
                int secondX = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerX[1] : GLLib.touchX : -1;
                int firstY = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[0] : GLLib.touchY : -1;
                int secondY = GameConfig.touchEnabled ? GameConfig.activeTouches > 1 ? GLLib.pointerY[1] : GLLib.touchY : -1;
                // At the start of a pinch, the zoom, the separations and the world point at the
                // view centre are stored. Later frames rebuild x and y so that this centre point
                // stays fixed as the zoom changes.
                if (!pinchActive) {
                    pinchActive = true;
                    startZoom = Game.zoomPercent;
                    pinchStartX = Math.abs(firstX - secondX);
                    pinchStartY = Math.abs(firstY - secondY);
                    dragStartX = x + halfW * 100 / Game.zoomPercent;
                    dragStartY = y + halfH * 100 / Game.zoomPercent;
                }
                int deltaX = Math.abs(firstX - secondX);
                int deltaY = Math.abs(firstY - secondY);
                int zoomOriginal = Game.zoomPercent;
                // Pinch zoom, clamped to 50..100 percent; slower on larger screens.
                if (GameConfig.screenWidth < 800 && GameConfig.screenHeight < 480) {
                    // Zoom changes by half the change in separation on each axis, so separation
                    // growing by 40 horizontally raises zoom by 20 percent. On larger screens it
                    // changes by a tenth, so 40 gives 4.
                    int zoom = startZoom + (int) ((deltaX - pinchStartX) * 0.5) + (int) ((deltaY - pinchStartY) * 0.5);
                    Game.zoomPercent = zoom < 50 ? 50 : zoom > 100 ? 100 : zoom;
                } else {
                    int zoom = startZoom + (int) ((deltaX - pinchStartX) * 0.1) + (int) ((deltaY - pinchStartY) * 0.1);
                    Game.zoomPercent = zoom < 50 ? 50 : zoom > 100 ? 100 : zoom;
                }
                if (zoomOriginal != Game.zoomPercent) {
                    x = dragStartX - halfW * 100 / Game.zoomPercent;
                    y = dragStartY - halfH * 100 / Game.zoomPercent;
                }
            } else if (pinchActive) {
                pinchActive = false;
                touchActive = false;
            }
        }
    }

    /**
     * While dragging in state 0 with the touch within 40 units of an edge, moves the entity by
     * GLLib.frameTime units per frame toward that edge.
     */
    final void edgeScroll() {
        if (state == 0 && GLLib.pointerDragged(0)) {
            if (Game.touchX < 40) {
                x -= GLLib.frameTime * 1;
            } else if (Game.touchX > GLLib.viewWidth - 40) {
                x += GLLib.frameTime * 1;
            }
            if (Game.touchY < 40) {
                y -= GLLib.frameTime * 1;
            } else if (Game.touchY > GLLib.viewHeight - 40) {
                y += GLLib.frameTime * 1;
            }
        }
    }

    /**
     * Applies per-frame motion, then pushes x, y and the zoom to sprite layer 0. State 0 applies
     * and decays the fling and clamps to the map. State 1 covers the share of the remaining
     * distance that keeps the timed move on schedule.
     */
    final void stepMotion() {
        int percent = 100;
        if (state == 0) {
            if (flingSpeed > 1.0F) {
                x -= (int) (flingDirX * flingSpeed);
                y -= (int) (flingDirY * flingSpeed);
                // Decay is proportional to frame time: speed 10 with friction 0.45 and frameTime
                // 40 drops to 10 - 10 * 0.45 * 0.4 = 8.2. Flinging stops once the speed is 1 or
                // less.
                flingSpeed -= flingSpeed * flingFriction * (GLLib.frameTime / 100.0F);
            }
            // The upper clamp is the map size minus the visible world size at the current zoom.
            int maxX = mapWidth - GLLib.viewWidth * 100 / Game.zoomPercent;
            int maxY = mapHeight - GLLib.viewHeight * 100 / Game.zoomPercent;
            if (x < 0) {
                x = 0;
            } else if (x > maxX) {
                x = maxX;
            }
            if (y < 0) {
                y = 0;
            } else if (y > maxY) {
                y = maxY;
            }
        } else if (state == 1) {
            moveTimeLeft -= GLLib.frameTime;
            int[] center = new int[2];
            Game.transformPoint(new int[]{GLLib.viewWidth >> 1, GLLib.viewHeight >> 1}, center);
            // The offset runs from the world point at the view centre to the target.
            int dx = targetX - center[0];
            int dy = targetY - center[1];
            if (moveTimeLeft > 0) {
                // Each frame covers frameTime / moveTimeLeft of the rest, so 40 ms with 200 ms
                // left moves 20 percent. When time runs out, percent stays 100, the last step
                // lands exactly on the target, and the state returns to 0.
                int stepPercent = GLLib.frameTime * 100 / moveTimeLeft;
                if (stepPercent <= 100) {
                    percent = stepPercent;
                }
            } else {
                moveTimeLeft = 0;
                state = 0;
            }
            int dxPart = dx * percent / 100;
            int dyPart = percent * dy / 100;
            x = dxPart + x;
            y = dyPart + y;
        }
        SpriteInstance.setLayerOrigin(0, x, y);
        SpriteInstance.layerZoom = Game.zoomPercent;
    }

    /**
     * Starts a timed move that stepMotion performs over duration milliseconds.
     */
    final void setMoveTarget(int worldX, int worldY, int duration) {
        targetX = worldX;
        targetY = worldY;
        state = 1;
        moveTimeLeft = duration;
    }

    /**
     * Selects this entity through Game.selectEntity, enters state 1 and restarts a looping
     * animation 0 on the existing sprite.
     */
    final void activate() {
        Game.selectEntity(this);
        state = 1;
        sprite.play(0, -1);
        spriteFrame = 0;
    }

    final boolean isMoving() {
        return targetX != x || targetY != y;
    }

    /**
     * Completes the running timer at once, by type. A plot goes to state 5, and a flag 32 entity
     * advances its stage. Other type 54 entities get an idle duration of 0, so the idle check can
     * expire on the next update. A type 52 timer goes to state 3, and a type 50 entity's reward
     * wait is measured from 0.
     */
    final void finishTimer() {
        if (type == 49) {
            durationSeconds = 0;
            setHarvestState(5);
        } else if (type == 54) {
            if (hasFlag(32)) {
                workDuration = 0;
                advanceStage();
            } else {
                idleDuration = 0;
            }
            Game.hudPercent = 100;
            Game.hudTimeText = "0:0:0";
        } else if (type == 52) {
            setTimerState(3);
        } else if (type == 50) {
            lastRewardSec = 0L;
        }
    }

    /**
     * Maps entityKind ranges to a table and column, with entityId as the row. 1000-1999 and
     * 10000-10999 read table 3 column 30. 2000-2999 read table 0 column 11 with flag 2048, else
     * column 10. 3000-3999 read table 2 column 16, and 7000-7999 table 4 column 18. 25000-25999
     * and all other values give 0.
     */
    final int getRewardValue() {
        int value = 0;
        int id = entityKind;
        switch (id >= 1000 && id < 2000 || id >= 10000 && id < 11000 ? 50
                : id >= 2000 && id < 3000 ? 54
                : id >= 3000 && id < 4000 ? 49 : id >= 7000 && id < 8000 ? 20 : id >= 25000 && id < 26000 ? 48 : -1) {
            case 20:
                value = DataTable.tables[4].rows[entityId][18];
                break;
            case 49:
                value = DataTable.tables[2].rows[entityId][16];
                break;
            case 50:
                value = DataTable.tables[3].rows[entityId][30];
                break;
            case 54: {
                DataTable table = DataTable.tables[0];
                value = hasFlag(2048) ? table.rows[entityId][11] : table.rows[entityId][10];
                break;
            }
            default:
                break;
        }
        return value;
    }

    /**
     * The reward value is read before unlinking or resetting the state. Game.freeFootprint is
     * called only for entities with flag 2.
     */
    final void collect() {
        int rewardValue;
        // A harvest that is growing keeps its plot and resets to empty. Other entities are
        // removed. Both spawn an experience drop of the reward value.
        if (type == 49) {
            if (state != 3 && state != 4) {
                if (hasFlag(2)) {
                    Game.freeFootprint(this);
                }
                rewardValue = getRewardValue();
                unlink();
            } else {
                rewardValue = getRewardValue();
                setHarvestState(1);
                entityKind = Game.lastSpawnIds[0];
                clearFlag(1024);
            }
        } else {
            if (hasFlag(2)) {
                Game.freeFootprint(this);
            }
            rewardValue = getRewardValue();
            unlink();
        }
        removeLinked();
        createEntity(47, 3, new int[]{0, 0, 14}).setupItem(x, y, 36, 1000, false, false, rewardValue);
    }

    /**
     * Category codes: 2 for type 20, 1 for 50, 4 for 52, 3 for 54, and -1 otherwise.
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
     * Marks the linked entity for removal without clearing the reference. updateAll unlinks it on
     * the next frame, which is why callers test parentEntity.type == -1 to detect a dead link.
     */
    final void removeLinked() {
        if (parentEntity != null) {
            parentEntity.type = -1;
        }
    }

    /**
     * Marks both static frames; markDirtyRect skips negative references.
     */
    final void markDirty() {
        markDirtyRect(animId, animFrame);
        markDirtyRect(spriteId, spriteFrame);
    }

    /**
     * Ignored while screens 1 to 3 or 32 to 36 are open. In state 5, action choice 1 is made
     * before confirming.
     */
    final boolean tryConfirmAction() {
        boolean handled;
        if (Game.screenId != 1 && Game.screenId != 2 && Game.screenId != 3
                && (Game.screenId < 32 || Game.screenId > 36)) {
            if (state == 5) {
                Game.chooseAction(1);
            }
            handled = confirmAction();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Confirms the pending action on a plot. In state 1 with choice 0 it plants: after a level
     * check, prices come from the Game.arg values, and a payable price calls Game.applyUse(0).
     * Otherwise a message shows the shortfall; a price of 500 with 320 coins owned shows 180.
     * State 1 returns true even when the level is too low.
     */
    final boolean confirmAction() {
        if (Game.screenId == 4 || Game.screenId == 7 || Game.screenId == 44) {
            Game.skipFlag = true;
        }
        boolean handled;
        if (state == 1 && Game.pendingChoice == 0) {
            if (Game.requiredLevel <= Game.getPlayerLevel()) {
                if (Game.screenId == 45) {
                    Game.argEntityId = 1;
                }
                loadHarvestArgs(Game.argEntityId);
                if (Game.argCoinPrice > 0 && Game.canAffordCoins(Game.argCoinPrice)
                        || Game.argGemPrice > 0 && Game.canAffordGems(Game.argGemPrice)) {
                    Game.applyUse(0, this);
                    if (Game.screenId == 5 || Game.screenId == 8) {
                        Game.returnToMenu = false;
                    }
                } else {
                    Game.msgType = -1;
                    if (Game.argCoinPrice > 0) {
                        String text = Game.getString(379);
                        Game.msgText = Game.format(text == null ? "" : text, "%d",
                                Game.formatNumber(Game.argCoinPrice - Game.getCoinsOwned(), Game.numberUnits, " "));
                        Game.msgType = 19;
                        Game.msgFlag = false;
                    } else if (Game.argGemPrice > 0) {
                        String text = Game.getString(381);
                        Game.msgText = Game.format(text == null ? "" : text, "%d",
                                Game.formatNumber(Game.argGemPrice - Game.getGemsOwned(), Game.numberUnits, " "));
                        Game.msgType = 20;
                        Game.msgFlag = true;
                    }
                    if (Game.msgType != -1) {
                        Game.showScreen(Game.MESSAGE);
                        Game.msgShown = true;
                    }
                    Game.pendingChoice = -1;
                    loaded = false;
                }
            }
            handled = true;
        } else if (state == 5 && Game.pendingChoice == 1) {
            if ((Game.featureFlags & 2) != 2) {
                handled = false;
            } else if (Game.slotsWarned) {
                handled = false;
            } else if (Game.mode == 0 && Game.countOwned(5) + sumItemAmounts(3) + 1 > Game.getSlotsMax()
                    || Game.mode == 0 && Game.countOwned(5) + Game.pendingSlots + 1 > Game.getSlotsMax()) {
                Game.slotsWarned = true;
                Game.openPrompt(false, 1, Game.promptId);
                Game.showMessage(471, 477, 7, 0);
                handled = false;
            } else {
                Game.applyUse(1, this);
                if (Game.screenId == 5) {
                    Game.returnToMenu = false;
                }
                handled = true;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * In state 1, a pending choice with feature bit 1 makes choice 0. A growing plot (state 3 or
     * 4) with no choice pending and no screen open is selected with sound 46.
     */
    final boolean handleSelect() {
        boolean actionHandled = false;
        if (Game.screenId != 38) {
            if (state == 1 && Game.pendingChoice != 0 && (Game.featureFlags & 1) == 1) {
                Game.chooseAction(0);
                actionHandled = true;
            } else if ((Game.screenId < 14 || Game.screenId > 35) && (state == 3 || state == 4)
                    && Game.pendingChoice == -1 && Game.screenId == -1) {
                Game.playSound(46);
                Game.setSelectedEntity(true, this);
            }
        }
        return actionHandled;
    }

    /**
     * Charges coins, or gems if the coin charge is not made and a gem price exists, then starts
     * growing. A failed charge shows the shortfall message and resets the choice and the loaded
     * args.
     */
    final void startHarvest() {
        if (coinPrice > 0 && Game.payCoins(coinPrice) || gemPrice > 0 && Game.payGems(gemPrice)) {
            setHarvestState(3);
            if (Game.screenId == 45) {
                Game.lockCounter++;
            } else if (Game.screenId == 8) {
                Game.lockCounter++;
            } else if (Game.screenId == -1) {
                Game.trackEvent(entityKind, 1, 12);
                lastEventTimeMs = Game.nowMs();
                lastEventId = 12;
            }
        } else {
            Game.msgType = -1;
            if (coinPrice > 0) {
                String text = Game.getString(379);
                Game.msgText = Game.format(text == null ? "" : text, "%d",
                        Game.formatNumber(coinPrice - Game.getCoinsOwned(), Game.numberUnits, " "));
                Game.msgType = 19;
                Game.msgFlag = false;
            } else if (gemPrice > 0) {
                String text = Game.getString(381);
                Game.msgText = Game.format(text == null ? "" : text, "%d",
                        Game.formatNumber(gemPrice - Game.getGemsOwned(), Game.numberUnits, " "));
                Game.msgType = 20;
                Game.msgFlag = true;
            }
            if (Game.msgType != -1) {
                Game.showScreen(Game.MESSAGE);
                Game.msgShown = true;
            }
            Game.pendingChoice = -1;
            loaded = false;
        }
    }

    /**
     * Empties the plot and spawns rewards with count 1. Flag 1024 is cleared only after
     * spawnHarvestRewards has used it.
     */
    final void harvest() {
        setHarvestState(1);
        if (Game.screenId == 38) {
            Game.lockCounter++;
        } else if (Game.screenId == 5) {
            Game.lockCounter++;
        }
        spawnHarvestRewards(false);
        entityKind = Game.lastSpawnIds[0];
        clearFlag(1024);
    }

    final boolean tryConfirmTimer() {
        if (state == 3) {
            Game.chooseAction(1);
        }
        return confirmTimer();
    }

    /**
     * The 3 slots checked here match the count of 3 that spawnHarvestRewards(true) uses. With 48
     * owned, 0 pending and a maximum of 50, 48 + 0 + 3 exceeds 50 and the warning appears. While
     * slots remain, the dialog replaces %slots with 3; when full, the generic message shows.
     */
    final boolean confirmTimer() {
        boolean processed = true;
        if (state == 3 && Game.pendingChoice == 1) {
            if (Game.slotsWarned) {
                processed = false;
            } else if (Game.mode == 0 && Game.countOwned(5) + sumItemAmounts(3) + 3 > Game.getSlotsMax()
                    || Game.mode == 0 && Game.countOwned(5) + Game.pendingSlots + 3 > Game.getSlotsMax()) {
                Game.slotsWarned = true;
                Game.openPrompt(false, 1, Game.promptId);
                if (Game.countOwned(5) < Game.getSlotsMax()) {
                    String text = Game.getString(476);
                    String formatted = Game.format(text == null ? "" : text, "%slots", "3");
                    String title = Game.getString(475);
                    Game.showDialogText(title == null ? "" : title, formatted, 7, 0);
                } else {
                    Game.showMessage(471, 477, 7, 0);
                }
                processed = false;
            } else {
                Game.applyUse(1, this);
            }
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * A running timer is selected with sound 46 when no choice is pending and screen 18 is not
     * open. A finished timer makes choice 1. Returns true when either happens.
     */
    final boolean handleTimerSelect() {
        if (state == 2) {
            if (Game.screenId != 18 && Game.pendingChoice == -1) {
                Game.playSound(46);
                Game.setSelectedEntity(true, this);
                return true;
            }
        } else if (state == 3 && Game.pendingChoice != 1) {
            Game.chooseAction(1);
            return true;
        }
        return false;
    }

    /**
     * Restarts the timer before spawning rewards with count 3, and clears flag 1024 afterwards.
     */
    final void collectTimer() {
        setTimerState(2);
        spawnHarvestRewards(true);
        clearFlag(1024);
    }

    /**
     * Removes the entity and spawns rewards from table 11 row entityId. Coins come from column 3
     * and experience from column 4. A gem drop (kind 6) of GLLib.random(min, max + 1), using
     * columns 5 and 6, appears when the maximum is positive and the roll is positive.
     */
    final void destroyWithRewards() {
        markDirty();
        Game.freeFootprint(this);
        DataTable table = DataTable.tables[11];
        int coins = table.rows[entityId][3];
        int experience = table.rows[entityId][4];
        int minItems = table.rows[entityId][5];
        int maxItems = table.rows[entityId][6];
        int[] params = {0, 0, 14};
        if (coins > 0) {
            createEntity(47, 3, params).setupItem(x, y, 37, 1000, false, false, coins);
        }
        if (experience > 0) {
            createEntity(47, 3, params).setupItem(x, y, 36, 1000, false, true, experience);
        }
        if (maxItems > 0) {
            int item = GLLib.random(minItems, maxItems + 1);
            if (item > 0) {
                createEntity(47, 3, params).setupItem(x, y, 6, 1000, false, true, item);
            }
        }
        unlink();
    }

    /**
     * Handles a tap on a type 54 entity unless Game.phase is 1 or the state is 3 or 7. Bubble
     * flags are checked in the order 4, 16, 256: feed when enough of feedItem is held, collect
     * when a slot is free, or apply use 4. Without a bubble the entity idles and is selected, and
     * an idle timer already at 0 shows bubble 16 at once.
     */
    final boolean handleCharacterTap() {
        boolean handled = false;
        if (Game.phase != 1 && state != 3 && state != 7) {
            Game.playSound(soundId);
            if (Game.hoverEntity == this) {
                Game.clearHover();
            }
            if (hasFlag(4)) {
                if (Game.countHeld(feedItem) >= feedAmount) {
                    Game.applyUse(4, this);
                } else {
                    Game.showToast(391, 7, 0);
                }
                handled = true;
            } else if (hasFlag(16)) {
                if (Game.countOwned(5) + sumItemAmounts(3) >= Game.getSlotsMax() && Game.mode == 0) {
                    Game.showMessage(471, 477, 7, 0);
                } else {
                    Game.applyUse(7, this);
                    handled = true;
                }
            } else if (hasFlag(256)) {
                Game.applyUse(4, this);
                handled = true;
            } else {
                setAnim(0);
                if (Game.pendingResult == null) {
                    Game.setSelectedEntity(true, this);
                }
                if (!hasFlag(32) && idleDuration == 0 && idleStartMs != 0L && Game.mode == 0) {
                    showBubble(16);
                    Game.setSelectedEntity(false, null);
                }
            }
        }
        return handled;
    }

    /**
     * Idle duration in seconds from the minutes in table 0 column 24, so 10 gives 600.
     */
    final void resetIdleTimer() {
        idleDuration = DataTable.tables[0].rows[entityId][24] * 60;
        idleStartMs = Game.nowMs();
    }

    /**
     * Work duration from the minutes in table 0 column 13, with the start stored in whole seconds.
     */
    final void startWork() {
        workDuration = DataTable.tables[0].rows[entityId][13] * 60;
        workStartSec = Game.nowMs() / 1000L;
    }

    /**
     * Answers a shown bubble. For flag 4 in mode 0, unless the state is 3, it takes the feed,
     * plays animation 3, counts the serving and sets flag 2048 on reaching goalCount. Outside mode
     * 0 the same happens without taking feed or counting. Both paths restart the idle cycle. In
     * mode 0 with state 3, only sound 55 plays. For flag 256 it plays animation 7 and a sheet 13
     * effect at the stored offset.
     */
    final void serve() {
        if (hasFlag(4)) {
            if (state != 3 && Game.mode == 0) {
                Game.takeItem(feedAmount, feedItem);
                setAnim(3);
                doneCount++;
                if (doneCount >= goalCount && !hasFlag(2048)) {
                    setFlag(2048);
                    Game.showInfoPopup(469, 470, 7, 0);
                    Game.setLevelId(0);
                }
                Game.trackEvent(entityKind, 1, 19);
                clearFlag(4);
                removeLinked();
                idleStartMs = Game.nowMs();
                alertBubbleShown = false;
                checkedAtQuarter = false;
                checkedAtHalf = false;
                checkedAtThreeQuarters = false;
                needsRest = false;
                Game.playSound(35);
            } else if (Game.mode != 0) {
                setAnim(3);
                clearFlag(4);
                removeLinked();
                idleStartMs = Game.nowMs();
                alertBubbleShown = false;
                checkedAtQuarter = false;
                checkedAtHalf = false;
                checkedAtThreeQuarters = false;
                needsRest = false;
                Game.playSound(35);
            } else {
                Game.playSound(55);
            }
        } else if (hasFlag(256)) {
            setAnim(7);
            Game.trackEvent(entityKind, 1, 20);
            clearFlag(256);
            removeLinked();
            effectSprite = new SpriteInstance(Game.sheets[13], screenX, screenY);
            effectSprite.play(0, 2);
            effectOffsetX = effectX;
            effectOffsetY = effectY;
            Game.playSound(31);
        }
    }

    /**
     * setAnim(5) uses the default branch, looping animation 0 and setting state 5, so the next
     * update runs the drop round. The flag 16 bubble is removed and the idle timer restarts.
     */
    final void resetAfterRest() {
        setAnim(5);
        clearFlag(16);
        removeLinked();
        idleStartMs = Game.nowMs();
    }

    final void dismissLinked() {
        removeLinked();
    }

    /**
     * With any bubble flag set, removes the linked bubble and forgets it. The flag remains, so the
     * next update recreates the bubble.
     */
    final void detachLinked() {
        if (hasFlag(4) && parentEntity != null) {
            removeLinked();
            parentEntity = null;
        }
        if (hasFlag(16) && parentEntity != null) {
            removeLinked();
            parentEntity = null;
        }
        if (hasFlag(256) && parentEntity != null) {
            removeLinked();
            parentEntity = null;
        }
    }

    /**
     * Animates a drop while flag 8 is set. First it bounces: with t = 2 * flyTime, the height is
     * 4t²/10000 - 40t/100. This starts at 0, peaks at -100 when t = 500 and returns to 0 at t =
     * 1000, after 500 ms. Each later bounce is scaled by 40 percent per earlier bounce. After the
     * third bounce it flies toward its HUD position.
     */
    final void updateFlight() {
        int bounce = 1;
        if (hasFlag(8)) {
            if (!bounced) {
                // Drop bounces in place a few times before flying to the HUD.
                flyTime += GLLib.frameTime;
                flyTimeAcc += GLLib.frameTime;
                int scaledTime = flyTime << 1;
                int dir = bounceRight ? 1 : -1;
                if (bounces < 3) {
                    // Drift grows with flyTimeAcc: a rate of 4 gives 0.04 units per ms, or 40
                    // units after one second.
                    flyOffsetX = dir * (flyGravity * flyTimeAcc) / 100;
                    flyOffsetY = scaledTime * 4 * scaledTime / 10000 + scaledTime * -40 / 100;
                    for (; bounce < bounces; bounce++) {
                        flyOffsetY = flyOffsetY * 40 / 100;
                    }
                    if (flyOffsetY > 0) {
                        bounces++;
                        flyOffsetY = flyOffsetY * -40 / 100;
                        flyTime = 0;
                    }
                } else {
                    bounced = true;
                    Game.playSound(37);
                    if (dropKind == 60) {
                        Game.markCollected(true, ((spriteId & ~0x8000) - 108 << 2) + spriteFrame);
                    }
                }
                x = startX + flyOffsetX;
                y = startY + flyOffsetY;
            } else {
                // Targets are HUD points offset from Game.focusEntity and set per kind; kind 60
                // picks its slot by frame. x moves linearly and y with the square of progress,
                // toward the target divided by the zoom.
                animTick += GLLib.frameTime * 4;
                if (dropKind == 57) {
                    targetX = Game.focusEntity.x + Game.hudLayout[1][24][2] + (Game.extraSheets[1].getFrameWidth(33) >> 1);
                    targetY = Game.focusEntity.y + Game.hudLayout[1][24][3] + (Game.extraSheets[1].getFrameWidth(33) >> 1);
                } else if (dropKind >= 59) {
                    if ((payload & 0xffff) == 5) {
                        targetX = Game.focusEntity.x + Game.hudLayout[1][26][2];
                        targetY = Game.focusEntity.y + Game.hudLayout[1][26][3];
                    } else {
                        targetX = Game.focusEntity.x + Game.hudLayout[1][56][2];
                        targetY = Game.focusEntity.y + Game.hudLayout[1][56][3];
                    }
                } else if (dropKind == 37) {
                    targetX = Game.focusEntity.x + Game.hudLayout[1][19][2] + (Game.extraSheets[1].getFrameWidth(4) >> 1);
                    targetY = Game.focusEntity.y + Game.hudLayout[1][19][3] + (Game.extraSheets[1].getFrameWidth(4) >> 1);
                } else {
                    targetX = Game.focusEntity.x;
                    targetY = Game.focusEntity.y;
                }
                if (dropKind == 60) {
                    targetX = Game.focusEntity.x + Game.hudLayout[1][spriteFrame + 77][2];
                    targetY = Game.focusEntity.y + Game.hudLayout[1][spriteFrame + 77][3];
                }
                if (animDuration > 0) {
                    // Example: with animDuration 1000 and frameTime 50, animTick grows by 200 per
                    // frame. After 3 frames (600), x has covered 60 percent of its way and y 36
                    // percent. The flight ends in the frame where animTick exceeds 1000.
                    x = startX + (targetX * 100 / Game.zoomPercent - startX) * animTick / animDuration;
                    y = startY + (targetY * 100 / Game.zoomPercent - startY) * (animTick * animTick) / animDuration
                            / animDuration;
                }
                // Arrival grants the reward once and unlinks the drop, so creditDrops no
                // longer sees it.
                if (animTick > animDuration) {
                    setFlag(8);
                    if (applyOnArrival) {
                        unlink();
                        if (dropKind == 37) {
                            Game.grantCoins(payload);
                        } else if (dropKind == 36) {
                            Game.grantExperience(payload);
                        } else if (dropKind == 6) {
                            Game.grantGems(payload);
                        } else if (dropKind == 59) {
                            // Item 110 adds slots, 5 adds tools, and 111 to 116 add collectible 0
                            // to 5. Any other id is stored, and Game.reduceStock receives the
                            // negated amount when the amount is positive.
                            int itemId = payload & 0xffff;
                            int amount = payload >> 16;
                            if (itemId == 110) {
                                Game.addSlot(amount);
                                short itemSprite = Game.itemSpriteIds[itemId];
                                Game.notify(itemSprite, amount, 34);
                                Game.trackEvent(itemSprite, amount, 34);
                                Game.trackEvent(itemSprite, amount, 22);
                            } else if (itemId == 5) {
                                Game.addTool(amount);
                            } else if (itemId >= 111 && itemId <= 116) {
                                Game.addCollectible(amount, itemId - 111);
                            } else {
                                Game.storeItem(0, itemId, amount);
                                if (amount > 0) {
                                    Game.reduceStock(-amount);
                                }
                                Game.flushRewards();
                            }
                            if (itemId >= 0 && itemId < 6) {
                                Game.trackEvent(Game.itemSpriteIds[itemId], amount, 22);
                            }
                        }
                    }
                }
            }
        }
    }

    final void drawSprite() {
        drawSpriteAt(spriteId, spriteFrame);
    }

    /**
     * Draws "+amount" 10 units right of and below the drop's scaled screen position, rounding half
     * away from zero. Coins, experience and gems show payload, items show the count in the high
     * bits, and other kinds show nothing.
     */
    final void drawFloatingText() {
        int amount;
        if (dropKind != 37 && dropKind != 36 && dropKind != 6) {
            if (dropKind == 59) {
                amount = payload >> 16;
            } else {
                amount = 0;
            }
        } else {
            amount = payload;
        }
        if (amount > 0) {
            GLLib.setScaledDraw(true);
            float scaledX = (x + hitOffsetX - Game.focusEntity.x) * Game.zoomPercent / 100.0F;
            int sx;
            if (scaledX > 0.0F) {
                sx = (int) (scaledX + 0.5F);
            } else if (scaledX < 0.0F) {
                sx = (int) (scaledX - 0.5F);
            } else {
                sx = 0;
            }
            float scaledY = (y + hitOffsetY - Game.focusEntity.y) * Game.zoomPercent / 100.0F;
            int sy;
            if (scaledY > 0.0F) {
                sy = (int) (scaledY + 0.5F);
            } else if (scaledY < 0.0F) {
                sy = (int) (scaledY - 0.5F);
            } else {
                sy = 0;
            }
            String label = "+" + Game.formatNumber(amount, Game.numberUnits, " ");
            sx += 10;
            sy += 10;
            Game.drawTextAt(label, sx, sy, 0, 0, 0, 0, 2, 1, false, false);
            GLLib.setScaledDraw(false);
        }
    }

    /**
     * Draws the main sprite, if there is one, at its screen position and the current zoom.
     */
    final void drawAnimated() {
        if (sprite != null) {
            sprite.setZoom(Game.zoomPercent);
            sprite.setAnchor(screenX, screenY);
            sprite.draw();
        }
    }

    /**
     * Replays the type 21 one-shot with a random sound, at a random point inside the view inset by
     * one frame size, with a random palette, until spawnCount reaches spawnMax. Then the entity is
     * marked for removal. When no other type 21 entity remains, Game.createSprite is called for
     * sheet 85 with different arguments, followed by setSpriteReady(0).
     */
    final void updateSparkle() {
        if (sprite != null && sprite.isFinished() && (spawnCount == -1 || spawnCount < spawnMax)) {
            Game.playSound(GLLib.random(25, 29));
            sprite.play(0, 1);
            int w = sprite.getSheet().getFrameWidth(0);
            int h = sprite.getSheet().getFrameHeight(0);
            x = (GLLib.random(w, GLLib.viewWidth - w) + Game.focusEntity.x) * 100 / Game.zoomPercent;
            y = (Game.focusEntity.y + GLLib.random(h, GLLib.viewHeight - h)) * 100 / Game.zoomPercent;
            if (Game.moveModes[Game.stepIndex] == 14) {
                screenX = x * Game.zoomPercent / 100 - Game.focusEntity.x;
                screenY = y * Game.zoomPercent / 100 - Game.focusEntity.y;
            }
            int paletteIndex = GLLib.random(0, sprite.getSheet().stateCount);
            sprite.setPalette(paletteIndex);
            if (spawnCount >= 0) {
                spawnCount++;
            }
        } else if (sprite != null && sprite.isFinished() && spawnCount >= spawnMax) {
            sprite = null;
            type = -1;
            if (collectByKind(1, 21, new GameEntity[1], 1) == 0) {
                Game.createSprite(0, 85, 65535, 1, 0, 0, -1);
                Game.setSpriteReady(0);
            }
        }
    }

    /**
     * Frees the footprint through Game.freeFootprint, then unlinks at once instead of waiting for
     * updateAll.
     */
    final void remove() {
        Game.freeFootprint(this);
        unlink();
    }
}
