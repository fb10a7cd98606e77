/*
 * Runs an app's activities as a scriptable host under Robolectric. main hands its arguments to
 * Host through a system property and runs Host as a JUnit test. Host.run restores saved app files,
 * picks screen qualifiers, starts the named activities one over another, then serves one command
 * per input line. Host keeps the top activity in running and the stopped ones beneath it in below.
 * After each command, finished activities are destroyed and the one below is resumed, the line is
 * echoed, and any activity the top one started is put on top. On the way out every activity is
 * destroyed and the app's files are saved back.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: starts the launcher activity Start (or an activity named on the command line,
 * with key=value extras) on the given device screen, follows the activity it starts and reads commands
 * from standard input: tap X Y, drag X1 Y1 X2 Y2, wait MS, shot FILE.png, text WORD (typed into the focused field), back,
 * quit. Taps go to the window on top: a showing dialog sits in the middle of the screen. The app's time runs in step with
 * real time, so that what another thread fetches arrives within a wait as on a device.
 */
public class Launcher {
    public static void main(String[] args) {
        // JUnitCore creates Host itself and passes it no arguments, so they travel joined by
        // newlines in a system property; with none, an 800x480 screen and Start are used.
        System.setProperty("launcher.args", String.join("\n", args.length == 0 ? new String[] {"800x480"} : args));
        org.junit.runner.Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 only when the run succeeded, 1 otherwise, after each failure's trace is
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(J2meRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        /**
         * running is the top activity, or null once every one has left; below holds the stopped
         * ones, most recent first; toasts counts the toasts already reported.
         */
        ActivityController<? extends Activity> running;
        final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
        int toasts;

        @Test
        public void run() throws Exception {
            String[] arguments = System.getProperty("launcher.args", "800x480").split("\n");
            ShadowLog.stream = System.out;
            // the device keeps the app's private files and shared preferences between runs: here in target/app-files
            File kept = new File("target/app-files"), files = RuntimeEnvironment.getApplication().getFilesDir();
            File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
            // Copied in before any activity starts, so the app reads the files and preferences of
            // the last run from its first onCreate.
            copy(kept, files);
            copy(new File(kept, "shared_prefs"), prefs);
            String[] size = arguments[0].split("x");
            // E.g. 800x480 gives w800dp-h480dp-land-mdpi, and a square size counts as landscape;
            // at mdpi one dp is one pixel, so command coordinates are screen pixels.
            RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-"
                    + (Integer.parseInt(size[0]) >= Integer.parseInt(size[1]) ? "land" : "port") + "-mdpi");
            // Each name after the size starts that activity over the one before, with the key=value extras after it.
            List<Intent> intents = new ArrayList<>();
            for (int i = 1; i < arguments.length; i++) {
                // Split at the first '=' only. An argument without '=' names an activity; one with
                // it adds an extra to the latest named activity, so extras must follow a name.
                // E.g. IGPFreemiumActivity language=2 isPortrait=false gives an int 2 and a
                // boolean false, and any other value stays a String.
                String[] kv = arguments[i].split("=", 2);
                if (kv.length == 1) { intents.add(new Intent().setClassName(RuntimeEnvironment.getApplication(), name(kv[0]))); continue; }
                Intent intent = intents.get(intents.size() - 1);
                if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                else if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
            if (intents.isEmpty()) intents.add(new Intent(RuntimeEnvironment.getApplication(), Start.class));
            // Each start pushes the previous activity below, so the last name ends on top.
            for (Intent intent : intents) start(intent);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                // Tokens are split on runs of whitespace; a blank line gives an empty first token
                // and is skipped, and a line is echoed only after its command ran.
                String[] c = line.trim().split("\\s+");
                if (c[0].equals("quit")) break;
                if (c[0].isEmpty()) continue;
                switch (c[0]) {
                    case "tap": touch(MotionEvent.ACTION_DOWN, num(c[1]), num(c[2]));
                        touch(MotionEvent.ACTION_UP, num(c[1]), num(c[2])); break;
                    case "drag": drag(num(c[1]), num(c[2]), num(c[3]), num(c[4])); break;
                    case "wait": idle(Integer.parseInt(c[1])); break;
                    case "shot": shot(c[1]); break;
                    // Only the focused view of the top showing dialog can receive text, and only
                    // the first word; with no dialog, or a focused view that is not a TextView,
                    // nothing is typed.
                    case "text": View f = dialog() == null ? null : dialog().getWindow().getDecorView().findFocus();
                        if (f instanceof TextView) ((TextView) f).setText(c[1]); break;
                    case "back": back(); break;
                    default: System.out.println("unknown command: " + line);
                }
                // Finished activities are cleared first, so follow looks for new activities from
                // the one actually on top.
                leaveFinished();
                System.out.println("> " + line);
                follow();
            }
            // Quit and end of input both end here: the top activity and then each one below are
            // destroyed.
            while (running != null) { running.pause().stop().destroy(); running = below.poll(); }
            // SharedPreferences apply() writes are queued in QueuedWork; waiting here puts them on
            // disk before the files are copied out.
            android.app.QueuedWork.waitToFinish();
            copy(files, kept);
            copy(prefs, new File(kept, "shared_prefs"));
        }

        /** An activity the running one starts comes on top of it (it finishes back to it). Toasts are printed. */
        void follow() {
            // Only the latest toast's text is printed, even if a command showed several.
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            Intent next = running == null ? null : shadowOf(running.get()).getNextStartedActivity();
            // An intent without a component, such as a VIEW of an address, is not followed; only
            // explicit activities are put on top.
            if (next != null && next.getComponent() != null) start(next);
        }

        /**
         * Copies the regular files directly inside from, replacing same-named ones; subfolders are
         * skipped and a missing source does nothing.
         */
        static void copy(File from, File to) throws Exception {
            File[] list = from.listFiles();
            if (list == null) return;
            to.mkdirs();
            for (File f : list) if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        static String name(String n) {
            // A dotted name is taken as a full class name unless it starts with a dot or with S;
            // otherwise the app package is put in front. E.g. Start and .Start both give the
            // package's Start, and S640x480.GloftGF2H gives the class in the S640x480 subpackage.
            return n.contains(".") && !n.startsWith(".") && !n.startsWith("S") ? n : "com.solsatra.android.GAND.GloftGF2H" + (n.startsWith(".") ? n : "." + n);
        }

        static float num(String s) { return Float.parseFloat(s); }

        void start(Intent intent) {
            Class<? extends Activity> type;
            try {
                // An unknown class is reported and skipped, leaving the stack as it was.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + intent.getComponent().getClassName());
                return;
            }
            // The current activity is paused and stopped, not destroyed, so it can be resumed when
            // the new one finishes.
            if (running != null) { running.pause().stop(); below.push(running); }
            running = Robolectric.buildActivity(type, intent).setup();
            idle(16);
            // After one 16 ms frame, a WebView with a loaded URL is told its page started, as a
            // device's engine would do.
            pageStarted(view());
            Activity a = running.get();
            Intent next = shadowOf(a).getNextStartedActivity();
            // An activity that finished or started another during setup is reported, with the
            // started intent's extras.
            if (a.isFinishing() || next != null) System.out.println(type.getSimpleName() + " finished: " + a.isFinishing()
                    + "; started: " + next + (next == null ? "" : " extras " + next.getExtras()));
            leaveFinished();
            // Finished activities are removed before the started one is pushed, recursively, so a
            // chain of activities that each start the next is followed to its end.
            if (next != null) start(next);
        }

        /** The web engine: it starts loading what a WebView is given; it reaches no outside address, so no page comes. */
        void pageStarted(View v) {
            // Depth-first from the decor view; a WebView with both a loaded URL and a client gets
            // onPageStarted for that URL, and its children are not searched.
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null && shadowOf((WebView) v).getWebViewClient() != null)
                shadowOf((WebView) v).getWebViewClient().onPageStarted((WebView) v, shadowOf((WebView) v).getLastLoadedUrl(), null);
            else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pageStarted(((ViewGroup) v).getChildAt(i));
        }

        /** A finished activity leaves; the one below it comes back. */
        void leaveFinished() {
            // Loops because the activity that comes back may itself be finishing; each returning
            // one is started, resumed and given a frame.
            while (running != null && running.get().isFinishing()) {
                running.pause().stop().destroy();
                running = below.poll();
                if (running != null) { running.start().resume(); idle(16); }
            }
        }

        /** The back key goes to the dialog on top, else to the activity. */
        void back() {
            Dialog d = dialog();
            // With neither a dialog nor an activity the key goes nowhere.
            if (running == null && d == null) return;
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) d.dispatchKeyEvent(e); else running.get().dispatchKeyEvent(e);
            }
            idle(16);
        }

        static Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches from the most recently shown and skips dismissed ones, so the top showing
            // dialog wins.
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
            return null;
        }

        void idle(int ms) {
            long start = System.currentTimeMillis();
            // The looper advances in 16 ms frames, the last one shorter: 40 ms runs 16, 16 and 8.
            for (int t = 0; t < ms; t += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
                // After each frame the thread sleeps until real time catches up with looper time:
                // if 32 ms of looper time has run but only 10 ms of real time, it parks 22 ms,
                // giving other threads real time within a wait.
                long ahead = Math.min(t + 16, ms) - (System.currentTimeMillis() - start);
                if (ahead > 0) LockSupport.parkNanos(ahead * 1000000);
            }
        }

        View view() { return running == null ? null : running.get().getWindow().getDecorView(); }

        /** A touch goes to the dialog on top (centred on the screen), else to the activity. */
        void touch(int action, float x, float y) {
            View v = view();
            if (v == null) return;
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                // The dialog is centred, so its offset is subtracted: on an 800-wide screen a
                // 400-wide dialog starts at 200, and x 500 becomes 300 inside it.
                x -= (v.getWidth() - dv.getWidth()) / 2f;
                y -= (v.getHeight() - dv.getHeight()) / 2f;
                v = dv;
            }
            long now = SystemClock.uptimeMillis();
            // Down time and event time are both now; the event is recycled after dispatch and one
            // frame follows.
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            idle(16);
        }

        void drag(float x1, float y1, float x2, float y2) {
            touch(MotionEvent.ACTION_DOWN, x1, y1);
            // Ten evenly spaced moves end on the target: from x 100 to 200 they go 110, 120, ...
            // 200, then the up.
            for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            touch(MotionEvent.ACTION_UP, x2, y2);
        }

        void shot(String file) throws Exception {
            View v = view();
            if (v == null) { System.out.println("nothing shows"); return; }
            // At least 1 by 1 pixel, since a view not yet laid out has zero size.
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            v.draw(canvas);
            // Showing dialogs are drawn centred over the activity in the order shown, later ones
            // over earlier ones.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!d.isShowing()) continue;
                View dv = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
            // PNG is lossless, so the quality of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("shot " + file + " " + b.getWidth() + "x" + b.getHeight());
        }
    }
}
