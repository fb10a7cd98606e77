// Stand-in for J2ME's volume control on the sound device.
package javax.microedition.media.control;

public interface VolumeControl {
    int setLevel(int level);
}
