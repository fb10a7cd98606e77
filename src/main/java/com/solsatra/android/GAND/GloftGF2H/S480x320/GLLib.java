package com.solsatra.android.GAND.GloftGF2H.S480x320;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.lcdui.Graphics;

import engine.core.display.DisplayConfig;

/**
 * The drawing, pointer, timing and arithmetic helpers the game's classes share. Drawing goes to
 * {@link #graphics}; while scaled drawing is on, coordinates and sizes are scaled by the scale
 * percent set with setScale. Pointer events are latched as they arrive and handed to the game one
 * frame at a time by {@link #nextFrame}.
 */
final class GLLib {
    static int frameTime, viewWidth, viewHeight, touchX, touchY;
    /** Start value of the guide's curve timer; FrameClock.curveStep is taken off each frame. */
    static int pathTime = 1000;
    static int curveX, curveY;
    static int renderFlags, scaleStep = 1, clipY, clipHeight, layoutUnit = 16;
    /**
     * Only two pointers are tracked, and pointerEvent drops any higher pointer.
     */
    static int[] pointerX = new int[2], pointerY = new int[2];
    static int[][] renderParams = new int[17][8];
    static Graphics graphics;

    private static final Random random = new Random();
    private static int scaleX = 100, scaleY = 100;
    private static boolean scaled;
    private static int color;
    // Per pointer: down now, and what happened since the last frame (latched) and in this frame.
    private static final boolean[] down = new boolean[2];
    private static final int[] latched = new int[2], current = new int[2];
    /**
     * These are bit flags, so one frame can hold a press, a drag and a release together.
     */
    private static final int PRESS = 1, DRAG = 2, RELEASE = 4;

    private GLLib() {}

    /** Called by the game's view for each pointer event: 0 press, 1 drag, 2 release. */
    static void pointerEvent(int pointer, int action, int x, int y) {
        if (pointer > 1) return;
        pointerX[pointer] = x;
        pointerY[pointer] = y;
        // touchX and touchY follow the first pointer only.
        if (pointer == 0) {
            touchX = x;
            touchY = y;
        }
        // Any action other than a release counts as held.
        down[pointer] = action != 2;
        // The flags are OR-ed, not set, so a press and release that both fall between two frames
        // both reach the game.
        latched[pointer] |= action == 0 ? PRESS : action == 1 ? DRAG : RELEASE;
    }

    /** Starts a frame: the events latched since the last frame become this frame's events. */
    static void nextFrame(int elapsedMs) {
        frameTime = elapsedMs;
        for (int i = 0; i < 2; i++) {
            // Events arriving after this point wait for the next frame.
            current[i] = latched[i];
            latched[i] = 0;
        }
    }

    static boolean pointerPressed(int i) { return (current[i] & PRESS) != 0; }

    /**
     * The pointer must still be down now, so a drag followed by a release within one frame reads
     * as no drag.
     */
    static boolean pointerDragged(int i) { return (current[i] & DRAG) != 0 && down[i]; }

    static boolean pointerReleased(int i) { return (current[i] & RELEASE) != 0; }

    static boolean pointerHeld(int i) { return down[i]; }

    /** A random int in [min, max). */
    static int random(int min, int max) {
        // An empty or reversed range gives min. E.g. random(3, 3) is 3.
        return max <= min ? min : min + random.nextInt(max - min);
    }

