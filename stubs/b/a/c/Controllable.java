// Stand-in for the sound device's media API: an object that hands out controls by name.
package b.a.c;

public interface Controllable {
    Object getControl(String name);
}
