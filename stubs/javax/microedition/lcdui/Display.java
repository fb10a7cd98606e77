// Stand-in for the J2ME Display on Android: one per MIDlet; setCurrent shows a Canvas's view in the
// MIDlet's activity.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {
    private final MIDlet midlet;
    private Canvas current;

    private Display(MIDlet midlet) { this.midlet = midlet; }

    /**
     * Each call makes a new Display, unlike J2ME's one per MIDlet.
     */
    public static Display getDisplay(MIDlet midlet) { return new Display(midlet); }

    public void setCurrent(Canvas canvas) {
        current = canvas;
        midlet.setContentView(canvas.attach(midlet));
    }

    public Canvas getCurrent() { return current; }
}
