// Stand-in for the J2ME-on-Android platform's display settings: it keeps what the launcher and the
// screen adapter set, for the game's platform code to read, the frame the game's view shows, and the
// renderer stand-in (FrameGL) that draws onto it.
package engine.core.display;

public final class DisplayConfig {
    public static float scaleX = 1f, scaleY = 1f;
    public static boolean landscape, touchEnabled, dirty;
    public static int offsetX, offsetY;
    public static int viewportX, viewportY, viewportWidth, viewportHeight;

    /** The frame that the current J2ME Canvas shows; the renderer draws onto it. */
    public static android.graphics.Canvas frame;
    private static javax.microedition.khronos.opengles.GL10 gl;

    private DisplayConfig() {}

    public static void setFrame(android.graphics.Canvas c) { frame = c; }

    public static javax.microedition.khronos.opengles.GL10 getGL() {
        if (gl == null) gl = FrameGL.create();
        return gl;
    }

    public static void setScale(float x, float y) { scaleX = x; scaleY = y; }

    public static void setLandscape(boolean on) { landscape = on; }

    public static void setTouchEnabled(boolean on) { touchEnabled = on; }

    public static void setOffsetX(int x) { offsetX = x; }

    public static void setOffsetY(int y) { offsetY = y; }

    public static void setViewport(int x, int y, int width, int height) {
        viewportX = x; viewportY = y; viewportWidth = width; viewportHeight = height;
    }

    public static void setDirty(boolean on) { dirty = on; }
}
