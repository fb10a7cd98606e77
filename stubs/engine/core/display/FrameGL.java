// Stand-in for the device's OpenGL ES renderer: it keeps the pixels of uploaded textures and draws
// textured rectangles (GL11Ext.glDrawTex*OES with the GL_TEXTURE_CROP_RECT_OES crop) and filled
// rectangles (glClear inside glScissor) onto the frame that DisplayConfig names; other GL calls do
// nothing. Coordinates are GL's: y counts up from the frame's bottom.
package engine.core.display;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

final class FrameGL implements InvocationHandler {
    private final Map<Integer, Bitmap> textures = new HashMap<>();
    private final Map<Integer, int[]> crops = new HashMap<>();
    private final int[] scissor = new int[4];
    private final Paint paint = new Paint();
    private int nextName = 1, bound, clearColor;
    private boolean scissorOn;

    static GL10 create() {
        return (GL10) Proxy.newProxyInstance(FrameGL.class.getClassLoader(),
                new Class<?>[] {GL11.class, GL11Ext.class}, new FrameGL());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (int) args[0]; i++) ((int[]) args[1])[(int) args[2] + i] = nextName++;
                break;
            case "glBindTexture": bound = (int) args[1]; break;
            case "glDeleteTextures":
                for (int i = 0; i < (int) args[0]; i++) textures.remove(((int[]) args[1])[(int) args[2] + i]);
                break;
            // glTexImage2D ignores the mipmap level and internal format, so every upload replaces
            // the bound texture's whole image, unlike OpenGL ES, which keeps each level apart.
            case "glTexImage2D": textures.put(bound, bitmap((int) args[3], (int) args[4], (int) args[7], args[8])); break;
            case "glTexParameteriv":
                if ((int) args[1] == GL11Ext.GL_TEXTURE_CROP_RECT_OES) {
                    int[] p = (int[]) args[2];
                    int o = (int) args[3];
                    crops.put(bound, new int[] {p[o], p[o + 1], p[o + 2], p[o + 3]});
                }
                break;
            // Only the alpha of glColor4f is kept; the red, green and blue are dropped, where
            // OpenGL ES by default tints drawn textures with them.
            case "glColor4f": paint.setAlpha((int) ((float) args[3] * 255)); break;
            case "glEnable": case "glDisable":
                if ((int) args[0] == GL10.GL_SCISSOR_TEST) scissorOn = method.getName().equals("glEnable");
                break;
            case "glScissor": for (int i = 0; i < 4; i++) scissor[i] = (int) args[i]; break;
            case "glClearColor":
                clearColor = Math.round((float) args[3] * 255) << 24 | Math.round((float) args[0] * 255) << 16
                        | Math.round((float) args[1] * 255) << 8 | Math.round((float) args[2] * 255);
                break;
            // glClear ignores its mask and always fills the colour with the clear colour, where
            // OpenGL ES clears just the buffers the mask names.
            case "glClear": clear(); break;
            case "glDrawTexfOES": case "glDrawTexiOES":
                // The z argument is ignored, so no depth is kept.
                drawTexture(((Number) args[0]).floatValue(), ((Number) args[1]).floatValue(),
                        ((Number) args[3]).floatValue(), ((Number) args[4]).floatValue());
                break;
            default:
        }
        Class<?> r = method.getReturnType();
        return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
    }

    private static Bitmap bitmap(int w, int h, int type, Object data) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            if (data instanceof IntBuffer) {
                int c = ((IntBuffer) data).get(i);
                px[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
            } else {
                int s = ((ShortBuffer) data).get(i) & 0xFFFF;
                px[i] = type == GL10.GL_UNSIGNED_SHORT_5_5_5_1
                        ? ((s & 1) != 0 ? 0xFF000000 : 0) | (s >> 11 & 31) * 255 / 31 << 16 | (s >> 6 & 31) * 255 / 31 << 8 | (s >> 1 & 31) * 255 / 31
                        : type == GL10.GL_UNSIGNED_SHORT_4_4_4_4
                        ? (s & 15) * 17 << 24 | (s >> 12 & 15) * 17 << 16 | (s >> 8 & 15) * 17 << 8 | (s >> 4 & 15) * 17
                        : 0xFF000000 | (s >> 11 & 31) * 255 / 31 << 16 | (s >> 5 & 63) * 255 / 63 << 8 | (s & 31) * 255 / 31;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private boolean begin(android.graphics.Canvas c) {
        if (c == null) return false;
        c.save();
        if (scissorOn) c.clipRect(scissor[0], c.getHeight() - scissor[1] - scissor[3], scissor[0] + scissor[2], c.getHeight() - scissor[1]);
        return true;
    }

    private void clear() {
        android.graphics.Canvas c = DisplayConfig.frame;
        if (!begin(c)) return;
        c.drawColor(clearColor, PorterDuff.Mode.SRC);
        c.restore();
    }

    /** The crop rect's v is the first uploaded row; a negative height draws rows upright, a negative width mirrors. */
    private void drawTexture(float x, float y, float w, float h) {
        android.graphics.Canvas c = DisplayConfig.frame;
        Bitmap texture = textures.get(bound);
        int[] crop = crops.get(bound);
        if (texture == null || crop == null || !begin(c)) return;
        float top = c.getHeight() - y - h;
        c.translate(x + (crop[2] < 0 ? w : 0), top + (crop[3] > 0 ? h : 0));
        c.scale(crop[2] < 0 ? -1 : 1, crop[3] > 0 ? -1 : 1);
        Rect src = new Rect(Math.min(crop[0], crop[0] + crop[2]), Math.min(crop[1], crop[1] + crop[3]),
                Math.max(crop[0], crop[0] + crop[2]), Math.max(crop[1], crop[1] + crop[3]));
        c.drawBitmap(texture, src, new RectF(0, 0, w, h), paint);
        c.restore();
    }
}
