package com.solsatra.android.GAND.GloftGF2H.S640x480;

import com.solsatra.android.wrapper.ActivityHolder;

import engine.core.display.DisplayConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.lcdui.Graphics;

/**
 * The game's platform layer: frame time, view size, pointer state, random numbers, resource packs,
 * and drawing (clip, fills, shapes, textures through the renderer behind DisplayConfig.getGL(),
 * shapes and blended fills through the current graphics).
 */
final class GLLib {
    /** Effect 13 scales drawing by stateParams[13][1] percent. */
    static final int EFFECT_SCALE = 13;

    static Graphics graphics;
    /** View width and height. */
    static int canvasWidth, canvasHeight;
    /** Milliseconds since the last frame. */
    static int frameTime;
    /** Start value of a path-curve timer; quadBezier reads t from pathDuration down to 0. */
    static int pathDuration = 1000;
    /** Point computed by quadBezier(x0, y0, x1, y1, x2, y2, t). */
    static int curveX, curveY;
    /** Clip x, y, width, height. */
    static int clipX, clipY, clipWidth, clipHeight;
    /** Size of the last entry read by packEntry. */
    static int packEntrySize;
    /** Pointer 0's coordinates, and every pointer's in pointerX/pointerY. */
    static int touchX, touchY;
    static int[] pointerX = new int[2], pointerY = new int[2];
    /** Suppresses sound starts. */
    static boolean soundSuppressed;
    static int screenWidth, screenHeight, viewTop, viewHeight, pivotDivisor = 1;
    /** Effect bits (1 << effect) and each effect's parameters. */
    static int stateFlags;
    static int[][] stateParams = new int[32][8];

    private static final Random random = new Random();
    static final int PRESSED = 1, DRAGGED = 2, RELEASED = 4, HELD = 8;
    private static final int[] pointerEvents = new int[2], pointerState = new int[2];
    private static byte[][] pack;
    private static int color = 0xFF000000, blendColor, scaleX = 100, scaleY = 100;
    private static boolean scaled;

    private GLLib() {}

    // ----- frame and input -----

    /** A pointer event from the Canvas (kind PRESSED, DRAGGED or RELEASED); it shows from the next frame. */
    static void pointer(int id, int kind, int x, int y) {
        if (id < 0 || id >= pointerEvents.length) return;
        // Events are ORed together until beginFrame, so a press and a release between two frames
        // are both seen.
        pointerEvents[id] |= kind;
        pointerX[id] = x;
        pointerY[id] = y;
        if (id == 0) { touchX = x; touchY = y; }
    }

    /** Starts a frame: latches the pointer events that came since the last one. */
    static void beginFrame(int elapsedMs) {
        frameTime = elapsedMs;
        for (int i = 0; i < pointerEvents.length; i++) {
            // HELD lasts from a press until a frame that has RELEASED. A press and release in the
            // same frame never set HELD.
            int held = (pointerState[i] & HELD) != 0 || (pointerEvents[i] & PRESSED) != 0 ? HELD : 0;
            if ((pointerEvents[i] & RELEASED) != 0) held = 0;
            pointerState[i] = pointerEvents[i] | held;
            // Cleared here, so each event shows for exactly one frame.
            pointerEvents[i] = 0;
        }
    }

    static boolean pointerPressed(int i) { return (pointerState[i] & PRESSED) != 0; }

    static boolean pointerDragged(int i) { return (pointerState[i] & DRAGGED) != 0; }

    static boolean pointerReleased(int i) { return (pointerState[i] & RELEASED) != 0; }

    static boolean pointerHeld(int i) { return (pointerState[i] & HELD) != 0; }

    // ----- numbers -----

    /** Random number in [min, max). */
    static int random(int min, int max) { return max <= min ? min : min + random.nextInt(max - min); }

    /** Integer square root. */
    static int sqrt(int v) { return v <= 0 ? 0 : (int) Math.sqrt(v); }

