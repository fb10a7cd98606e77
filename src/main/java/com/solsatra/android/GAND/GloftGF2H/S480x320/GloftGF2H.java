/*
 * The MIDlet entry point: startApp builds one Game controller on this MIDlet's display and starts
 * it, pauseApp stops it, and destroyApp drops it.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftGF2H extends MIDlet {
    public static GloftGF2H instance;

    public GloftGF2H() {
        instance = this;
    }

    @Override
    public final void startApp() {
        if (controller == null) {
            controller = new Game(this, Display.getDisplay(this));
            try {
                // This request is made only when a controller is built, and any exception from it
                // is ignored so the start goes on.
                instance.platformRequest("MIDlet://stayAwake");
            } catch (Exception e) {
            }
        }
        controller.start();
    }

    @Override
    public final void pauseApp() {
        controller.stop();
    }

    /** The next start builds a new controller on the new activity's display. */
    @Override
    public final void destroyApp(boolean unconditional) {
        controller = null;
    }

    /**
     * Null until the first startApp, and again after destroyApp.
     */
    static Game controller;
}
