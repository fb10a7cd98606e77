// Stand-in for the J2ME Canvas on Android: it draws into a frame bitmap of the display settings'
// viewport size (the view's size without one), which its view shows scaled and placed as those
// settings say; the view's touch events arrive as pointer events in frame coordinates.
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import engine.core.display.DisplayConfig;

public abstract class Canvas {
    private View view;
    private Bitmap frame;
    private Graphics graphics;

    protected abstract void paint(Graphics g);

    protected void pointerPressed(int x, int y) {}

    protected void pointerDragged(int x, int y) {}

    protected void pointerReleased(int x, int y) {}

    /** Pointer events with the pointer's index; index 0 also arrives through the two-argument forms. */
    protected void pointerPressed(int x, int y, int pointer) { if (pointer == 0) pointerPressed(x, y); }

    protected void pointerDragged(int x, int y, int pointer) { if (pointer == 0) pointerDragged(x, y); }

    protected void pointerReleased(int x, int y, int pointer) { if (pointer == 0) pointerReleased(x, y); }

    /**
     * Gives 0 until Display.setCurrent shows this Canvas, where J2ME gives the displayable width.
     */
    public int getWidth() { return frame == null ? 0 : frame.getWidth(); }

    public int getHeight() { return frame == null ? 0 : frame.getHeight(); }

    /** Paints the frame now and lets the view show it. */
    public void repaint() {
        if (frame == null) return;
        // Paints at once on the caller's thread; J2ME only queues the request and paints later.
        paint(graphics);
        view.invalidate();
    }

    View attach(Context context) {
        if (view != null) return view;
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int w = DisplayConfig.viewportWidth > 0 ? DisplayConfig.viewportWidth : m.widthPixels;
        int h = DisplayConfig.viewportHeight > 0 ? DisplayConfig.viewportHeight : m.heightPixels;
        frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas target = new android.graphics.Canvas(frame);
        graphics = new Graphics(target);
        DisplayConfig.setFrame(target);
        view = new View(context) {
            @Override
            protected void onDraw(android.graphics.Canvas c) {
                c.drawColor(Color.BLACK);
                c.save();
                c.translate(DisplayConfig.viewportX, DisplayConfig.viewportY);
                c.scale(DisplayConfig.scaleX, DisplayConfig.scaleY);
                c.drawBitmap(frame, 0, 0, null);
                c.restore();
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                int action = e.getActionMasked();
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                            && i != e.getActionIndex()) continue;
                    int x = (int) ((e.getX(i) - DisplayConfig.viewportX) / DisplayConfig.scaleX);
                    int y = (int) ((e.getY(i) - DisplayConfig.viewportY) / DisplayConfig.scaleY);
                    int id = e.getPointerId(i);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: pointerPressed(x, y, id); break;
                        case MotionEvent.ACTION_MOVE: pointerDragged(x, y, id); break;
                        default: pointerReleased(x, y, id);
                    }
                }
                return true;
            }
        };
        return view;
    }
}
