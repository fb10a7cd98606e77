// Stand-in for J2ME's media API on the sound device: an object that hands out controls by name.
package javax.microedition.media;

public interface Controllable {
    Object getControl(String name);
}
