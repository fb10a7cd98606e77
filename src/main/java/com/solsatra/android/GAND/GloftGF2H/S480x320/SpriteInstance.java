package com.solsatra.android.GAND.GloftGF2H.S480x320;

import javax.microedition.media.Player;
import javax.microedition.media.Manager;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a SpriteSheet at an anchor point. The statics keep the map layers: a layer
 * is a tile map drawn with one sheet (its frame per tile), a fill colour for an area prepared with
 * prepareLayer, and the frames queued on it with drawLayerTiles; flushLayer draws all of that seen
 * from the layer's origin. The sound queue plays the sound clips on channels through the sound
 * device's players (javax.microedition.media): a request waits in the queue until pumpSounds carries it out.
 */
final class SpriteInstance {
    SpriteSheet sheet;
    static int layerZoom = 100;
    /** The colour of the next prepared layer area (GLLib.setLayerColor). */
    static int layerColor;

    private static final int LAYERS = 2;
    private static final int[] layerWidth = new int[LAYERS], layerHeight = new int[LAYERS];
    private static final int[] originX = new int[LAYERS], originY = new int[LAYERS];
    private static final int[][] fillArea = new int[LAYERS][], fillColor = new int[LAYERS][1];
    private static final SpriteSheet[] tileSheet = new SpriteSheet[LAYERS];
    private static final byte[][] tileMap = new byte[LAYERS][];
    private static final int[] tileColumns = new int[LAYERS], tileSize = new int[LAYERS];
    private static final java.util.ArrayList<Object[]>[] queued = new java.util.ArrayList[] {
            new java.util.ArrayList<Object[]>(), new java.util.ArrayList<Object[]>()};

    private int anim = -1, frame, frameTime, loops, flip, zoom = 100, x, y;
    private boolean finished;

    SpriteInstance(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /** Starts anim from its first frame; loops -1 repeats for ever. */
    void play(int anim, int loops) {
        setAnimation(anim, loops, false);
    }

    /** With keepFrame the current frame and time stay (the same animation goes on). */
    void setAnimation(int anim, int loops, boolean keepFrame) {
        // With no sheet or no animations, anim stays -1, so draw and advance do nothing and
        // isFinished reports true.
        if (sheet == null || sheet.getAnimCount() == 0) return;
        // An id past the sheet's last animation plays the last one instead of failing.
        this.anim = Math.min(anim, sheet.getAnimCount() - 1);
        // Any count other than -1 plays at least once: 0 or a negative count becomes 1.
        this.loops = loops == -1 ? -1 : Math.max(loops, 1);
        finished = false;
        if (!keepFrame) {
            frame = 0;
            frameTime = 0;
        }
    }

    void advance(int ms) {
        if (anim < 0 || finished) return;
        frameTime += ms;
        // Cell times are in game frames and tick is the milliseconds of one frame: at frameRate 30
        // tick is 33, so a cell time of 3 lasts 99 ms.
        int tick = 1000 / GameConfig.frameRate;
        int count = sheet.getAnimLength(anim);
        // This is a loop, not an if, because one long step can pass several cells. Math.max keeps
        // each cell at least one tick long.
        for (int d; count > 0 && frameTime >= (d = Math.max(1, sheet.getAnimCellTime(anim, frame)) * tick); ) {
            frameTime -= d;
            if (frame + 1 < count) {
                frame++;
            } else if (loops == -1 || --loops > 0) {
                frame = 0;
            } else {
                // A finished animation stays on its last frame; advance changes nothing until play
                // or setAnimation is called again.
                finished = true;
                return;
            }
        }
    }

    boolean isFinished() { return anim < 0 || finished; }

    SpriteSheet getSheet() { return sheet; }

    void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;
        // A new sheet leaves no animation selected; play must be called before draw shows
        // anything.
        anim = -1;
    }

    int getAnimId() { return anim; }

    int getFrame() { return frame; }

    /** The sheet frame that the current animation frame shows, -1 with no animation. */
    int getFrameId() { return anim < 0 ? -1 : sheet.getAnimCellFrame(anim, frame); }

    /** 2 mirrors the sprite. */
    void setFlip(int flip) { this.flip = flip == 2 ? 1 : flip; }

    /** Selects the sheet's palette (state). */
    void setPalette(int palette) { sheet.setState(palette); }

