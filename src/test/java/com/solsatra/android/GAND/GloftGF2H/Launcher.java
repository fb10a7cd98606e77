package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: starts the launcher activity Start (or an activity named on the command line,
 * with key=value extras) on the given device screen, follows the activity it starts and reads commands
 * from standard input: tap X Y, drag X1 Y1 X2 Y2, wait MS, shot FILE.png, back, quit.
 */
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args.length == 0 ? new String[] {"800x480"} : args));
        org.junit.runner.Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(J2meRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        ActivityController<? extends Activity> running;

        @Test
        public void run() throws Exception {
            String[] arguments = System.getProperty("launcher.args", "800x480").split("\n");
            ShadowLog.stream = System.out;
            // the device keeps the app's private files between runs: here in target/app-files
            File kept = new File("target/app-files"), files = RuntimeEnvironment.getApplication().getFilesDir();
            copy(kept, files);
            String[] size = arguments[0].split("x");
            RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-"
                    + (Integer.parseInt(size[0]) >= Integer.parseInt(size[1]) ? "land" : "port") + "-mdpi");
            if (arguments.length > 1) {
                Intent intent = new Intent();
                intent.setClassName(RuntimeEnvironment.getApplication(), name(arguments[1]));
                for (int i = 2; i < arguments.length; i++) {
                    String[] kv = arguments[i].split("=", 2);
                    if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    else if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    else intent.putExtra(kv[0], kv[1]);
                }
                start(intent);
            } else {
                Activity start = Robolectric.buildActivity(Start.class).setup().get();
                Intent next = shadowOf(start).getNextStartedActivity();
                System.out.println("Start finished: " + start.isFinishing() + "; started: " + next
                        + (next == null ? "" : " extras " + next.getExtras()));
                if (next != null) start(next);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] c = line.trim().split("\\s+");
                if (c[0].equals("quit")) break;
                if (c[0].isEmpty()) continue;
                switch (c[0]) {
                    case "tap": touch(MotionEvent.ACTION_DOWN, num(c[1]), num(c[2]));
                        touch(MotionEvent.ACTION_UP, num(c[1]), num(c[2])); break;
                    case "drag": drag(num(c[1]), num(c[2]), num(c[3]), num(c[4])); break;
                    case "wait": idle(Integer.parseInt(c[1])); break;
                    case "shot": shot(c[1]); break;
                    case "back": if (running != null) { running.get().onBackPressed(); idle(16);
                        if (running.get().isFinishing()) running.pause().stop().destroy(); running = null; } break;
                    default: System.out.println("unknown command: " + line);
                }
                System.out.println("> " + line);
            }
            if (running != null) running.pause().stop().destroy();
            copy(files, kept);
        }

        static void copy(File from, File to) throws Exception {
            File[] list = from.listFiles();
            if (list == null) return;
            to.mkdirs();
            for (File f : list) if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        static String name(String n) {
            return n.contains(".") && !n.startsWith(".") && !n.startsWith("S") ? n : "com.solsatra.android.GAND.GloftGF2H" + (n.startsWith(".") ? n : "." + n);
        }

        static float num(String s) { return Float.parseFloat(s); }

        void start(Intent intent) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + intent.getComponent().getClassName());
                return;
            }
            running = Robolectric.buildActivity(type, intent).setup();
            idle(16);
        }

        void idle(int ms) {
            for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }

        View view() { return running == null ? null : running.get().getWindow().getDecorView(); }

        void touch(int action, float x, float y) {
            if (view() == null) return;
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            view().dispatchTouchEvent(e);
            e.recycle();
            idle(16);
        }

        void drag(float x1, float y1, float x2, float y2) {
            touch(MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            touch(MotionEvent.ACTION_UP, x2, y2);
        }

        void shot(String file) throws Exception {
            View v = view();
            if (v == null) { System.out.println("nothing shows"); return; }
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("shot " + file + " " + b.getWidth() + "x" + b.getHeight());
        }
    }
}
