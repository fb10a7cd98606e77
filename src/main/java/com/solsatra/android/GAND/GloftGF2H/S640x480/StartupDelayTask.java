/*
 * When run, sleeps five seconds, then releases GameController.startupHandle, sets startupDone and
 * records the time.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

final class StartupDelayTask implements Runnable {
    StartupDelayTask(GameController gameController) {
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5000);
            GLLib.release(GameController.startupHandle);
            GameController.startupDone = true;
            GameController.startupTime = GameController.currentTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