    void setAnchor(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setZoom(int percent) { zoom = percent; }

    void draw() {
        if (anim < 0) return;
        // The zoom is set only for this frame and goes back to 100, so drawing after it is not
        // scaled.
        GLLib.setScale(zoom, zoom, false);
        sheet.drawAnimFrame(GLLib.graphics, anim, frame, x, y, flip);
        GLLib.setScale(100, 100, false);
    }

    /** Sets up layer l as a map of cols by rows tiles drawn with the frames of sheet (255 is empty). */
    static void initLayer(int l, SpriteSheet sheet, byte[] map, int cols, int rows) {
        tileSheet[l] = sheet;
        tileMap[l] = map;
        tileColumns[l] = cols;
        // Tiles are square, and their side is the width of the sheet's frame 0.
        tileSize[l] = sheet.getFrameWidth(0);
        layerWidth[l] = cols * tileSize[l];
        layerHeight[l] = rows * tileSize[l];
    }

    static int getLayerWidth(int l) { return layerWidth[l]; }

    static int getLayerHeight(int l) { return layerHeight[l]; }

    static void setLayerOrigin(int l, int x, int y) {
        originX[l] = x;
        originY[l] = y;
    }

    /** Starts a new pass on layer l: the area x, y, w, h takes the layer colour and the queue empties. */
    static void prepareLayer(int l, int x, int y, int w, int h, boolean dirty) {
        // dirty is not read. The fill lasts for one flushLayer only.
        fillArea[l] = new int[] {x, y, w, h};
        fillColor[l][0] = layerColor;
        queued[l].clear();
    }

    /** Queues frame of sheet at layer position x, y. */
    static void drawLayerTiles(int l, SpriteSheet sheet, int frame, int x, int y, int flags, boolean dirty, int[] unused) {
        if (sheet != null) queued[l].add(new Object[] {sheet, new int[] {frame, x, y, flags}});
    }

    /** Draws layer l at layerZoom: its colour area, its tiles in view, then the queued frames, which it drops. */
    static void flushLayer(Graphics g, int l, int x, int y, int zoom) {
        // ox and oy move layer coordinates into the view. With origin 100 and x 40, layer x 100 is
        // drawn at screen x 40.
        int ox = originX[l] - x, oy = originY[l] - y;
        GLLib.setScaledDraw(true);
        GLLib.setScale(layerZoom, layerZoom, false);
        if (fillArea[l] != null) {
            GLLib.setColor(fillColor[l][0]);
            GLLib.fillRect(fillArea[l][0] - ox, fillArea[l][1] - oy, fillArea[l][2], fillArea[l][3]);
        }
        // w and h are the view's size in layer pixels: at layerZoom 200, a view 480 wide covers
        // 240.
        int size = tileSize[l], w = GLLib.viewWidth * 100 / layerZoom, h = GLLib.viewHeight * 100 / layerZoom;
        if (tileMap[l] != null && size > 0) {
            int rows = tileMap[l].length / tileColumns[l];
            // Drawing starts at the first row and column the origin reaches and stops where the
            // next tile would lie past the view.
            for (int r = Math.max(0, oy / size); r < rows && r * size - oy < h; r++) {
                for (int c = Math.max(0, ox / size); c < tileColumns[l] && c * size - ox < w; c++) {
                    // & 255 reads the byte as 0..255, so the empty tile is 255 and not -1.
                    int t = tileMap[l][r * tileColumns[l] + c] & 255;
                    if (t != 255) tileSheet[l].drawFrame(g, t, c * size - ox, r * size - oy, 0);
                }
            }
        }
        for (Object[] q : queued[l]) {
            int[] a = (int[]) q[1];
            ((SpriteSheet) q[0]).drawFrame(g, a[0], a[1] - ox, a[2] - oy, a[3]);
        }
        // Scale and scaled drawing are reset so later drawing is not zoomed by the layer.
        GLLib.setScale(100, 100, false);
        GLLib.setScaledDraw(false);
        // The queue and the fill last for one flush only; each pass needs prepareLayer and
        // drawLayerTiles again.
        queued[l].clear();
        fillArea[l] = null;
    }

    private static byte[][] clips = {};
    private static Player[] players = {};
    private static final java.util.ArrayList<int[]> soundQueue = new java.util.ArrayList<>();

    /** Opens channels sound channels for clips (the sound data of each sound id). */
    static void initSound(int channels, byte[][] sounds) {
        // The old players are closed before the array is replaced, because they would not be
        // reachable afterwards.
        for (int ch = 0; ch < players.length; ch++) if (players[ch] != null) players[ch].close();
        clips = sounds;
        players = new Player[channels];
        soundQueue.clear();
    }

    /** Queues clip id on channel ch, played loops times (0 without end). */
    static void queueSound(int ch, int id, int loops) { soundQueue.add(new int[] {ch, id, loops}); }

    /** Queues the end of what channel ch plays. */
    static void stopSound(int ch) { soundQueue.add(new int[] {ch, -1, 0}); }

    /** Carries out the queued requests in turn: the channel's player ends and a new one starts its clip. */
    static void pumpSounds() {
        for (int[] q : soundQueue) {
            int ch = q[0];
            // Every request ends what its channel plays, so when two requests in one pump share a
            // channel, the later one wins.
            if (players[ch] != null) players[ch].close();
            players[ch] = null;
            // Stop requests (id -1) and sounds without a clip leave the channel silent.
            if (q[1] < 0 || clips[q[1]] == null) continue;
            players[ch] = Manager.createPlayer(new java.io.ByteArrayInputStream(clips[q[1]]));
            players[ch].prefetch();
            // Loop count 0 means without end and becomes the player's -1.
            players[ch].setLoopCount(q[2] == 0 ? -1 : q[2]);
            players[ch].start();
        }
        // The queue empties after the pass, so each request is carried out once.
        soundQueue.clear();
    }

    static boolean isSoundPlaying(int ch) { return players[ch] != null && players[ch].getState() == Player.STARTED; }
}
