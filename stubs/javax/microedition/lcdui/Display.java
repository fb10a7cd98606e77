// Stand-in for the J2ME Display on Android: one per MIDlet (shown() tells its canvas when the MIDlet comes back); setCurrent shows a Canvas's view in the
// MIDlet's activity.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {
    private final MIDlet midlet;
    private Canvas current;

    private Display(MIDlet midlet) { this.midlet = midlet; }

    private static final java.util.Map<MIDlet, Display> displays = new java.util.WeakHashMap<>();

    /** The one Display of the MIDlet. */
    public static Display getDisplay(MIDlet midlet) { return displays.computeIfAbsent(midlet, Display::new); }

    /** The MIDlet is shown again: its current canvas is told. */
    public void shown() { if (current != null) current.showNotify(); }

    public void setCurrent(Canvas canvas) {
        current = canvas;
        midlet.setContentView(canvas.attach(midlet));
    }

    public Canvas getCurrent() { return current; }
}
