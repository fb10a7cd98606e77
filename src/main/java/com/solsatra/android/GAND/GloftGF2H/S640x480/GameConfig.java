package com.solsatra.android.GAND.GloftGF2H.S640x480;

/**
 * Engine settings for animation, layers, touch and sound, read by AnimatedLayer and GameActor.
 */
final class GameConfig {
    /**
     * These flags and sizes are static settings; a change affects every reader for the rest of the
     * process.
     */
    static boolean soundEnabled = true, cacheSounds = false, streamMode = false, preloadSounds = false,
            threadedEvents = false, queueEvents = false, syncEvents = false, volumeControl = false,
            rewindOnStart = false, gcOnRelease = false, fadeEnabled = false, tiledLayers = false,
            skipEmptyFrames = true, scaledAnimations = false, largeModules = true, touchEnabled = true,
            fontOption = false;
    /** Pointers tracked at once; above 1 the taps read GLLib.pointerX/pointerY. */
    static int activeTouches = 2;
    /**
     * maxChannels is how many sound channels are opened and checked each frame. GameController's
     * channelEnds has 8 slots, so it must stay at 8 or below.
     */
    static int eventSlots = 8, frameRateHz = 30, maxChannels = 4, layerLimit = 1, maxLayers = 1, pumpIntervalMs = 20;
}