    /** The point at t (pathDuration .. 0) on the curve from (x2, y2) through (x1, y1) to (x0, y0), into curveX, curveY. */
    static void quadBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // s is t as a part of pathDuration, clamped to 0..1. t = pathDuration gives (x2, y2) and t
        // = 0 gives (x0, y0).
        float s = Math.max(0, Math.min(1, t / (float) pathDuration)), u = 1 - s;
        curveX = Math.round(u * u * x0 + 2 * s * u * x1 + s * s * x2);
        curveY = Math.round(u * u * y0 + 2 * s * u * y1 + s * s * y2);
    }

    /** Little-endian 16-bit value. */
    static int readUnsignedShort(byte[] b, int off) { return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8; }

    /**
     * Sign-extends the value: the bytes FF FF read as -1.
     */
    static short readShort(byte[] b, int off) { return (short) readUnsignedShort(b, off); }

    static int nextPowerOfTwo(int v) {
        // Values of 1 or less give 1; 100 gives 128.
        int p = 1;
        while (p < v) p <<= 1;
        return p;
    }

    static void copyPixels(int[] src, int[] dst, int w, int h, int nw, int nh) {
        // dst must not be src, because it is zeroed first. Padding outside w x h stays 0. In a
        // 128-wide dst, row y starts at y * 128.
        java.util.Arrays.fill(dst, 0, nw * nh, 0);
        for (int y = h - 1; y >= 0; y--) System.arraycopy(src, y * w, dst, y * nw, w);
    }

    static void assertFailed() { debugAssert(); }

    /** Checks are off in this build. */
    static void debugAssert() {}

    static void release(Object handle) {
        // notifyAll needs the handle's monitor, so the call sits inside synchronized. It wakes
        // every thread waiting on the handle.
        if (handle != null) synchronized (handle) { handle.notifyAll(); }
    }

    // ----- resources -----

    /** Opens an asset of the chosen screen's folder; "/9" is "WxH/9". */
    static InputStream getResourceAsStream(String name) {
        try {
            // A leading / is dropped, so "/9" opens screenPath + "9". A missing asset gives null.
            return ActivityHolder.getActivity().getAssets().open(ActivityHolder.screenPath + name.substring(name.startsWith("/") ? 1 : 0));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(String name) {
        try (InputStream in = getResourceAsStream(name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // An asset that is missing or fails to read gives null, not a partial array.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a pack: u16 entry count, then per entry a u32 size and its bytes; null closes it. */
    static void openPack(String name) {
        byte[] data = name == null ? null : readAll(name);
        // Closing, or a missing pack, leaves an empty pack rather than null, so packEntry gives
        // null for every index.
        if (data == null) { pack = new byte[0][]; return; }
        pack = new byte[readUnsignedShort(data, 0)][];
        for (int i = 0, pos = 2; i < pack.length; i++) {
            // The size is a little-endian u32 made from two u16 halves: the bytes 02 00 01 00 read
            // as 65538.
            int size = readUnsignedShort(data, pos) | readUnsignedShort(data, pos + 2) << 16;
            // Arrays.copyOfRange pads with zeros, so a cut-off last entry keeps its stated size.
            pack[i] = java.util.Arrays.copyOfRange(data, pos + 4, pos + 4 + size);
            pos += 4 + size;
        }
    }

    /** Entry idx of the open pack, or null; its size goes to packEntrySize. */
    static byte[] packEntry(int idx) {
        // A negative or too large index gives null and a packEntrySize of 0.
        byte[] entry = pack != null && idx >= 0 && idx < pack.length ? pack[idx] : null;
        packEntrySize = entry == null ? 0 : entry.length;
        return entry;
    }

    /** Called with a sample's size before a player is made for it; nothing needs doing here. */
    static void prepareSample(int size) {}

    // ----- effects and state -----

    static void enableEffect(int fx, boolean b) { stateFlags |= 1 << fx; }

    static void disableEffect(int fx, boolean b) { stateFlags &= ~(1 << fx); }

    /** Scaled drawing on or off: textures are then drawn at stateParams[13][1] percent. */
    static void setScaledDraw(boolean on) { scaled = on; }

    /**
     * A parameter of 0 means not set and reads as 100 percent.
     */
    static int getScaleX() { return stateParams[EFFECT_SCALE][1] == 0 ? 100 : stateParams[EFFECT_SCALE][1]; }

    static int getScaleY() { return getScaleX(); }

    /**
     * Percents are cut to whole numbers; the third argument is not read.
     */
    static void setScale(float sx, float sy, boolean b) { scaleX = (int) sx; scaleY = (int) sy; }

    /** Alpha level (0..100) for the next drawing. */
    static void setAlpha(int alpha) { gl().glColor4f(1, 1, 1, alpha / 100f); }

    static int getTextureFormat() { return 2; }

    static boolean useLinearFiltering() { return false; }

    static boolean isFilteringEnabled() { return false; }

    static boolean isColorAdjustEnabled() { return false; }

    static int adjustColor(int c) { return c; }

    /** Ends a textured draw: the alpha goes back to full. */
    static void endDraw(int mode) { gl().glColor4f(1, 1, 1, 1); }

    // ----- drawing -----

    private static GL10 gl() { return DisplayConfig.getGL(); }

    static void setColor(int argb) { color = argb; }

    static void setBlendColor(int argb) { blendColor = argb; }

    static void setTintColor(int argb) { blendColor = argb; }

    /** Sets the clip. */
    static void setClip(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipWidth = w; clipHeight = h;
        if (graphics != null) graphics.setClip(x, y, w, h);
        gl().glEnable(GL10.GL_SCISSOR_TEST);
        // GL counts scissor y from the bottom. With canvasHeight 480, clip y 10 and h 100 give a
        // GL y of 370.
        gl().glScissor(x, canvasHeight - y - h, w, h);
    }

    /** Narrows the clip to its intersection with the rectangle. */
    static void clipRect(int x, int y, int w, int h) {
        // Without an overlap the clip becomes zero-sized, never negative.
        int x2 = Math.min(clipX + clipWidth, x + w), y2 = Math.min(clipY + clipHeight, y + h);
        int nx = Math.max(clipX, x), ny = Math.max(clipY, y);
        setClip(nx, ny, Math.max(0, x2 - nx), Math.max(0, y2 - ny));
    }

    /** Fills a rectangle with the current colour (the renderer's clear inside the clip). */
    static void fillRect(float x, float y, float w, float h) {
        // The rectangle is cut to the clip here, because the scissor below is set to this
        // rectangle alone.
        int x1 = Math.max(clipX, (int) x), y1 = Math.max(clipY, (int) y);
        int x2 = Math.min(clipX + clipWidth, (int) (x + w)), y2 = Math.min(clipY + clipHeight, (int) (y + h));
        if (x2 <= x1 || y2 <= y1) return;
        GL10 gl = gl();
        gl.glScissor(x1, canvasHeight - y2, x2 - x1, y2 - y1);
        // The alpha comes from the top byte with >>>, so it is 0..255. A clear writes the colour
        // as it is, with no blending.
        gl.glClearColor((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, (color >>> 24) / 255f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // The scissor goes back to the clip for whatever draws next.
        gl.glScissor(clipX, canvasHeight - clipY - clipHeight, clipWidth, clipHeight);
    }

    static void fillRectBlended(float x, float y, float w, float h) {
        if (graphics == null) return;
        graphics.setARGB(blendColor);
        graphics.fillRect((int) x, (int) y, (int) w, (int) h);
    }

    private static Graphics shape() {
        // An alpha byte of 0 is taken as opaque, so colours written as 0xRRGGBB draw solid.
        if (graphics != null) graphics.setARGB(color | (color >>> 24 == 0 ? 0xFF000000 : 0));
        return graphics;
    }

    static void drawRect(float x, float y, float w, float h) { if (shape() != null) graphics.drawRect((int) x, (int) y, (int) w, (int) h); }

    static void drawLine(float x1, float y1, float x2, float y2) { if (shape() != null) graphics.drawLine((int) x1, (int) y1, (int) x2, (int) y2); }

    static void drawArc(float x, float y, float w, float h, int s, int a) { if (shape() != null) graphics.drawArc((int) x, (int) y, (int) w, (int) h, s, a); }

    static void fillArc(float x, float y, float w, float h, int s, int a) { if (shape() != null) graphics.fillArc((int) x, (int) y, (int) w, (int) h, s, a); }

    static void fillTriangle(Graphics g, float x1, float y1, float x2, float y2, float x3, float y3) {
        if (shape() != null) graphics.fillTriangle((int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3);
    }

    /** Gradient fills are drawn in their first colour. */
    static void fillGradientRect(float x, float y, float w, float h, int c1, int c2, int type) {
        setColor(c1);
        fillRect(x, y, w, h);
    }

    static void fillGradientRectAlpha(float x, float y, float w, float h, int c1, int c2, int type) {
        setBlendColor(c1);
        fillRectBlended(x, y, w, h);
    }

    static void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        if (graphics != null) graphics.drawRGB(rgb, off, scan, x, y, w, h, alpha);
    }

    /**
     * Draws a region of a texture; transform as J2ME's Sprite (0 none, 1 flip vertical, 2 mirror,
     * 3 both; rotations draw unrotated), anchor as Graphics'. Scaled drawing (setScaledDraw(true) with effect
     * 13, or setScale) scales it.
     */
    static void drawRegion(GLTexture t, int sx, int sy, int w, int h, int transform, float x, float y, int anchor) {
        if (t == null || w <= 0 || h <= 0) return;
        // Effect 13 applies only with both its flag and setScaledDraw on; setScale multiplies on
        // top. Effect 150 with setScale 200 draws a 10-pixel region 30 wide.
        int percent = (stateFlags & 1 << EFFECT_SCALE) != 0 && scaled ? getScaleX() : 100;
        float dw = w * percent * scaleX / 10000f, dh = h * percent * scaleY / 10000f;
        // The anchor moves x and y by the scaled size. LEFT and TOP need no shift.
        if ((anchor & Graphics.HCENTER) != 0) x -= dw / 2; else if ((anchor & Graphics.RIGHT) != 0) x -= dw;
        if ((anchor & Graphics.VCENTER) != 0) y -= dh / 2; else if ((anchor & Graphics.BOTTOM) != 0) y -= dh;
        boolean mirror = transform == 2 || transform == 3, flip = transform == 1 || transform == 3;
        GL10 gl = gl();
        // In the crop rectangle, a negative width mirrors the image and a negative height flips
        // it. Without flip, the crop starts at sy + h with height -h, which draws the region
        // upright.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, t.getTextureName());
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                new int[] {mirror ? sx + w : sx, flip ? sy : sy + h, mirror ? -w : w, flip ? h : -h}, 0);
        ((GL11Ext) gl).glDrawTexfOES(x, canvasHeight - y - dh, 0, dw, dh);
    }
}
