// Stand-in for the J2ME-on-Android platform's start-up switches.
package engine.core.display;

public final class StartupFlags {
    public static boolean optimized, first, second;

    private StartupFlags() {}

    public static void configure(boolean first, boolean second) { StartupFlags.first = first; StartupFlags.second = second; }
}
