/*
 * Combines three systems that share one class: per-instance sprite animation, static tile-layer
 * rendering, and static sound channels. For animation, setMap and setAnimation pick a sequence,
 * update advances frames by elapsed time and loop count, and draw renders the current frame with
 * flip, palette and fade. For tile layers, initLayers sizes the shared arrays and sets ready,
 * initLayer fills the map for layer 0, setOffset moves its camera, and renderSlot either draws
 * tiles directly or refreshes a wrap-around offscreen buffer and copies it to the screen. For
 * sound, initChannels must run before loadSound or scheduleSound. Requests go into per-channel
 * ring queues that processEvents drains into Player calls, run by pump in the caller's thread or
 * by a worker thread looping in run.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayInputStream;

final class AnimatedLayer implements Runnable {
    /**
     * Drawing transform handed to drawFrameRotated; only setFlip changes it, mapping its mode
     * argument onto this value.
     */
    private int transform;
    /**
     * Sequence in map being played; any negative value means no animation, so update and draw do
     * nothing and isFinished reports true.
     */
    int sequenceIndex;
    private int frameIndex;
    /**
     * Milliseconds built up toward the end of the current frame; update takes away each frame's
     * length as it moves past the frame.
     */
    private int frameTimeAccum;
    /**
     * Milliseconds per animation tick, copied from frameDelayMs by setAnimation and multiplied by
     * each frame's tick count.
     */
    private int frameDuration;
    /**
     * Passes left after the current one; zero ends the animation at its last frame, and a negative
     * value is never decremented, so it loops forever.
     */
    int loopsLeft;
    /**
     * Set when the last pass ends; draw and update stop, but isFinished ignores it while loopsLeft
     * is negative.
     */
    private boolean finished;
    /**
     * Alpha passed to GLLib.setAlpha during draw; -1 or 100 leaves drawing opaque.
     */
    int fadeLevel;
    /**
     * Palette used just for this layer's draw; -1 keeps whatever palette map already has.
     */
    int paletteIndex;
    SpriteSet map;
    /**
     * Screen position passed to drawFrameRotated.
     */
    int originX;
    int originY;
    /** Zoom percent the game sets when animations are drawn scaled (GameConfig.scaledAnimations). */
    int scale = 100;
    private static boolean paused;
    private static boolean ready;
    /**
     * Bound for the previous-slot check in playSound; initChannels sets it to 62, the size of the
     * sample arrays.
     */
    private static int dataSlotCount;
    /**
     * Fixed at class load from GameConfig.maxChannels and used to size every per-channel array.
     */
    private static final int channelCount;
    private static int[] channelSlots;
    /**
     * Master volume percent; a player's level is its channel volume times this divided by 100,
     * e.g. 80 and 50 give 40.
     */
    static int volumePercent;
    /**
     * Per-slot players built once in loadSound when caching is on; channels borrow them, so
     * stopChannel does not close them.
     */
    private static Player[] cachedPlayers;
    /**
     * Flat queue storage: each channel owns eventSlots records of five ints (type, then four
     * parameters), starting at eventSlots * channel * 5.
     */
    private static int[] eventQueue;
    /**
     * Ring index of each channel's oldest record, always kept in 0..eventSlots-1 by wrapIndex.
     */
    private static int[] queueHead;
    /**
     * Records currently queued per channel; never above GameConfig.eventSlots, because
     * enqueueEvent drops the oldest when full.
     */
    private static int[] queueCount;
    private static int pendingCount;
    private static int lastSlot;
    private static int lastChannel;
    /**
     * Set at the end of initChannels; every sound entry point returns early until then.
     */
    private static boolean initialized;
    /**
     * Encoded sound bytes per slot; cleared once a cached player is built from them, so isLoaded
     * also checks cachedPlayers.
     */
    private static byte[][] sampleData;
    private static int[] sampleSizes;
    /**
     * Guard so that only one processEvents pass runs at a time in threaded mode; it is set inside
     * the class lock and cleared at the end of the pass.
     */
    private static volatile boolean processing;
    private static Player[] players;
    private static int[] priorities;
    /**
     * Per-channel state: 0 no player, 1 player ready but not running, 2 started, 3 halted by event
     * 5 and resumable by event 6.
     */
    private static int[] playerStates;
    /**
     * Volume last started on each channel, reapplied by setVolume when the master percent changes.
     */
    private static int[] playerVolumes;
    /**
     * Loop count last started on each channel.
     */
    private static int[] loopCounts;
    /**
     * Worker running processEvents; run keeps looping while this is non-null, and pump restarts it
     * once it has died.
     */
    private static Thread thread;
    /**
     * Reused buffer for dequeued events: indexes 0..4 hold the record and index 5 holds the queue
     * size before the dequeue, so a value of 0 or less means no record was read.
     */
    private static int[] scratchEvent;

    /**
     * Number of layer slots, fixed from GameConfig.layerLimit when the class loads.
     */
    private static int layerCount;
    /**
     * Shared sizes: [0] and [1] are the screen view width and height, [2] and [5] are tile width
     * and height; initLayers sets [4] and [7] to zero.
     */
    private static int[] layerDims;
    private static final int attributeCount;
    /**
     * Per-layer ints: [0] and [1] must both be 1 to draw; [2],[3] map size in tiles; [4] fill
     * colour; [5],[6] map pixel size, or the buffer's window origin in tiled mode; [7],[8] buffer
     * size; [9]-[12] cached first column, first row, last column, last row (-1 is invalid);
     * [13],[14] camera; [15] flag bits; [16],[17] extra camera shift; [18],[19] view size.
     */
    static int[][] layerAttributes;
    /**
     * Per layer, [0] holds one byte of tile id per cell and [1] holds optional per-cell flip
     * flags; a null [1] means no flags.
     */
    private static byte[][][] tileData;
    /**
     * Texture behind each layer's wrap-around buffer, sized by attributes [7] and [8] in
     * createLayerImage.
     */
    private static GLTexture[][] layerImages;
    /**
     * Graphics each buffered layer draws through; fillTiles sets its colour, and drawTiles and
     * renderRegion receive it as the buffer target.
     */
    static Graphics[][] layerBuffers;
    /**
     * SpriteSet that draws each layer's tile frames, chosen by renderRegion according to its index
     * count.
     */
    private static SpriteSet[] layerRenderers;

    /**
     * Zoom percent for tile layers: renderSlot divides view sizes by it, and renderRegion turns on
     * the scale effect for each tile when it is not 100.
     */
    static int scalePercent;
    private static final int maxLayers;
    /**
     * Instance used only as the Runnable for the sound thread.
     */
    private static AnimatedLayer worker;
    /**
     * Milliseconds per animation tick, 1000 / GameConfig.frameRateHz; integer division, so 15 Hz
     * gives 66.
     */
    private static int frameDelayMs;

    AnimatedLayer() {
        resetState();
    }

    /**
     * setMap has to come after resetState, because resetState clears map.
     */
    AnimatedLayer(SpriteSet layerMap, int originXValue, int originYValue) {
        resetState();

        originX = originXValue;
        originY = originYValue;
        setMap(layerMap);
    }

    /**
     * With flag 8 the y axis runs from the bottom: mapPixelHeight - viewHeight - y. For example
     * 960 - 480 - 100 = 380. The mapping is its own inverse.
     */
    private static final int mirrorY(int layer, int y) {
        return hasFlag(layer, 8) ? layerAttributes[layer][6] - layerDims[1] - y : y;
    }

    /**
     * Appends one five-int record to the channel's ring. Record types handled by processEvents are
     * 1 play, 2 stop and release, 3 play with settings, 4 stop, 5 pause and 6 resume; type 0 marks
     * a cancelled record.
     */
    private static void enqueueEvent(int channel, int eventType, int param1, int param2, int param3, int param4) {
        if (!initialized) {
            return;
        }

        int headIdx = queueHead[channel];
        int count = queueCount[channel];
        // A full ring drops its oldest entry, whose slot the new one takes.
        if (count == GameConfig.eventSlots) {
            headIdx = queueHead[channel] = wrapIndex(headIdx + 1);
            count--;
        }
        // The write slot is one past the newest record. With eventSlots 4, head 3 and count 2, it
        // is wrapIndex(5) = 1.
        int writeIdx = wrapIndex(headIdx + count);

        // Invalidate older events of the same type that this one supersedes
        for (int i = 0; i < count; i++) {
            int idx = GameConfig.eventSlots * channel * 5 + wrapIndex(writeIdx - i - 1) * 5;
            if (eventQueue[idx] == eventType && (eventType != 3 && eventType != 1 || eventQueue[idx + 2] >= param2)) {
                eventQueue[idx] = 0;
            }
        }

        // Records are five ints wide, so record r of channel c starts at (eventSlots * c + r) * 5.
        int offset = GameConfig.eventSlots * channel * 5 + writeIdx * 5;
        eventQueue[offset + 0] = eventType;
        eventQueue[offset + 1] = param1;
        eventQueue[offset + 2] = param2;
        eventQueue[offset + 3] = param3;
        eventQueue[offset + 4] = param4;

        // Count is published last, after the record is fully written.
        queueCount[channel] = count + 1;
    }

    /**
     * Only layer 0 is consulted; the first three parameters are not read. A buffered layer gets a
     * filled rectangle written into its buffer, while an unbuffered one gets a screen fill placed
     * at the negated camera position.
     */
    static final void drawAt(int x, int layerIndex, int sourceX, int width, int height, boolean clip) {
        if (hasFlag(0, 4)) {
            drawTiles(2, 0, null, 0, 0, 0, 0, width, height, 0, clip);
        } else {
            float offsetX = 0 - layerAttributes[0][13];
            float offsetY = 0 - getOffsetY(0);
            Graphics g = GLLib.graphics;
            GLLib.fillRect(offsetX, offsetY, width, height);
        }
    }

    /**
     * Draws one item into a buffered layer's wrap-around buffer at map position srcX,srcY. It
     * splits the item into up to four pieces where it crosses the right or bottom buffer edge.
     * drawType 0 is a SpriteSet frame (clipRow is the frame), 1 outline, 2 fill, 3 blended fill, 4
     * texture, 5 int RGB array. Layers without flag 4 are ignored.
     */
    private static void drawTiles(int drawType, int layerIndex, Object sprite, int frameId, int clipRow, int srcX, int srcY, int width, int height, int mirror, boolean clip) {
        if (hasFlag(layerIndex, 4)) { // layer is drawn through its offscreen buffer
            int[] layer = layerAttributes[layerIndex];
            int frameOffsetX = 0;
            int frameOffsetY = 0;
            int frameWidth = 0;
            int frameHeight = 0;

            // Sprites use their own frame box, while shapes use width by height anchored at offset
            // 0,0.
            if (drawType == 0) {
                frameOffsetX = ((SpriteSet) sprite).getFrameOffsetX(clipRow);
                frameOffsetY = ((SpriteSet) sprite).getFrameOffsetY(clipRow);
                frameWidth = ((SpriteSet) sprite).getFrameWidth(clipRow);
                frameHeight = ((SpriteSet) sprite).getFrameHeight(clipRow);

                // With the scale effect active, the frame box is scaled the same way the sprite
                // will be, e.g. scale 50 turns width 40 into 20.
                if (GameConfig.fadeEnabled && (GLLib.stateFlags & 0x2000) != 0) {
                    int scale = GLLib.stateParams[GLLib.EFFECT_SCALE][1];
                    frameOffsetX = (frameOffsetX * scale) / 100;
                    frameOffsetY = (frameOffsetY * scale) / 100;
                    frameWidth = (frameWidth * scale) / 100;
                    frameHeight = (frameHeight * scale) / 100;
                }
            } else if (drawType == 1 || drawType == 2 || drawType == 3 || drawType == 5 || drawType == 4) {
                frameHeight = height;
                frameWidth = width;
            }

            // Mirror bit 1 flips the box horizontally and bit 2 vertically; bit 4 rotates it, so
            // width and height are swapped.
            if ((mirror & 1) != 0) {
                frameOffsetX = -frameOffsetX - frameWidth;
            }
            if ((mirror & 2) != 0) {
                frameOffsetY = -frameOffsetY - frameHeight;
            }
            if ((mirror & 4) != 0) {
                int temp = frameOffsetX;
                frameOffsetX = -frameOffsetY - frameHeight;
                frameOffsetY = temp;
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
            }

            // srcY is turned into the same mirrored space as the camera stored by setOffset.
            int mirroredSrcY = mirrorY(layerIndex, srcY);
            int layerX = layer[13];
            int layerY = layer[14];
            // In tiled mode, with flag 256, the alignment step comes from attributes [2] and [3]
            // instead of the shared tile size.
            int layerTileWidth = GameConfig.tiledLayers ? ((hasFlag(layerIndex, 256)) ? layer[2] : layerDims[2]) : layerDims[2];
            int layerTileHeight = GameConfig.tiledLayers ? ((hasFlag(layerIndex, 256)) ? layer[3] : layerDims[5]) : layerDims[5];

            // Floors the camera to a whole step so negatives round down: camera -10 with step 16
            // gives remainder 6 and aligned -16.
            int remX = layerX % layerTileWidth;
            int alignedX = layerX;
            if (remX < 0) {
                remX += layerTileWidth;
            }
            alignedX -= remX;

            int remY = layerY % layerTileHeight;
            int alignedY = layerY;
            if (remY < 0) {
                remY += layerTileHeight;
            }
            alignedY -= remY;

            // Position relative to the aligned buffer origin.
            int offsetX = srcX - alignedX;
            int offsetY = mirroredSrcY - alignedY;

            // Any of flags 1, 16 or 256 wraps a negative origin into the buffer: -16 with buffer
            // width 256 becomes 240.
            if (hasFlag(layerIndex, 273) && alignedX < 0) {
                alignedX = layer[7] + alignedX % layer[7];
            }
            if (hasFlag(layerIndex, 290) && alignedY < 0) {
                alignedY = layer[8] + alignedY % layer[8];
            }

            // modX is where the aligned origin lands in the buffer, and remainderX is the room
            // left before the right edge; the same holds vertically.
            int modX = alignedX % layer[7];
            int modY = alignedY % layer[8];
            int remainderX = layer[7] - modX;
            int remainderY = layer[8] - modY;

            // The caller's clip is saved because every drawCell replaces it; it is restored below.
            Graphics gg = layerBuffers[layerIndex][0];
            int clipXBackup = GLLib.clipX;
            int clipYBackup = GLLib.clipY;
            int clipWidthBackup = GLLib.clipWidth;
            int clipHeightBackup = GLLib.clipHeight;

            // Default sprite sizes are set to the buffer size while drawing and restored at the
            // end.
            int oldDefaultWidth = SpriteSet.defaultWidth;
            int oldDefaultHeight = SpriteSet.defaultHeight;
            SpriteSet.defaultWidth = layer[7];
            SpriteSet.defaultHeight = layer[8];

            int effectiveX = offsetX + frameOffsetX;
            int effectiveY = offsetY + frameOffsetY;
            int endX = effectiveX + frameWidth;
            int endY = effectiveY + frameHeight;

            // Each loop runs exactly once, giving a single pass over the four pieces.
            for (int iy = 0; iy <= 0; iy++) {
                for (int ix = 0; ix <= 0; ix++) {
                    // Skips items lying wholly outside the buffer area.
                    if (effectiveX > layer[7] || endY < 0 || endX < 0 || effectiveY > layer[8]) {
                        continue;
                    }

                    int passes = 1;
                    while (passes-- > 0) {
                        // First piece: the part before both wrap edges, drawn at the origin's spot
                        // in the buffer.
                        if (effectiveX < remainderX) {
                            if (effectiveY < remainderY) {
                                drawCell(gg, sprite, clipRow, mirror, modX, modY, remainderX, remainderY,
                                        modX + effectiveX - frameOffsetX, modY + effectiveY - frameOffsetY,
                                        width, height, drawType, clipXBackup, clipYBackup, clipWidthBackup, clipHeightBackup, null, clip);
                            }
                            // The part past the bottom edge is drawn at the top of the buffer, in
                            // the strip 0..modY.
                            if (endY >= remainderY && modY != 0) {
                                drawCell(gg, sprite, clipRow, mirror, modX, 0, remainderX, modY,
                                        modX + effectiveX - frameOffsetX, effectiveY - frameOffsetY - remainderY,
                                        width, height, drawType, clipXBackup, clipYBackup, clipWidthBackup, clipHeightBackup, null, clip);
                            }
                        }
                        // The part past the right edge goes to the left strip 0..modX, and the
                        // following block covers the corner past both edges.
                        if (endX >= remainderX && modX != 0) {
                            if (effectiveY < remainderY) {
                                drawCell(gg, sprite, clipRow, mirror, 0, modY, modX, remainderY,
                                        effectiveX - frameOffsetX - remainderX, modY + effectiveY - frameOffsetY,
                                        width, height, drawType, clipXBackup, clipYBackup, clipWidthBackup, clipHeightBackup, null, clip);
                            }
                            if (endY >= remainderY && modY != 0) {
                                drawCell(gg, sprite, clipRow, mirror, 0, 0, modX, modY,
                                        effectiveX - frameOffsetX - remainderX, effectiveY - frameOffsetY - remainderY,
                                        width, height, drawType, clipXBackup, clipYBackup, clipWidthBackup, clipHeightBackup, null, clip);
                            }
                        }
                    }
                }
            }

            // Restores clip and default sprite sizes so later drawing is not affected.
            GLLib.setClip(clipXBackup, clipYBackup, clipWidthBackup, clipHeightBackup);
            SpriteSet.defaultWidth = oldDefaultWidth;
            SpriteSet.defaultHeight = oldDefaultHeight;
        }
    }

    /**
     * Always sets up layer 0; layerId, tile sizes, offsets and tiled are not read. pixelFormat
     * supplies map columns and rows as unsigned shorts at offsets 0 and 2, attrs the tile ids and
     * extra the per-cell flags. Nothing happens before initLayers has run.
     */
    static void initLayer(int layerId, byte[] pixelFormat, byte[] attrs, byte[] extra, SpriteSet spriteSet, int tileWidth, int tileHeight, int offsetX, int offsetY, boolean tiled) {
        if (!ready) return;

        // Zeroes layer 0's attributes, which also clears every flag, but keeps its buffer.
        clearLayer(0, false);
        layerAttributes[0][18] = 0;
        layerAttributes[0][19] = 0;
        // The view defaults to the full screen size.
        layerAttributes[0][18] = layerDims[0];
        layerAttributes[0][19] = layerDims[1];

        tileData[0][0] = attrs;
        tileData[0][1] = extra;

        layerAttributes[0][2] = GLLib.readUnsignedShort(pixelFormat, 0);
        layerAttributes[0][3] = GLLib.readUnsignedShort(pixelFormat, 2);
        // Map pixel size is tiles times tile size, e.g. 40 columns of 16 px give 640.
        layerAttributes[0][5] = layerAttributes[0][2] * layerDims[2];
        layerAttributes[0][6] = layerAttributes[0][3] * layerDims[5];

        layerRenderers[0] = spriteSet;

        // -1 marks the cached visible rows and columns as unknown, so the next renderSlot
        // refreshes the whole buffer.
        layerAttributes[0][9] = -1;
        layerAttributes[0][10] = -1;
        layerAttributes[0][11] = -1;
        layerAttributes[0][12] = -1;
        // Both must be 1 for renderSlot to draw this layer.
        layerAttributes[0][0] = 1;
        layerAttributes[0][1] = 1;
        layerAttributes[0][13] = 0;
        layerAttributes[0][14] = 0;
        layerAttributes[0][16] = 0;
        layerAttributes[0][17] = 0;

        setFlag(0, 1, false);
        setFlag(0, 16, false);
        setFlag(0, 2, false);
        setFlag(0, 32, false);
        setFlag(0, 8, false);
    }

    /**
     * Draws one layer at screen x,y, or every layer in index order when layerIndex is -1. Buffered
     * layers first bring their buffer up to date for the camera, then copy it out in up to four
     * pieces. Other layers draw their visible tiles straight to graphics. A null graphics only
     * updates the buffer.
     */
    static void renderSlot(Graphics graphics, int x, int y, int layerIndex) {
        if (!ready) return;

        if (layerIndex == -1) {
            for (int i = 0; i < layerCount; i++) {
                renderSlot(graphics, x, y, i);
            }
            return;
        }

        // Converts the screen view into layer pixels: at scalePercent 50, a 640 wide view covers
        // 1280 layer pixels.
        int viewWidth = layerAttributes[layerIndex][18] * 100 / scalePercent;
        int viewHeight = layerAttributes[layerIndex][19] * 100 / scalePercent;

        // A zero view size, for instance after the attributes were cleared, falls back to the
        // screen size.
        if (viewWidth == 0) {
            layerAttributes[layerIndex][18] = layerDims[0];
            viewWidth = layerAttributes[layerIndex][18];
        }
        if (viewHeight == 0) {
            layerAttributes[layerIndex][19] = layerDims[1];
            viewHeight = layerAttributes[layerIndex][19];
        }

        int[] layer = layerAttributes[layerIndex];
        if (layer[0] != 1 || layer[1] != 1) return;

        // The camera adds the extra shift in attributes [16] and [17] to the position set by
        // setOffset.
        int cameraX = layer[13] + layer[16];
        int cameraY = layer[14] + layer[17];

        // Saves the current clip so each copy below can restore it.
        if (hasFlag(layerIndex, 4)) { // layer is drawn through its offscreen buffer
            int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
            if (graphics != null) {
                clipX = GLLib.clipX;
                clipY = GLLib.clipY;
                clipWidth = GLLib.clipWidth;
                clipHeight = GLLib.clipHeight;
            }

            // Tiled mode: the buffer stands for a window starting at [5],[6] of size [7],[8].
            // While the view still overlaps that window, only newly exposed strips are filled;
            // otherwise the whole buffer is refilled and the window moved.
            if (GameConfig.tiledLayers && hasFlag(layerIndex, 256)) {
                int[] l = layerAttributes[layerIndex];
                int layerX = l[13];
                int layerY = l[14];
                int canvasWidth = layerDims[0];
                int canvasHeight = layerDims[1];
                int tiledX = l[5];
                int tiledY = l[6];
                int tiledEndX = tiledX + l[7];
                int tiledEndY = tiledY + l[8];
                int tileWidth = l[2];
                int tileHeight = l[3];
                // resetRenderFlags sets [9] to 1, which forces a full refill once.
                boolean forceRedraw = l[9] > 0;

                // round negative positions down to a whole tile
                int flooredX = layerX < 0 ? layerX - (tileWidth - 1) : layerX;
                int flooredY = layerY < 0 ? layerY - (tileHeight - 1) : layerY;

                // True when the camera rectangle overlaps the buffer window in both axes.
                boolean inBounds = (tiledEndX - 1 >= layerX) && (tiledX <= layerX + canvasWidth - 1)
                        && (tiledEndY - 1 >= layerY) && (tiledY <= layerY + canvasHeight - 1);

                if (!forceRedraw && inBounds) {
                    int extraX = 0;
                    int extraWidth = 0;

                    // View starts left of the window: the strip from the floored tile column up to
                    // the window start is filled and the window origin moves left, e.g. window
                    // 320, camera 300, tile 16 gives tx 288 and width 32.
                    if (layerX < tiledX) {
                        int tx = flooredX / tileWidth * tileWidth;
                        int ty = flooredY / tileHeight * tileHeight;
                        extraWidth = tiledX - tx;
                        int extraHeight = l[8];
                        l[5] = tx;
                        fillTiles(layerIndex, tx, ty, extraWidth, extraHeight);
                        extraX = extraWidth;
                    } else if (layerX + canvasWidth >= tiledEndX) {
                        int ty = flooredY / tileHeight * tileHeight;
                        extraWidth = ((layerX + canvasWidth - tiledEndX) / tileWidth + 1) * tileWidth;
                        int extraHeight = l[8];
                        l[5] = flooredX / tileWidth * tileWidth;
                        fillTiles(layerIndex, tiledEndX, ty, extraWidth, extraHeight);
                    }

                    // Vertical strips skip the columns that the horizontal strip just filled,
                    // hence the extraX and extraWidth adjustments.
                    if (layerY < tiledY) {
                        int tx = extraX + flooredX / tileWidth * tileWidth;
                        int ty = flooredY / tileHeight * tileHeight;
                        int remainingWidth = l[7] - extraWidth;
                        l[6] = ty;
                        fillTiles(layerIndex, tx, ty, remainingWidth, tiledY - ty);
                    } else if (layerY + canvasHeight >= tiledEndY) {
                        // Same as above for the bottom edge, starting from the old window end
                        // tiledEndY.
                        int tx = extraX + flooredX / tileWidth * tileWidth;
                        int remainingWidth = l[7] - extraWidth;
                        int extraHeight = ((layerY + canvasHeight - tiledEndY) / tileHeight + 1) * tileHeight;
                        l[6] = flooredY / tileHeight * tileHeight;
                        fillTiles(layerIndex, tx, tiledEndY, remainingWidth, extraHeight);
                    }

                    // Attribute [10] records whether the last update refilled the whole buffer (1)
                    // or only strips (0).
                    l[10] = 0;
                } else {
                    // Full refill at the floored camera tile.
                    int tx = flooredX / tileWidth * tileWidth;
                    int ty = flooredY / tileHeight * tileHeight;
                    fillTiles(layerIndex, tx, ty, l[7], l[8]);
                    l[5] = tx;
                    l[6] = ty;
                    if (forceRedraw) {
                        l[9] = 0;
                    }
                    l[10] = 1;
                }
            } else {
                // Tile indexes are floored for negative cameras: camera -5 with 16 px tiles gives
                // (-21)/16 = -1.
                int firstCol = (cameraX < 0 ? cameraX - layerDims[2] : cameraX) / layerDims[2];
                int firstRow = (cameraY < 0 ? cameraY - layerDims[5] : cameraY) / layerDims[5];
                // The buffer holds [7]/tileWidth columns, e.g. 256/16 = 16, so first column 3
                // gives last column 18.
                int lastCol = layer[7] / layerDims[2] + firstCol - 1;
                int lastRow = layer[8] / layerDims[5] + firstRow - 1;

                // rows that became visible since the last update
                int rowEnd;
                int rowStart;
                // Unchanged rows need nothing drawn; scrolling up adds rows from firstRow up to
                // the old first row; a jump past the old range redraws every row; scrolling down
                // adds rows after the old last row.
                if (layer[10] == firstRow && layer[12] == lastRow) {
                    rowEnd = 0;
                    rowStart = 0;
                } else if (layer[10] >= firstRow && layer[12] >= lastRow) {
                    if (layer[10] > lastRow) {
                        rowEnd = lastRow;
                        rowStart = firstRow;
                    } else {
                        rowEnd = layer[10] - 1;
                        rowStart = firstRow;
                    }
                } else if (layer[12] < firstRow) {
                    rowEnd = lastRow;
                    rowStart = firstRow;
                } else {
                    rowStart = layer[12] + 1;
                    rowEnd = lastRow;
                }

                // New columns are drawn only across rows that were already valid, because rows
                // that just appeared are drawn across every column below.
                if (layer[9] != firstCol || layer[11] != lastCol) {
                    // columns that became visible since the last update
                    int colEnd;
                    int colStart;
                    if (layer[9] >= firstCol && layer[11] >= lastCol) {
                        if (layer[9] > lastCol) {
                            colEnd = lastCol;
                            colStart = firstCol;
                        } else {
                            colEnd = layer[9] - 1;
                            colStart = firstCol;
                        }
                    } else if (layer[11] < firstCol) {
                        colEnd = lastCol;
                        colStart = firstCol;
                    } else {
                        colStart = layer[11] + 1;
                        colEnd = lastCol;
                    }

                    // rowCount, like the counts renderRegion takes, is one less than the number of
                    // rows, and the new rows are taken out of it.
                    int rowCount = lastRow - firstRow;
                    int rowOffset;
                    if (layer[10] == firstRow && layer[12] == lastRow) {
                        rowOffset = firstRow;
                    } else if (layer[10] >= firstRow && layer[12] >= lastRow) {
                        rowCount -= rowEnd - rowStart + 1;
                        rowOffset = firstRow + (rowEnd - rowStart + 1);
                    } else {
                        rowCount -= rowEnd - rowStart + 1;
                        rowOffset = firstRow;
                    }

                    // Nothing is drawn when every visible row is new.
                    if (rowCount >= 0) {
                        renderRegion(layerBuffers[layerIndex][0], layerIndex, colStart, rowOffset, colEnd - colStart, rowCount, 0, 0);
                    }

                    layer[9] = firstCol;
                    layer[11] = lastCol;
                }

                // Newly visible rows are drawn across the full column range, and the cache is
                // updated.
                if (layer[10] != firstRow || layer[12] != lastRow) {
                    renderRegion(layerBuffers[layerIndex][0], layerIndex, firstCol, rowStart, lastCol - firstCol, rowEnd - rowStart, 0, 0);

                    layer[10] = firstRow;
                    layer[12] = lastRow;
                }
            }

            // The view is copied from the buffer only when a target graphics was given.
            if (graphics != null) {
                // Layers without wrapping or tiled flags keep the camera inside the map and move
                // the screen position instead: camera -20 shifts x right by 20 and uses camera 0.
                if (!hasFlag(layerIndex, 273)) {
                    if (cameraX < 0) {
                        x -= cameraX;
                        cameraX = 0;
                    } else if (cameraX > layer[5] - viewWidth) {
                        x -= cameraX - (layer[5] - viewWidth);
                        cameraX = layer[5] - viewWidth;
                    }
                } else {
                    // Wrapping layers add buffer widths until the camera is non-negative, so the
                    // modulo below gives a buffer position.
                    while (cameraX < 0) {
                        cameraX += layer[7];
                    }
                }

                if (!hasFlag(layerIndex, 290)) {
                    if (cameraY < 0) {
                        y -= cameraY;
                        cameraY = 0;
                    } else if (cameraY > layer[6] - viewHeight) {
                        y -= cameraY - (layer[6] - viewHeight);
                        cameraY = layer[6] - viewHeight;
                    }
                } else {
                    while (cameraY < 0) {
                        cameraY += layer[8];
                    }
                }

                // srcX is the view's left edge in the buffer, and endX is where its right edge
                // falls after wrapping; endX <= srcX means the view crosses the buffer edge.
                int srcX = cameraX % layer[7];
                int srcY = cameraY % layer[8];
                int endX = (cameraX + viewWidth) % layer[7];
                int endY = (cameraY + viewHeight) % layer[8];

                GLLib.setClip(clipX, clipY, clipWidth, clipHeight);

                // the buffer wraps around, so the view may need up to four pieces
                if (endX > srcX) {
                    if (endY > srcY) {
                        drawImageRect(graphics, layerIndex, srcX, srcY, viewWidth, viewHeight,
                                x, y, clipX, clipY, clipWidth, clipHeight);
                    } else {
                        drawImageRect(graphics, layerIndex, srcX, srcY, viewWidth, viewHeight - endY,
                                x, y, clipX, clipY, clipWidth, clipHeight);
                        GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawImageRect(graphics, layerIndex, srcX, 0, viewWidth, endY,
                                x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                    }
                } else if (endY > srcY) {
                    drawImageRect(graphics, layerIndex, srcX, srcY, viewWidth - endX, viewHeight,
                            x, y, clipX, clipY, clipWidth, clipHeight);
                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawImageRect(graphics, layerIndex, 0, srcY, endX, viewHeight,
                            viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                } else {
                    drawImageRect(graphics, layerIndex, srcX, srcY, viewWidth - endX, viewHeight - endY,
                            x, y, clipX, clipY, clipWidth, clipHeight);
                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawImageRect(graphics, layerIndex, srcX, 0, viewWidth - endX, endY,
                            x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawImageRect(graphics, layerIndex, 0, srcY, endX, viewHeight - endY,
                            viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                    GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawImageRect(graphics, layerIndex, 0, 0, endX, endY,
                            viewWidth - endX + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                }

                GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        } else if (graphics != null) {
            // Unbuffered layers draw the visible tiles directly onto the screen graphics.
            int col = (cameraX < 0 ? cameraX - layerDims[2] : cameraX) / layerDims[2];
            int row = (cameraY < 0 ? cameraY - layerDims[5] : cameraY) / layerDims[5];
            // Tile count rounds up: a 100 px view with 16 px tiles gives 7. renderRegion treats it
            // as count minus one, so 8 columns are drawn, covering the partial tiles at both
            // edges.
            int width = viewWidth / layerDims[2];
            if (layerDims[2] * width < viewWidth) {
                width++;
            }
            int height = viewHeight / layerDims[5];
            if (layerDims[5] * height < viewHeight) {
                height++;
            }
            // Screen position of the first tile: column -1 with camera -5 puts it at -16 + 5 = -11
            // plus x.
            renderRegion(graphics, layerIndex, col, row, width, height,
                    layerDims[2] * col - cameraX + x, layerDims[5] * row - cameraY + y);
        }
    }

    /**
     * Draws (width+1) by (height+1) tiles starting at map tile startX,startY, with the top-left
     * tile at offsetX,offsetY. Buffered layers wrap the draw position inside the buffer. Wrapping
     * layers wrap the tile index, and the rest trim the block to the map.
     */
    private static void renderRegion(Graphics graphics, int tileId, int startX, int startY, int width, int height, int offsetX, int offsetY) {
        boolean tiled = hasFlag(tileId, 4);
        boolean infiniteX = hasFlag(tileId, 1);
        boolean infiniteY = hasFlag(tileId, 2);
        int mapWidth = layerAttributes[tileId][2];
        int mapHeight = layerAttributes[tileId][3];
        int tileWidth = layerDims[2];
        int tileHeight = layerDims[5];
        int totalTiles = mapWidth * mapHeight;

        if (tiled) {
            // In buffered mode the offset is where the first tile lands in the buffer: tile 20 ×
            // 16 px modulo 256 gives 64.
            offsetX += (layerDims[2] * startX) % layerAttributes[tileId][7];
            offsetY += (layerDims[5] * startY) % layerAttributes[tileId][8];

            if (offsetX < 0) {
                offsetX += layerAttributes[tileId][7];
            }
            if (offsetY < 0) {
                offsetY += layerAttributes[tileId][8];
            }
        }

        // Wrapping maps bring the start column into 0..mapWidth-1, so -1 becomes mapWidth-1.
        if (infiniteX) {
            while (startX < 0) {
                startX += mapWidth;
            }
            while (startX >= mapWidth) {
                startX -= mapWidth;
            }
        } else {
            // Unwrapped maps without clamping drop columns left of 0 and move the offset right:
            // startX -2 adds 32 px and cuts width by 2.
            if (!hasFlag(tileId, 16)) {
                if (startX < 0) {
                    offsetX -= startX * tileWidth;
                    width += startX;
                    startX = 0;

                    if (tiled && offsetX >= layerAttributes[tileId][7]) {
                        offsetX = 0;
                    }
                }
                // Trims columns past the right edge: map width 40, start 35, width 10 becomes 4,
                // which draws columns 35 to 39.
                if (startX + width >= mapWidth) {
                    width = mapWidth - startX - 1;
                }
                // A negative count means the block lies fully outside the map.
                if (width < 0) {
                    return;
                }
            }
        }

        if (infiniteY) {
            while (startY < 0) {
                startY += mapHeight;
            }
            while (startY >= mapHeight) {
                startY -= mapHeight;
            }
        } else {
            if (!hasFlag(tileId, 32)) {
                if (startY < 0) {
                    offsetY -= startY * tileHeight;
                    height += startY;
                    startY = 0;

                    if (tiled && offsetY >= layerAttributes[tileId][8]) {
                        offsetY = 0;
                    }
                }
                if (startY + height >= mapHeight) {
                    height = mapHeight - startY - 1;
                }
                if (height < 0) {
                    return;
                }
            }
        }

        int[][] attrs = layerAttributes;

        // width and height are counts minus one, so both loops run inclusively
        while (height-- >= 0) {
            int currentX = startX;
            int remainingWidth = width;
            int renderX = offsetX;

            while (remainingWidth-- >= 0) {
                int tileIndex = currentX + startY * mapWidth;
                // Guards against cell indexes beyond the map array.
                if (tileIndex < totalTiles) {
                    int frameId = getTile(tileId, 0, tileIndex, false);

                    // Cells holding 255 draw nothing.
                    if (frameId != 255) {
                        int stride = layerAttributes[tileId][2];
                        int column = tileIndex % stride;
                        int row = tileIndex / stride;
                        int flags;
                        // Per-cell flags come from the second byte array, or are 0 if that array
                        // is missing.
                        if (tileData[tileId][1] == null) {
                            flags = 0;
                        } else {
                            flags = getTile(tileId, 1, tileIndex, false);
                        }

                        // The scale effect is switched on and off around each tile so other
                        // drawing is not scaled.
                        if (scalePercent != 100) {
                            GLLib.enableEffect(GLLib.EFFECT_SCALE, false);
                            GLLib.stateParams[GLLib.EFFECT_SCALE][1] = scalePercent;
                            GLLib.setScaledDraw(true);
                        }

                        // A SpriteSet with no index entries draws at the cell corner with an
                        // explicit tile size; otherwise drawFrameSimple is given a position
                        // adjusted for the cell's flip flags.
                        if (layerRenderers[tileId].getIndexCount() == 0) {
                            layerRenderers[tileId].drawFrameWith(graphics, frameId, renderX, offsetY, flags,
                                    layerDims[2], layerDims[5]);
                        } else {
                            // Flip flags move the anchor to the cell's far edge; flag 4 moves x by
                            // a further tile height, to the left if bit 1 is also set and to the
                            // right if not.
                            int destX = (flags & 0x01) != 0 ? renderX + tileWidth : renderX;
                            int destY = (flags & 0x02) != 0 ? offsetY + tileHeight : offsetY;
                            if ((flags & 0x04) != 0) {
                                if ((flags & 0x01) != 0) {
                                    destX -= tileHeight;
                                } else {
                                    destX += tileHeight;
                                }
                            }

                            layerRenderers[tileId].drawFrameSimple(graphics, frameId, destX, destY, flags);
                        }

                        if (scalePercent != 100) {
                            GLLib.setScaledDraw(false);
                            GLLib.disableEffect(GLLib.EFFECT_SCALE, false);
                        }
                    }
                }

                renderX += tileWidth;
                currentX++;

                // At the right map edge a wrapping map restarts at column 0 and any other map ends
                // the row.
                if (currentX >= mapWidth) {
                    if (infiniteX) {
                        currentX = 0;
                    } else {
                        break;
                    }
                }

                // In buffered mode the draw position wraps back to the left edge of the buffer.
                if (tiled && renderX >= layerAttributes[tileId][7]) {
                    renderX = 0;
                }
            }

            offsetY += tileHeight;
            startY++;

            if (startY >= mapHeight) {
                if (infiniteY) {
                    startY = 0;
                } else {
                    break;
                }
            }

            if (tiled && offsetY >= layerAttributes[tileId][8]) {
                offsetY = 0;
            }
        }
    }

    /**
     * Copies a width by height area of the layer's buffer texture, starting at srcX,srcY, to
     * dstX,dstY. It does this by clipping to the destination and drawing the whole texture offset
     * by the source position. Areas fully outside the saved clip are skipped.
     */
    private static void drawImageRect(Graphics g, int layerIndex, int srcX, int srcY, int width, int height, int dstX, int dstY, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (dstX > clipX + clipWidth || dstY > clipY + clipHeight || dstX + width < clipX || dstY + height < clipY) {
            return;
        }
        // Narrows the clip to the destination, so only the wanted part of the texture shows.
        GLLib.clipRect(dstX, dstY, width, height);
        GLTexture image = layerImages[layerIndex][0];
        GLLib.drawRegion(image, 0, 0, image.width, image.height, 0, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Draws one piece of a drawTiles item: resets the clip to the caller's saved clip, narrows it
     * to the piece's buffer area, then draws by drawType. The buffer argument is not read.
     */
    private static void drawCell(Graphics graphics, Object sprite, int frame, int mirror, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY, int width, int height, int drawType, int savedClipX, int savedClipY, int savedClipWidth, int savedClipHeight, int[] buffer, boolean clip) {
        GLLib.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        GLLib.clipRect(clipX, clipY, clipWidth, clipHeight);

        if (drawType == 0) {
            ((SpriteSet) sprite).drawFrameSimple(graphics, frame, destX, destY, mirror);
        } else if (drawType == 5) {
            GLLib.drawRGB((int[]) sprite, 0, width, destX, destY, width, height, true);
        } else if (drawType == 4) {
            GLTexture texture = (GLTexture) sprite;
            GLLib.drawRegion(texture, 0, 0, texture.width, texture.height, 0, destX, destY, 20);
        } else if (drawType == 1) {
            GLLib.drawRect(destX, destY, width, height);
        } else if (drawType == 2) {
            GLLib.fillRect(destX, destY, width, height);
        } else if (drawType == 3) {
            GLLib.fillRectBlended(destX, destY, width, height);
        }
    }

    /**
     * Reads entry slotIndex of the pack file into sampleData. With caching on and cache true, it
     * builds a Player from the bytes and then drops them.
     */
    static void loadSound(String filePath, int slotIndex, boolean cache, int priorityLevel) {
        if (!GameConfig.soundEnabled || !initialized || slotIndex < 0) {
            return;
        }

        GLLib.openPack(filePath);
        byte[] soundData = GLLib.packEntry(slotIndex);
        int sampleSize = GLLib.packEntrySize;

        // Checked again after reading, so an empty or missing entry leaves the slot unloaded.
        if (!GameConfig.soundEnabled || !initialized || soundData == null || soundData.length <= 0) {
            return;
        }

        // The entry size is kept apart from the byte array and passed to prepareSample when a
        // player is built.
        sampleData[slotIndex] = soundData;
        sampleSizes[slotIndex] = sampleSize;

        if (GameConfig.cacheSounds && cache) {
            Manager.setMixing(false);
            ByteArrayInputStream stream = new ByteArrayInputStream(sampleData[slotIndex]);
            GLLib.prepareSample(sampleSizes[slotIndex]);
            cachedPlayers[slotIndex] = Manager.createPlayer(stream);

            if (GameConfig.preloadSounds && GameConfig.streamMode) {
                cachedPlayers[slotIndex].prefetch();
            }

            // After caching, the slot is played through cachedPlayers only; isLoaded still reports
            // it loaded.
            sampleData[slotIndex] = null;
        }
    }

    /**
     * Brings an index into 0..eventSlots-1 by repeated steps, so only small overshoots stay cheap:
     * with 4 slots, -1 gives 3 and 5 gives 1.
     */
    private static final int wrapIndex(int index) {
        while (index >= GameConfig.eventSlots) {
            index -= GameConfig.eventSlots;
        }
        while (index < 0) {
            index += GameConfig.eventSlots;
        }
        return index;
    }

    /**
     * The channel count is fixed by GameConfig.maxChannels; the parameter is not used. channelSlots
     * holds the slot loaded on each channel, and -1 means none.
     */
    static void initChannels(int channels) {
        if (!GameConfig.soundEnabled) {
            return;
        }

        // Every per-channel array is sized by channelCount, whatever channels is.
        players = new Player[channelCount];

        if (GameConfig.cacheSounds) {
            // 62 matches the sample arrays below, so a slot index is valid in both.
            cachedPlayers = new Player[62];
        }

        channelSlots = new int[channelCount];
        priorities = new int[channelCount];
        playerStates = new int[channelCount];
        playerVolumes = new int[channelCount];
        loopCounts = new int[channelCount];
        eventQueue = new int[channelCount * GameConfig.eventSlots * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        scratchEvent = new int[6];

        // Each channel starts with no slot and an empty queue.
        for (int i = 0; i < channelCount; i++) {
            channelSlots[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }

        dataSlotCount = 62;
        sampleData = new byte[62][];
        sampleSizes = new int[dataSlotCount];

        volumePercent = 100;
        initialized = true;

        // In threaded mode the worker starts right away and drains queues every period.
        if (GameConfig.threadedEvents) {
            worker = new AnimatedLayer();
            thread = new Thread(worker);
            thread.start();
        }
    }

    /**
     * True when the slot still holds raw bytes or a cached player, so it holds after caching has
     * dropped the bytes.
     */
    static boolean isLoaded(int slotIndex) {
        return sampleData != null && slotIndex < sampleData.length && sampleData[slotIndex] != null
                || cachedPlayers != null && slotIndex < cachedPlayers.length && cachedPlayers[slotIndex] != null;
    }

    /**
     * Drops the slot's bytes and, when caching, closes its cached player. Channels still pointing
     * at that slot lose their player reference and go back to state 0, so they cannot start a
     * closed player.
     */
    static void unloadSound(int slotIndex) {
        if (!GameConfig.soundEnabled || !initialized || slotIndex < 0) {
            return;
        }

        // The raw bytes are dropped in every mode.
        sampleData[slotIndex] = null;

        if (GameConfig.cacheSounds) {
            if (cachedPlayers != null && cachedPlayers[slotIndex] != null) {
                cachedPlayers[slotIndex].close();
            }
            cachedPlayers[slotIndex] = null;

            for (int i = 0; i < channelCount; i++) {
                if (slotIndex == (initialized && channelSlots != null ? channelSlots[i] : -1)) {
                    playerStates[i] = 0;
                    players[i] = null;
                }
            }
        }

        // Collection is requested only when GameConfig.gcOnRelease is set.
        if (GameConfig.gcOnRelease) {
            System.gc();
        }
    }

    /**
     * Stores the new master percent and reapplies it to each channel that has a player. Failures
     * on one channel are ignored so the rest still update.
     */
    static void setVolume(int volumeLevel) {
        if (!GameConfig.soundEnabled || !initialized) {
            return;
        }

        volumePercent = volumeLevel;

        try {
            for (int i = 0; i < channelCount; i++) {
                // Each channel keeps the volume it was started with; only the master part changes
                // here.
                int volume = playerVolumes[i];

                if (!GameConfig.soundEnabled || !initialized || players[i] == null) {
                    continue;
                }

                try {
                    if (players[i] != null && GameConfig.volumeControl) {
                        ((VolumeControl) ((Controllable) players[i]).getControl("VolumeControl"))
                                .setLevel(volume * volumePercent * 100 / 10000);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Started means the player state equals Player.STARTED (400); channels past channelCount
     * report false.
     */
    protected static boolean isPlaying(int channel) {
        return GameConfig.soundEnabled && initialized && channel < channelCount && players[channel] != null && players[channel].getState() == 400;
    }

    /**
     * Stops the channel's player, and deallocates it unless in stream mode. It closes the player
     * only when it is not a cached player, since cached ones are reused for that slot. It then
     * marks the channel empty.
     */
    private static void stopChannel(int channel) {
        if (GameConfig.soundEnabled && initialized) {
            if (players[channel] != null) {
                players[channel].stop();

                if (!GameConfig.streamMode) {
                    players[channel].deallocate();
                }

                // Read before the slot reset at the end, which is why the close check can still
                // see the slot.
                int slot = channelSlots[channel];
                if (!GameConfig.cacheSounds || slot < 0 || cachedPlayers[slot] == null) {
                    players[channel].close();
                }

                players[channel] = null;
            }

            // State and slot are cleared even when no player was attached.
            playerStates[channel] = 0;
            channelSlots[channel] = -1;
        }
    }

    /**
     * Creates the buffer texture at the layer's buffer size, [7] by [8], along with a Graphics for
     * it; on any exception the entries stay as they were.
     */
    private static void createLayerImage(int layer) {
        try {
            layerImages[layer][0] = GLTexture.createEmpty(layerAttributes[layer][7], layerAttributes[layer][8]);

            layerBuffers[layer][0] = new Graphics();
        } catch (Exception e) {
        }
    }

    /**
     * Reads cell index from array type of a layer, as one unsigned byte or, with isShort, as an
     * unsigned short at byte offset index * 2.
     */
    private static int getTile(int layer, int type, int index, boolean isShort) {
        return isShort ? (GLLib.readUnsignedShort(tileData[layer][type], index << 1) & 0xFFFF) : (tileData[layer][type][index] & 0xFF);
    }

    /**
     * Prepares slot slotIndex on channel without starting it. It refuses while a started sound
     * with a smaller priority number plays (running 1 blocks new 3; running 3 gives way to 1), and
     * it does not reload a slot the channel already holds.
     */
    private static void playSound(int channel, int slotIndex, int priority) {
        if (!GameConfig.soundEnabled || playerStates[channel] == 2 && priorities[channel] < priority || channelSlots[channel] == slotIndex && playerStates[channel] != 0) {
            return;
        }

        // The previous slot is read first because stopChannel resets channelSlots to -1.
        int previousSlot = channelSlots[channel];
        stopChannel(channel);

        // Caching reuses the slot's prebuilt player when there is one.
        if (GameConfig.cacheSounds) {
            players[channel] = GameConfig.soundEnabled ? cachedPlayers[slotIndex] : null;
        }

        // Otherwise a new player is built from the raw bytes; a slot with neither stays silent.
        if (players[channel] == null) {
            if (sampleData[slotIndex] == null) {
                return;
            }
            Manager.setMixing(false);
            ByteArrayInputStream stream = new ByteArrayInputStream(sampleData[slotIndex]);
            GLLib.prepareSample(sampleSizes[slotIndex]);
            players[channel] = Manager.createPlayer(stream);
        }

        if (players[channel] == null) {
            return;
        }

        // Outside stream mode the player is prefetched now, so that start in processEvents begins
        // promptly.
        if (!GameConfig.streamMode) {
            players[channel].prefetch();
        }

        // State 1: ready but not running; event type 3 starts it.
        playerStates[channel] = 1;
        channelSlots[channel] = slotIndex;

        // If the previous slot's cached player still reports STARTED it is stopped too, so it does
        // not keep playing while detached.
        if (previousSlot >= 0 && previousSlot < dataSlotCount) {
            int state = -1;
            if (GameConfig.cacheSounds && (GameConfig.soundEnabled && initialized && previousSlot >= 0 && previousSlot < dataSlotCount
                    && cachedPlayers != null && cachedPlayers[previousSlot] != null)) {
                state = cachedPlayers[previousSlot].getState();
            }

            if (state == 400) {
                cachedPlayers[previousSlot].stop();
            }
        }
    }

    /**
     * Queues a type 3 event: slot, priority, volume and loop count go in parameters 1 to 4, and
     * loopCount 0 means endless. A negative slot or zero volume queues nothing.
     */
    static void scheduleSound(int channel, int slotIndex, int loopCount, int volume, int priority) {
        if (!GameConfig.soundEnabled || slotIndex < 0 || volume == 0) {
            return;
        }

        // The event goes through dispatchEvent, which picks the locked path when the worker thread
        // reads queues.
        dispatchEvent(channel, 3, slotIndex, priority, volume, loopCount);
    }

    /**
     * Holds the class lock so the worker's dequeueSynced never sees a half-written record.
     */
    private static synchronized void enqueueSynced(int channel, int eventType, int param1, int param2, int param3, int param4) {
        enqueueEvent(channel, eventType, param1, param2, param3, param4);
    }

    /**
     * Sets or clears mask bits in attribute [15] of the layer; the mask may hold several bits.
     */
    private static void setFlag(int layerIndex, int flag, boolean set) {
        if (set) {
            layerAttributes[layerIndex][15] |= flag;
        } else {
            layerAttributes[layerIndex][15] &= ~flag;
        }
    }

    static void resetLayer(int layer) {
        clearLayer(layer, true);
    }

    /**
     * Returns the camera y in unmirrored space, the inverse of the mirrorY applied in setOffset.
     */
    static final int getOffsetY(int layerIndex) {
        return hasFlag(layerIndex, 8) ? layerAttributes[layerIndex][6] - layerDims[1] - layerAttributes[layerIndex][14] : layerAttributes[layerIndex][14];
    }

    /**
     * Only layer 0 is changed. Tiled mode sets [9] to force one full buffer refill. Otherwise the
     * cached visible range is marked unknown, so renderSlot redraws the entire buffer.
     */
    static void resetRenderFlags(int layer) {
        if (!ready) {
            return;
        }

        if (GameConfig.tiledLayers && hasFlag(0, 256)) {
            layerAttributes[0][9] = 1;
        } else {
            layerAttributes[0][9] = -1;
            layerAttributes[0][10] = -1;
            layerAttributes[0][11] = -1;
            layerAttributes[0][12] = -1;
        }
    }

    /**
     * Moves layer 0's camera, whatever layerIndex is. y is stored mirrored when flag 8 is set.
     * Flags 16 and 32 clamp the camera inside the map, e.g. map 1000, view 640 and x 500 give 1000
     * - 640 - 1 = 359.
     */
    static final void setOffset(int layerIndex, int x, int y) {
        layerAttributes[0][13] = x;
        layerAttributes[0][14] = mirrorY(0, y);

        if (hasFlag(0, 16)) {
            if (layerAttributes[0][13] < 0) {
                layerAttributes[0][13] = 0;
            } else if (layerAttributes[0][13] + layerDims[0] >= layerAttributes[0][5]) {
                layerAttributes[0][13] = layerAttributes[0][5] - layerDims[0] - 1;
            }
        }

        if (hasFlag(0, 32)) {
            if (layerAttributes[0][14] < 0) {
                layerAttributes[0][14] = 0;
            } else if (layerAttributes[0][14] + layerDims[1] >= layerAttributes[0][6]) {
                layerAttributes[0][14] = layerAttributes[0][6] - layerDims[1] - 1;
            }
        }
    }

    /**
     * Converts pixel x and (mirrored) y into a cell index of layer 0: with 16 px tiles and 40
     * columns, x 35 and y 20 give 1 * 40 + 2 = 42.
     */
    static void setTileAt(int layer, int x, int y, int tileId, int tileFlags) {
        int index = mirrorY(0, y) / layerDims[5] * layerAttributes[0][2] + x / layerDims[2];

        // A tile id of -1 leaves the id in place; the flags byte is cleared every time.
        if (tileId != -1) {
            writeTileByte(0, 0, index, tileId);
        }
        writeTileByte(0, 1, index, 0);
    }

    /**
     * Takes the class lock only when a worker thread reads the queues, so single-threaded callers
     * avoid locking.
     */
    private static void dispatchEvent(int channel, int eventType, int param1, int param2, int param3, int param4) {
        if (GameConfig.threadedEvents && GameConfig.queueEvents) {
            enqueueSynced(channel, eventType, param1, param2, param3, param4);
        } else {
            enqueueEvent(channel, eventType, param1, param2, param3, param4);
        }
    }

    /**
     * x and y are used directly as column and row (y after mirrorY), unlike setTileAt, which
     * divides pixels by tile size.
     */
    static final int getTileAt(int layer, int x, int y) {
        return getTile(0, 0, mirrorY(0, y) * layerAttributes[0][2] + x, false);
    }

    /**
     * Allocates per-layer storage for layerCount layers and records screen and tile sizes. Tile
     * arrays are created unless tiled mode was asked for with non-positive tile sizes. Setting
     * ready enables the other layer methods.
     */
    static void initLayers(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        layerDims = new int[8];
        layerAttributes = new int[layerCount][attributeCount];
        layerImages = new GLTexture[layerCount][1];
        layerBuffers = new Graphics[layerCount][1];

        // When this branch is skipped, tileData, layerRenderers and the tile sizes are left unset.
        if (!GameConfig.tiledLayers || tileWidth > 0 && tileHeight > 0) {
            tileData = new byte[layerCount][2][];
            layerRenderers = new SpriteSet[layerCount];

            layerDims[2] = tileWidth;
            layerDims[4] = 0;
            layerDims[5] = tileHeight;
            layerDims[7] = 0;
        }

        layerDims[0] = viewWidth;
        layerDims[1] = viewHeight;

        ready = true;
    }

    /**
     * Fills a rectangle given in layer coordinates with colour attribute [4], wrapping it into the
     * buffer as up to four rectangles. With buffer width 256, destX 240 and width 32, it draws 16
     * px at x 0 and 16 px at x 240.
     */
    private static void fillTiles(int layerIndex, int destX, int destY, int width, int height) {
        layerBuffers[layerIndex][0].setColor(layerAttributes[layerIndex][4]);

        int modWidth = layerAttributes[layerIndex][7];
        int modHeight = layerAttributes[layerIndex][8];

        // Position within the buffer, kept non-negative for negative coordinates.
        int headWidth = destX % modWidth;
        if (headWidth < 0) {
            headWidth += modWidth;
        }

        int headHeight = destY % modHeight;
        if (headHeight < 0) {
            headHeight += modHeight;
        }

        // split the area where it wraps around the buffer edges
        if (headWidth + width > modWidth) {
            // First the part past the right edge is drawn at x 0; if it also passes the bottom
            // edge, that corner is drawn at 0,0 first.
            int wrappedHeight;
            if (headHeight + height > modHeight) {
                GLLib.fillRect(0.0F, 0.0F, headWidth + width - modWidth, headHeight + height - modHeight);
                wrappedHeight = modHeight - headHeight;
            } else {
                wrappedHeight = height;
            }
            GLLib.fillRect(0.0F, headHeight, headWidth + width - modWidth, wrappedHeight);
            width = modWidth - headWidth;
        }

        // Then the part past the bottom edge is drawn at y 0, and the rest in place.
        if (headHeight + height > modHeight) {
            GLLib.fillRect(headWidth, 0.0F, width, headHeight + height - modHeight);
            height = modHeight - headHeight;
        }

        GLLib.fillRect(headWidth, headHeight, width, height);
    }

    /**
     * Queues event 4 for channel x, which stops the player but keeps it ready in state 1; y is not
     * read.
     */
    static final void hideLayer(int x, boolean y) {
        if (GameConfig.soundEnabled) {
            dispatchEvent(x, 4, -1, -1, -1, -1);
        }
    }

    /**
     * Copies the oldest record of channel into outEvent[0..4] and removes it. outEvent[5] gets the
     * count before removal, so 0 means nothing was read and the other entries are stale.
     */
    private static void dequeueEvent(int channel, int[] outEvent) {
        outEvent[5] = queueCount[channel];

        if (queueCount[channel] > 0) {
            int headIdx = queueHead[channel] * 5 + GameConfig.eventSlots * channel * 5;

            System.arraycopy(eventQueue, headIdx, outEvent, 0, 5);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    /**
     * Stores the low eight bits of tileNum.
     */
    private static final void writeTileByte(int layerIndex, int layerType, int base, int tileNum) {
        tileData[layerIndex][layerType][base] = (byte) tileNum;
    }

    /**
     * Replaces the layer's attributes with zeros, which clears flags and visibility. With
     * dropBuffer it also drops the buffer texture and Graphics, and it resets tile data and
     * renderer whenever tileData exists.
     */
    private static void clearLayer(int layer, boolean dropBuffer) {
        if (!ready) {
            return;
        }

        layerAttributes[layer] = new int[attributeCount];

        if (dropBuffer) {
            layerImages[layer] = new GLTexture[1];
            layerBuffers[layer] = new Graphics[1];
        }

        if (!GameConfig.tiledLayers || tileData != null) {
            tileData[layer] = new byte[2][];
            layerRenderers[layer] = null;
        }
    }

    /**
     * Holds the same class lock as enqueueSynced.
     */
    private static synchronized void dequeueSynced(int channel, int[] outEvent) {
        dequeueEvent(channel, outEvent);
    }

    /**
     * Frame count of the current sequence, or -1 with no sequence.
     */
    private int sequenceLength() {
        if (map == null) {
            GLLib.assertFailed();
        }
        return sequenceIndex >= 0 ? map.getAnimationFrameCount(sequenceIndex) : -1;
    }

    /**
     * Length of the current frame in milliseconds: its tick count times frameDuration, e.g. 3
     * ticks at 66 ms give 198.
     */
    private int computeFrameTicks() {
        return sequenceIndex >= 0 ? (map.getAnimFrameTicks(sequenceIndex, frameIndex) * frameDuration) : 0;
    }

    /**
     * Must be called regularly: without a worker it drains the queues now, and with one it only
     * restarts the thread if it has died.
     */
    static void pump() {
        if (GameConfig.threadedEvents) {
            if (thread != null && !thread.isAlive()) {
                thread = new Thread(worker);
                thread.start();
            }
        } else {
            processEvents();
        }
    }

    /**
     * Drains every channel's queue in order and applies each event to that channel's Player.
     * Exceptions from any event are swallowed, so one failing player does not stop later events or
     * channels.
     */
    private static void processEvents() {
        if (!GameConfig.soundEnabled || !initialized) {
            return;
        }

        // The check and the set happen under the class lock, so a second caller returns at once
        // instead of running a parallel pass.
        if (GameConfig.threadedEvents) {
            synchronized (AnimatedLayer.class) {
                if (processing) return;
                processing = true;
            }
        }

        // scratchEvent is shared, so the guard above is what keeps two passes from overwriting it.
        for (int channel = 0; channel < channelCount; channel++) {
            fetchEvent(channel, scratchEvent);

            if (scratchEvent[5] <= 0) {
                continue;
            }

            // A channel marked started whose player has stopped on its own drops to state 1, so
            // playSound's priority check no longer blocks new sounds.
            if (playerStates[channel] == 2) {
                boolean playing = false;
                try {
                    playing = isPlaying(channel);
                } catch (Exception e) {
                }
                if (!playing) {
                    playerStates[channel] = 1;
                }
            }

            while (scratchEvent[5] > 0) {
                try {
                    // Type 0, a record cancelled by enqueueEvent, matches no case and is skipped.
                    switch (scratchEvent[0]) {
                        case 1:
                            playSound(channel, scratchEvent[1], scratchEvent[2]);
                            break;

                        // Stops and releases the player and clears the channel.
                        case 2:
                            stopChannel(channel);
                            break;

                        // Prepares the slot, then sets loops, volume and start position before
                        // starting. Nothing is recorded if playSound refused or
                        // GLLib.soundSuppressed is set.
                        case 3:
                            int sampleIndex = scratchEvent[1];
                            int priority = scratchEvent[2];
                            int loopCount = scratchEvent[4];
                            int volume = scratchEvent[3];

                            if (GameConfig.soundEnabled && !GLLib.soundSuppressed) {
                                playSound(channel, sampleIndex, priority);

                                if (!GLLib.soundSuppressed && playerStates[channel] == 1 && players[channel] != null) {
                                    // Loop count 0 means endless, passed to setLoopCount as -1.
                                    if (loopCount == 0) {
                                        players[channel].setLoopCount(-1);
                                    } else {
                                        players[channel].setLoopCount(loopCount);
                                    }

                                    // Level is volume times master percent divided by 100, e.g. 50
                                    // and 80 give 40.
                                    if (GameConfig.volumeControl) {
                                        ((VolumeControl) ((Controllable) players[channel]).getControl("VolumeControl"))
                                                .setLevel(volumePercent * volume * 100 / 10000);
                                    }

                                    if (GameConfig.rewindOnStart) {
                                        players[channel].setMediaTime(0L);
                                    }

                                    players[channel].start();
                                    playerStates[channel] = 2;
                                    playerVolumes[channel] = volume;
                                    loopCounts[channel] = loopCount;
                                    priorities[channel] = priority;
                                    channelSlots[channel] = sampleIndex;
                                }
                            }
                            break;

                        // Stops without releasing, so playSound can reuse the player.
                        case 4:
                            if (players[channel] != null) {
                                players[channel].stop();
                                playerStates[channel] = 1;
                            }
                            break;

                        // Pause: only a started channel is stopped, and state 3 marks it for
                        // resuming.
                        case 5:
                            if (playerStates[channel] == 2 && players[channel] != null) {
                                players[channel].stop();
                                playerStates[channel] = 3;
                            }
                            break;

                        // Resume: only a channel paused by event 5 is restarted.
                        case 6:
                            if (playerStates[channel] == 3 && players[channel] != null) {
                                players[channel].start();
                                playerStates[channel] = 2;
                            }
                            break;
                    }
                } catch (Exception e) {
                }
                // Reads the next record; scratchEvent[5] turns 0 once the queue is empty, which
                // ends the loop.
                fetchEvent(channel, scratchEvent);
            }
        }

        // Cleared without the lock; the volatile write makes it visible to the next caller.
        if (GameConfig.threadedEvents) {
            processing = false;
        }
    }

    /**
     * Queues a stop for every channel. In threaded mode it drains at once only when
     * GLLib.soundSuppressed is set and otherwise leaves the work to the worker; without a thread
     * pump drains now.
     */
    static void stopAll() {
        for (int i = 0; i < channelCount; i++) {
            hideLayer(i, true);
        }

        // Here processEvents may run alongside the worker; the processing flag makes one of them
        // skip.
        if (GameConfig.threadedEvents) {
            if (GLLib.soundSuppressed) {
                processEvents();
            }
        } else {
            pump();
        }
    }

    /**
     * Does nothing unless GameConfig.syncEvents is set, and swallows any exception from stopping.
     */
    static void safeStopAll() {
        if (!GameConfig.syncEvents) {
            return;
        }

        try {
            stopAll();

            if (GameConfig.threadedEvents && GLLib.soundSuppressed) {
                processEvents();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads with the lock only when the worker thread may be writing or reading at the same time.
     */
    private static void fetchEvent(int channel, int[] outEvent) {
        if (GameConfig.threadedEvents && GameConfig.queueEvents) {
            dequeueSynced(channel, outEvent);
        } else {
            dequeueEvent(channel, outEvent);
        }
    }

    /**
     * True if any bit of mask is set in the layer's flags, so a combined mask such as 273 matches
     * any of its bits.
     */
    private static boolean hasFlag(int index, int mask) {
        return (layerAttributes[index][15] & mask) != 0;
    }

    /**
     * A non-null map goes through setAnimation(-1, -1), which leaves the layer idle with no
     * sequence. A null map sets the sequence to -1 directly, since setAnimation would fail its map
     * check.
     */
    final void setMap(SpriteSet newMap) {
        map = newMap;
        if (map != null) {
            setAnimation(-1, -1);
        } else {
            sequenceIndex = -1;
        }
    }

    /**
     * Modes 1 and 2, 4 and 5, and 6 and 7 map to each other's transform values; 0 and 3 map to
     * themselves, and other modes keep the current transform.
     */
    final void setFlip(int mode) {
        switch (mode) {
            case 0:
                transform = 0;
                break;
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 4:
                transform = 5;
                break;
            case 5:
                transform = 4;
                break;
            case 6:
                transform = 7;
                break;
            case 7:
                transform = 6;
                break;
        }
    }

    /**
     * Advances through as many frames as the accumulated time covers, then adds deltaTime, so the
     * new time counts from the next call. Example: a 100 ms frame with 120 ms accumulated moves
     * one frame and leaves 20.
     */
    final void update(int deltaTime) {
        if (finished || sequenceIndex < 0) {
            return;
        }

        // With GameConfig.skipEmptyFrames, a frame of zero length stops advancing here and in the
        // loop below.
        int elapsed = computeFrameTicks();
        if (GameConfig.skipEmptyFrames && elapsed == 0) {
            return;
        }

        while (frameTimeAccum >= elapsed) {
            frameTimeAccum -= elapsed;

            // Past the last frame, a pass ends: with no passes left the animation finishes and
            // stays on the last frame; otherwise it restarts at frame 0.
            if (frameIndex < (map.getAnimationFrameCount(sequenceIndex) - 1)) {
                frameIndex++;
            } else {
                if (loopsLeft == 0) {
                    finished = true;
                    break;
                }
                // Negative counts are never decremented, which keeps endless animations endless.
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                frameIndex = 0;
            }

            elapsed = computeFrameTicks();
            if (GameConfig.skipEmptyFrames && elapsed == 0) {
                break;
            }
        }

        // Added after the loop, so a large deltaTime can carry over several frames at once on the
        // next call.
        frameTimeAccum += deltaTime;
    }

    /**
     * Jumps to a frame chosen by GLLib.random, with the sequence length as upper argument, and
     * restarts the frame's timer.
     */
    final void randomizeFrame() {
        frameIndex = GLLib.random(0, sequenceLength());
        frameTimeAccum = 0;
    }

    /**
     * Frame id from map for the current sequence and frame, or -1 when idle or without a map.
     */
    final int currentFrame() {
        return map != null && sequenceIndex != -1 ? map.getAnimFrameId(sequenceIndex, frameIndex) : -1;
    }

    /**
     * No sequence counts as finished; endless loops never do, even if finished is set.
     */
    final boolean isFinished() {
        return sequenceIndex < 0 ? true : loopsLeft < 0 ? false : finished;
    }

    /**
     * Draws the current frame at the origin with the transform. Fade and palette changes apply
     * only around this draw.
     */
    final void draw() {
        if (sequenceIndex < 0 || finished) {
            return;
        }

        boolean fadeApplied;
        // Alpha is skipped when fadeLevel is -1 or 100, or while GLLib state bit 0x2000 is set.
        if (GameConfig.fadeEnabled && fadeLevel != -1 && fadeLevel != 100 && (GLLib.stateFlags & 0x2000) == 0) {
            GLLib.enableEffect(GLLib.EFFECT_SCALE, false);
            GLLib.setAlpha(fadeLevel);
            fadeApplied = true;
        } else {
            fadeApplied = false;
        }

        // The map's palette is swapped for this draw only and then restored, because the SpriteSet
        // is shared.
        if (paletteIndex != -1) {
            int currentPalette = map.getCurrentPalette();
            map.setPalette(paletteIndex);
            map.drawFrameRotated(GLLib.graphics, sequenceIndex, frameIndex, originX, originY, transform);
            map.setPalette(currentPalette);
        } else {
            map.drawFrameRotated(GLLib.graphics, sequenceIndex, frameIndex, originX, originY, transform);
        }

        // Clears the effect bits that the fade set, so later drawing is opaque.
        if (GameConfig.fadeEnabled && fadeApplied) {
            GLLib.stateFlags &= ~0xff7e0;
        }
    }

    /**
     * Leaves the layer idle: no map, no sequence, finished, one pass, default palette.
     */
    final void resetState() {
        originX = 0;
        originY = 0;
        sequenceIndex = -1;
        frameIndex = 0;
        map = null;
        transform = 0;
        frameTimeAccum = 0;
        loopsLeft = 1;
        paletteIndex = -1;
        finished = true;

        // fadeLevel keeps its value when fading is disabled.
        if (GameConfig.fadeEnabled) {
            fadeLevel = -1;
        }
    }

    /**
     * Worker loop: drains queues, then sleeps 1000 / GameConfig.pumpIntervalMs milliseconds (20
     * gives 50), and keeps going while thread is non-null.
     */
    @Override
    public final void run() {
        while (thread != null) {
            processEvents();
            try {
                // Exceptions during sleep are ignored and the loop continues.
                Thread.sleep(1000 / GameConfig.pumpIntervalMs);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Starts newSequence from frame 0. newLoops is the total number of passes: 1 plays once, 3
     * plays three times, and negative loops forever. Zero or a sequence past the map's count fails
     * the assertion.
     */
    final void setAnimation(int newSequence, int newLoops) {
        if (map == null) {
            GLLib.assertFailed();
        }
        if (newSequence >= map.getAnimationCount()) {
            GLLib.assertFailed();
        }
        if (newLoops == 0) {
            GLLib.assertFailed();
        }

        // Asking for the sequence already running does not restart it.
        if (!finished && newSequence == sequenceIndex) {
            return;
        }

        sequenceIndex = newSequence;
        // The tick length is taken from the current frameDelayMs each time an animation starts.
        frameDuration = frameDelayMs;

        if (sequenceIndex >= 0) {
            frameIndex = 0 % sequenceLength();
            frameTimeAccum = 0;
        }

        // Stored as passes left after the current one, e.g. 3 becomes 2.
        loopsLeft = newLoops - 1;
        finished = false;
    }

    static {
        // frameDelayMs, channelCount, layerCount and attributeCount are fixed here, before any
        // instance or static method runs.
        frameDelayMs = 1000 / GameConfig.frameRateHz;
        channelCount = GameConfig.maxChannels;
        paused = false;
        ready = false;
        layerCount = GameConfig.layerLimit;
        lastSlot = -1;
        lastChannel = -1;
        pendingCount = 0;
        attributeCount = 20;
        maxLayers = GameConfig.maxLayers;
        scalePercent = 100;
    }
}
