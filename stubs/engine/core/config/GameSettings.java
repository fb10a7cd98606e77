// Stand-in for the J2ME-on-Android platform's game settings: plain values that the launcher and the
// screen adapter set.
package engine.core.config;

public final class GameSettings {
    public static boolean debugMode, testMode, showSplash, enableAds, enableSound, enableLogs, useCache,
            useNetwork, useOverlay, autoStart, allowRotate, forceOffline, skipIntro, skipLogin, useProxy,
            wideLayout, fullScreen, vibrate, cacheEnabled, trackEvents, checkUpdates, localeOverride,
            lowMemory, releaseBuild, ready, logicalEnabled;
    public static String iapMode, platform, gameCode, VERSION;
    public static Object customConfig;
    public static int retryCount, logicalWidth, logicalHeight;

    private GameSettings() {}
}
