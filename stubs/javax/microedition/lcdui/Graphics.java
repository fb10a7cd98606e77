// Stand-in for the J2ME Graphics on Android: it draws on an android.graphics.Canvas (one made
// without a canvas draws nothing).
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Graphics {
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    private final android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    /**
     * Until setClip, the clip getters report about half the int range on each side rather than the
     * target's size, as J2ME would.
     */
    private int clipX, clipY, clipWidth = Integer.MAX_VALUE / 2, clipHeight = Integer.MAX_VALUE / 2;

    public Graphics() { this(null); }

    public Graphics(android.graphics.Canvas canvas) {
        this.canvas = canvas;
        paint.setColor(0xFF000000);
        paint.setTextSize(16);
        if (canvas != null) canvas.save();
    }

    public android.graphics.Canvas getCanvas() { return canvas; }

    /** J2ME's colour: the high byte is ignored, the colour is opaque. */
    public void setColor(int rgb) { paint.setColor(0xFF000000 | rgb); }

    public void setColor(int r, int g, int b) { setColor(r << 16 | g << 8 | b); }

    /** A colour with its alpha, for blended drawing. */
    public void setARGB(int argb) { paint.setColor(argb); }

    public int getColor() { return paint.getColor() & 0xFFFFFF; }

    public void setClip(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipWidth = w; clipHeight = h;
        if (canvas == null) return;
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
    }

    public void clipRect(int x, int y, int w, int h) {
        int x2 = Math.min(clipX + clipWidth, x + w), y2 = Math.min(clipY + clipHeight, y + h);
        int nx = Math.max(clipX, x), ny = Math.max(clipY, y);
        setClip(nx, ny, Math.max(0, x2 - nx), Math.max(0, y2 - ny));
    }

    public int getClipX() { return clipX; }

    public int getClipY() { return clipY; }

    public int getClipWidth() { return clipWidth; }

    public int getClipHeight() { return clipHeight; }

    public void fillRect(int x, int y, int w, int h) { if (draw(Paint.Style.FILL)) canvas.drawRect(x, y, x + w, y + h, paint); }

    public void drawRect(int x, int y, int w, int h) { if (draw(Paint.Style.STROKE)) canvas.drawRect(x, y, x + w, y + h, paint); }

    public void drawLine(int x1, int y1, int x2, int y2) { if (draw(Paint.Style.STROKE)) canvas.drawLine(x1, y1, x2, y2, paint); }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        if (draw(Paint.Style.FILL)) canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, true, paint);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) {
        if (draw(Paint.Style.STROKE)) canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, false, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.close();
        if (draw(Paint.Style.FILL)) canvas.drawPath(p, paint);
    }

    public void drawString(String s, int x, int y, int anchor) {
        float w = paint.measureText(s);
        Paint.FontMetrics m = paint.getFontMetrics();
        float dx = (anchor & HCENTER) != 0 ? -w / 2 : (anchor & RIGHT) != 0 ? -w : 0;
        // VCENTER centres the text between ascent and descent here; J2ME throws
        // IllegalArgumentException for VCENTER in a text anchor.
        float dy = (anchor & BASELINE) != 0 ? 0 : (anchor & BOTTOM) != 0 ? -m.descent
                : (anchor & VCENTER) != 0 ? -(m.ascent + m.descent) / 2 : -m.ascent;
        if (draw(Paint.Style.FILL)) canvas.drawText(s, x + dx, y + dy, paint);
    }

    public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        if (canvas == null || w <= 0 || h <= 0) return;
        int[] px = new int[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int c = rgb[offset + j * scan + i];
                px[j * w + i] = alpha ? c : c | 0xFF000000;
            }
        canvas.drawBitmap(android.graphics.Bitmap.createBitmap(px, w, h, android.graphics.Bitmap.Config.ARGB_8888), x, y, null);
    }

    private boolean draw(Paint.Style style) {
        paint.setStyle(style);
        return canvas != null;
    }
}