    /** Point t of the quadratic curve from (x0, y0) at t = 0 through (x1, y1) to (x2, y2) at t = pathTime. */
    static void quadBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // Longs, because pathTime squared times a coordinate overflows int: 1000 * 1000 * 3000 is
        // 3e9.
        long u = t, v = pathTime - t, n = (long) pathTime * pathTime;
        // The weights v², 2uv and u² sum to pathTime². E.g. t = 500 of 1000 gives (x0 + 2 * x1 +
        // x2) / 4.
        curveX = (int) ((v * v * x0 + 2 * u * v * x1 + u * u * x2) / n);
        curveY = (int) ((v * v * y0 + 2 * u * v * y1 + u * u * y2) / n);
    }

    static int sqrt(int v) {
        // Rounds down, and gives 0 for zero and negative values.
        return v <= 0 ? 0 : (int) Math.sqrt(v);
    }

    static void fail() {
        throw new IllegalStateException("sprite without a sheet");
    }

    static void reportError() {
        android.util.Log.e("GLLib", "bad sprite data");
    }

    static void debugCheck() {}

    static short readShort(byte[] data, int pos) {
        // Little-endian, signed by the high byte. E.g. bytes 0xFF 0x7F give 32767, and 0x00 0x80
        // give -32768.
        return (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
    }

    static int nextPowerOfTwo(int v) {
        // E.g. 100 gives 128, 64 stays 64, and 1 or less gives 1.
        int p = 1;
        while (p < v) p <<= 1;
        return p;
    }

    /** Copies a w by h image into the top-left corner of a pw by ph one, clearing the rest. */
    static void copyToPadded(int[] src, int[] dst, int w, int h, int pw, int ph) {
        // Only the first pw * ph entries are cleared. dst must hold that many and src must hold w
        // * h.
        java.util.Arrays.fill(dst, 0, pw * ph, 0);
        for (int y = 0; y < h; y++) System.arraycopy(src, y * w, dst, y * pw, w);
    }

    static boolean needsColorConversion() { return false; }

    static int convertColor(int c) { return c; }

    static boolean isFilteringEnabled() { return GameConfig.textureFiltering; }

    static boolean isLinearFilterEnabled() { return GameConfig.textureFiltering; }

    // Effects (13 is scaling) only keep their bit in renderFlags and their parameters.
    static void pushEffect(int effect, boolean on) { renderFlags |= 1 << effect; }

    static void popEffect(int effect, boolean on) { renderFlags &= ~(1 << effect); }

    static void beginEffect(int effect, boolean on) { pushEffect(effect, on); }

    static void endEffect(int effect, boolean on) { popEffect(effect, on); }

    static void setEffectParam(int value) { renderParams[13][1] = value; }

    static void setRenderMode(int mode) {}

    static void setScaledDraw(boolean on) { scaled = on; }

    static void setScale(float sx, float sy, boolean unused) {
        // Cast toward zero, so 99.9 becomes 99 percent.
        scaleX = (int) sx;
        scaleY = (int) sy;
    }

    static int getScaleX() { return scaleX; }

    static int getScaleY() { return scaleY; }

    /**
     * Scale is in percent: at 150, a value of 10 becomes 15. The result is truncated after the
     * float product.
     */
    private static int sx(float v) { return (int) (scaled ? v * scaleX / 100 : v); }

    private static int sy(float v) { return (int) (scaled ? v * scaleY / 100 : v); }

    /** The colour that the next layer fill uses (e.g. the sky). */
    static void setLayerColor(int rgb) { SpriteInstance.layerColor = rgb; }

    static void setColor(int argb) {
        color = argb;
        graphics.setColor(argb);
    }

    static void setAlphaColor(int argb) {
        color = argb;
        graphics.setARGB(argb);
    }

    static void fillRect(float x, float y, float w, float h) { graphics.fillRect(sx(x), sy(y), sx(w), sy(h)); }

    /**
     * The alpha comes from the colour set by setAlphaColor.
     */
    static void fillAlphaRect(float x, float y, float w, float h) { fillRect(x, y, w, h); }

    static void drawRect(float x, float y, float w, float h) { graphics.drawRect(sx(x), sy(y), sx(w), sy(h)); }

    static void drawLine(float x1, float y1, float x2, float y2) { graphics.drawLine(sx(x1), sy(y1), sx(x2), sy(y2)); }

    static void fillArc(float x, float y, float w, float h, int start, int arc) {
        graphics.fillArc(sx(x), sy(y), sx(w), sy(h), start, arc);
    }

    static void drawArc(float x, float y, float w, float h, int start, int arc) {
        graphics.drawArc(sx(x), sy(y), sx(w), sy(h), start, arc);
    }

    static void fillTriangle(Graphics g, float x1, float y1, float x2, float y2, float x3, float y3) {
        g.fillTriangle(sx(x1), sy(y1), sx(x2), sy(y2), sx(x3), sy(y3));
    }

    /** Vertical (mode 0) or horizontal gradient in 8 bands from c1 to c2. */
    static void fillGradientRect(float x, float y, float w, float h, int c1, int c2, int mode) {
        for (int i = 0; i < 8; i++) {
            int c = 0;
            for (int s = 0; s < 32; s += 8) {
                int a = c1 >>> s & 255, b = c2 >>> s & 255;
                // Each of the four bytes, alpha included, is blended on its own, so channels never
                // carry into each other. Band 0 is c1 and band 7 is c2.
                c |= (a + (b - a) * i / 7) << s;
            }
            setAlphaColor(c);
            // Each band is one pixel taller than h / 8, so rounding leaves no gap between bands.
            if (mode == 0) fillRect(x, y + h * i / 8, w, h / 8 + 1);
            else fillRect(x + w * i / 8, y, w / 8 + 1, h);
        }
        setColor(color);
    }

    static void fillGradientRectAlpha(float x, float y, float w, float h, int c1, int c2, int mode) {
        fillGradientRect(x, y, w, h, c1, c2, mode);
    }

    /** Draws a w by h region of a texture at (x, y) through the renderer, unflipped. */
    static void drawRegion(Texture t, int srcX, int srcY, int w, int h, int transform, float x, float y, int anchor) {
        // Nothing is drawn until the renderer has a GL context and a frame.
        GL10 gl = DisplayConfig.getGL();
        if (gl == null || DisplayConfig.frame == null) return;
        // GL's origin is bottom-left. The crop starts at srcY + h with a negative height, and the
        // target y is mirrored against the frame height.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, t.getTextureId());
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                new int[] {srcX, srcY + h, w, -h}, 0);
        ((GL11Ext) gl).glDrawTexfOES(sx(x), DisplayConfig.frame.getHeight() - sy(y) - sy(h), 0, sx(w), sy(h));
    }
}
