// Stand-in for J2ME's player factory on the sound device: players keep their state (started, stopped, loop
// count, media time, volume) and play nothing.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

import java.io.InputStream;

public class Manager {
    /** Whether several players may sound together; kept only. */
    public static boolean mixing;

    public static void setMixing(boolean on) { mixing = on; }

    public static Player createPlayer(InputStream in) { return new Silent(); }

    static final class Silent implements Player, VolumeControl {
        /**
         * J2ME's UNREALIZED is 100.
         */
        int state = REALIZED - 100, loops = 1, level = 100;
        long time;

        public void close() { state = CLOSED; }
        public void stop() { if (state == STARTED) state = PREFETCHED; }
        /**
         * After close, start is ignored; J2ME throws IllegalStateException.
         */
        public void start() { if (state != CLOSED) state = STARTED; }
        public int getState() { return state; }
        public void setLoopCount(int count) { loops = count; }
        public long setMediaTime(long t) { return time = t; }
        public void prefetch() { if (state != CLOSED) state = PREFETCHED; }
        public void deallocate() { if (state == PREFETCHED) state = REALIZED; }
        public Object getControl(String name) { return name.equals("VolumeControl") ? this : null; }
        public int setLevel(int l) { return level = Math.max(0, Math.min(100, l)); }
    }
}
