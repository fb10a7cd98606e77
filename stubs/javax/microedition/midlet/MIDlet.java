// Stand-in for the J2ME MIDlet on Android: the MIDlet is the activity; onResume starts the app,
// onPause pauses it and onDestroy destroys it.
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

public abstract class MIDlet extends Activity {
    protected abstract void startApp();

    protected abstract void pauseApp();

    protected void destroyApp(boolean unconditional) {}

    @Override
    protected void onResume() {
        super.onResume();
        startApp();
    }

    @Override
    protected void onPause() {
        pauseApp();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyApp(true);
        super.onDestroy();
    }

    /** "MIDlet://stayAwake" keeps the screen on; other URLs are opened by the system. */
    public final boolean platformRequest(String url) {
        if (url.equals("MIDlet://stayAwake")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }

    /**
     * Unlike J2ME, destroyApp still runs, through onDestroy after finish.
     */
    public final void notifyDestroyed() { finish(); }
}
