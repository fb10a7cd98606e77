// Stand-in for the sound device's player factory: players keep their state (started, stopped, loop
// count, media time, volume) and play nothing.
package b.a.c;

import b.a.c.a.VolumeControl;

import java.io.InputStream;

public class b_2 {
    /** Whether several players may sound together; kept only. */
    public static boolean mixing;

    public static void ae(boolean on) { mixing = on; }

    public static Player k(InputStream in) { return new Silent(); }

    static final class Silent implements Player, VolumeControl {
        int state = REALIZED - 100, loops = 1, level = 100;
        long time;

        public void close() { state = CLOSED; }
        public void stop() { if (state == STARTED) state = PREFETCHED; }
        public void start() { if (state != CLOSED) state = STARTED; }
        public int getState() { return state; }
        public void setLoopCount(int count) { loops = count; }
        public long setMediaTime(long t) { return time = t; }
        public void vm() { if (state != CLOSED) state = PREFETCHED; }
        public void vn() { if (state == PREFETCHED) state = REALIZED; }
        public Object getControl(String name) { return name.equals("VolumeControl") ? this : null; }
        public int setLevel(int l) { return level = Math.max(0, Math.min(100, l)); }
    }
}
