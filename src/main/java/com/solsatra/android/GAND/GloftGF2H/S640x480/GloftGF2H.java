package com.solsatra.android.GAND.GloftGF2H.S640x480;

import com.solsatra.android.GAND.GloftGF2H.LowProfileHelper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftGF2H extends MIDlet {
    public static GloftGF2H instance;

    public GloftGF2H() {
        instance = this;
    }

    @Override
    public final void startApp() {
        LowProfileHelper.enableLowProfile(this);
        if (controller == null) {
            controller = new GameController(this, Display.getDisplay(this));
            controller.start();
            try {
                // If the platform request fails it is ignored, and startup carries on.
                instance.platformRequest("MIDlet://stayAwake");
            } catch (Exception e) {
            }
        } else
            controller.start();
    }

    @Override
    public final void pauseApp() {
        LowProfileHelper.disableLowProfile(this);
        controller.stop();
    }

    /** The next start builds a new controller on the new activity's display. */
    @Override
    public final void destroyApp(boolean unconditional) {
        controller = null;
    }

    public static GameController controller;
}
