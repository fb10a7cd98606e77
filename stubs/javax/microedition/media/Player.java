// Stand-in for J2ME's media player on the sound device: states as J2ME's (0 closed, 200 realized, 300
// prefetched, 400 started).
package javax.microedition.media;

public interface Player extends Controllable {
    int CLOSED = 0, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

    void close();

    void stop();

    void start();

    int getState();

    void setLoopCount(int count);

    long setMediaTime(long time);

    /** Realizes and prefetches the player. */
    void prefetch();

    /** Gives back what prefetching took: a prefetched player is realized again. */
    void deallocate();
}
