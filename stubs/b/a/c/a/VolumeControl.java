// Stand-in for the sound device's volume control.
package b.a.c.a;

public interface VolumeControl {
    int setLevel(int level);
}
