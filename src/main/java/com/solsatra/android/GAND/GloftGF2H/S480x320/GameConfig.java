/*
 * Holds the program's settings as public static fields, each given its default when the class is
 * first initialized and open to reads and writes from any class at any time. No field is final, so
 * none is a compile-time constant: readers fetch the current value at run time, and a write made
 * anywhere is seen by every later read in the process. The class declares no methods and no
 * instance fields, so instances would carry no state. Of the code shown, PathFinder sizes and
 * clears its node arrays by maxPoolSize, so the order of writes to that field relative to
 * PathFinder.setup matters.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

/**
 * Being final with no declared constructor, the class gets the compiler's public no-argument
 * constructor and cannot be subclassed.
 */
public final class GameConfig {
    /**
     * baseHeight further down starts at the same 320 as screenHeight, but they are separate
     * fields, so a write to one leaves the other unchanged.
     */
    public static int screenWidth = 480;
    public static int screenHeight = 320;
    public static boolean fitToScreen = true;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean vibrationEnabled = true;
    public static boolean soundMuted = false;
    public static boolean pauseOnFocusLoss = false;
    public static boolean showFpsCounter = true;
    public static boolean debugOverlay = false;
    public static boolean logEnabled = false;
    public static boolean keepScreenOn = true;
    public static boolean skipIntro = false;
    public static boolean touchControls = true;
    public static int frameRate = 60;
    public static boolean musicEnabled = true;
    public static int startLevel = 1;
    public static boolean sfxEnabled = true;
    public static boolean demoMode = false;
    public static boolean cheatsEnabled = false;
    public static boolean godMode = false;
    public static boolean infiniteAmmo = false;
    public static int splashDuration = 3000;
    public static boolean fastForward = false;
    public static boolean slowMotion = false;
    public static int maxTextureSize = 1100;
    public static boolean lowMemoryMode = false;
    public static boolean antiAliasing = true;
    public static boolean vsync = true;
    public static boolean wireframe = false;
    public static boolean textureFiltering = true;
    public static boolean mipmaps = true;
    public static boolean fullscreenVideo = false;
    public static int maxPlayers = 20;
    public static boolean networkEnabled = true;
    /**
     * The eight key codes take each value from -1 to -8 exactly once, so a code compared against
     * them matches at most one; a change that makes two equal breaks that.
     */
    public static int keyLeftCode = -6;
    public static int keyRightCode = -7;
    public static int keyUpCode = -5;
    public static int keyNoneCode = -1;
    public static int keyFireCode = -2;
    public static int keyBackCode = -3;
    public static int keyMenuCode = -4;
    public static int keyDownCode = -8;
    public static boolean debugInput = false;
    public static boolean profilerEnabled = false;
    public static boolean recordInput = false;
    public static boolean playbackInput = false;
    public static boolean invertY = false;
    public static boolean leftHanded = false;
    public static int selectedSlot = 0;
    public static int selectedProfile = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static boolean smoothScroll = true;
    public static boolean pixelSnap = false;
    public static int scrollSpeed = 50;
    public static boolean tutorialShown = false;
    public static boolean autoSave = true;
    public static int bufferSize = 32;
    public static int retryCount = 10;
    public static boolean checksumEnabled = true;
    public static int threadCount = 4;
    public static boolean hapticFeedback = true;
    public static boolean ambientSound = true;
    public static boolean particlesEnabled = true;
    public static boolean shadowsEnabled = true;
    public static boolean reflectionsEnabled = true;
    public static boolean bloomEnabled = true;
    public static boolean motionBlur = true;
    public static boolean debugCamera = false;
    public static boolean freeCamera = false;
    public static boolean cameraFollow = true;
    public static boolean cameraShake = true;
    public static boolean widescreenMode = false;
    public static int difficultyLevel = 0;
    public static boolean hudVisible = true;
    public static boolean minimapVisible = false;
    public static boolean chatEnabled = false;
    public static boolean voiceChat = false;
    public static boolean spectatorMode = false;
    public static int fontSize = 7;
    public static boolean subtitlesEnabled = false;
    public static int atlasSize = 256;
    public static boolean compressedTextures = false;
    public static boolean preloadAssets = false;
    public static boolean asyncLoading = false;
    public static boolean crashReporting = false;
    public static boolean analyticsEnabled = false;
    public static boolean adsEnabled = false;
    public static boolean purchasesEnabled = false;
    public static int noneIndex = -1;
    public static boolean achievementsEnabled = false;
    public static boolean leaderboardsEnabled = false;
    public static int sampleRateIndex = 4;
    public static boolean cloudSaves = false;
    public static boolean pushNotifications = false;
    public static boolean localeAutoDetect = false;
    public static boolean rtlLayout = false;
    public static boolean accessibilityMode = false;
    public static int maxLives = 6;
    public static boolean cheatMenu = false;
    public static boolean leaderboardSync = false;
    public static boolean guestLogin = false;
    public static boolean facebookLogin = false;
    public static boolean rateDialog = true;
    public static boolean trialMode = false;
    public static boolean offlineMode = false;
    public static boolean serverOverride = false;
    public static boolean testServer = false;
    public static boolean betaFeatures = false;
    public static boolean experimentalUi = false;
    public static int cameraDistance = 25;
    public static boolean forceSoftwareRender = false;
    public static int colorDepth = 16;
    /**
     * 524288 bytes is 512 * 1024, that is 512 KiB.
     */
    public static int cacheBytes = 524288;
    /**
     * noneIndex, keyNoneCode and invalidId all start at -1 but are independent fields, so changing
     * one does not move the others.
     */
    public static int invalidId = -1;
    public static int chunkSize = 256;
    public static boolean loopMusic = true;
    public static boolean verboseLog = true;
    public static boolean crashOnError = true;
    public static boolean strictMode = false;
    public static boolean safeMode = false;
    public static int languageIndex = 1;
    public static boolean regionLock = false;
    public static boolean ageGate = false;
    public static boolean tipsEnabled = true;
    public static boolean hintsEnabled = true;
    public static boolean reducedMotion = false;
    public static boolean highContrast = false;
    public static boolean colorBlindMode = false;
    public static boolean confirmExit = true;
    public static int inputDeadzone = 16;
    public static boolean gyroControls = false;
    public static boolean accelControls = false;
    public static boolean mouseControls = false;
    public static boolean keyboardControls = true;
    public static boolean gamepadControls = false;
    public static boolean vibrateOnHit = true;
    public static boolean showDamageNumbers = true;
    public static boolean showNames = false;
    public static boolean showHealthBars = true;
    public static boolean showMinimapIcons = true;
    public static boolean hideHud = false;
    public static boolean showClock = true;
    public static boolean showScore = true;
    public static boolean showCombo = true;
    public static boolean showTimer = true;
    public static boolean showBattery = true;
    public static boolean showSignal = true;
    public static boolean showNotifications = true;
    public static boolean autoAim = false;
    public static boolean autoRun = false;
    public static boolean autoPickup = false;
    public static boolean holdToFire = false;
    public static boolean tapToMove = true;
    public static boolean doubleTapDodge = false;
    public static boolean swipeGestures = false;
    public static boolean pinchZoom = false;
    public static boolean dragEnabled = true;
    public static boolean snapToGrid = true;
    public static boolean promoBanner = false;
    public static boolean newsFeed = true;
    public static boolean socialShare = false;
    public static boolean inviteFriends = true;
    public static boolean giftsEnabled = false;
    public static boolean dailyRewards = true;
    public static boolean eventsEnabled = false;
    public static boolean seasonPass = false;
    public static boolean lootBoxes = false;
    public static boolean gachaEnabled = false;
    public static boolean timedOffers = false;
    public static boolean autosaveOnExit = true;
    public static boolean resumeOnLaunch = false;
    public static boolean cloudBackup = false;
    public static boolean exportLogs = false;
    public static boolean importSaves = false;
    public static boolean encryptSaves = false;
    public static boolean compressSaves = false;
    public static boolean verifySignature = false;
    public static boolean mockServer = false;
    public static boolean mockPurchases = false;
    public static boolean mockAds = false;
    public static boolean rememberLogin = true;
    public static boolean lockOrientation = false;
    public static boolean allowRotation = false;
    public static boolean fullscreenUi = false;
    public static boolean notchSafeArea = false;
    public static boolean showSplash = true;
    public static boolean showCredits = false;
    public static boolean showLegal = false;
    public static boolean showRating = false;
    public static boolean showOffers = false;
    public static boolean showLoginBonus = false;
    public static boolean showPromo = false;
    public static boolean showTutorialTips = false;
    public static boolean showLoadingTips = false;
    public static boolean showErrors = false;
    public static boolean showWarnings = false;
    public static boolean showDebugText = false;
    public static boolean showGrid = false;
    public static boolean showCollisionBoxes = true;
    public static boolean showPaths = false;
    public static boolean showNavMesh = false;
    public static boolean showCameraBounds = true;
    public static boolean showHitboxes = false;
    public static boolean showWireOverlay = false;
    public static boolean showPerfGraph = false;
    public static boolean showMemoryStats = false;
    public static boolean showNetStats = false;
    public static boolean showTouchPoints = true;
    public static boolean showSafeArea = false;
    public static boolean showFrameTime = false;
    public static boolean vsyncLock = true;
    public static boolean lowPowerMode = true;
    /**
     * 2000 ms is 2 seconds, against 30000 ms, or 30 seconds, for requestTimeoutMs below.
     */
    public static int networkTimeoutMs = 2000;
    public static boolean wifiOnly = true;
    public static boolean backgroundSync = true;
    public static boolean pushOnUpdate = true;
    public static boolean autoUpdate = true;
    public static boolean forceUpdate = false;
    public static boolean skipUpdateCheck = false;
    public static boolean betaUpdates = false;
    public static boolean manualUpdate = false;
    public static boolean offlineFallback = false;
    public static boolean proxyEnabled = false;
    public static boolean sslPinning = false;
    public static boolean certCheck = true;
    public static boolean debugNetwork = false;
    public static boolean simulateLag = false;
    public static boolean simulateDrop = false;
    public static int requestTimeoutMs = 30000;
    public static boolean pingEnabled = false;
    public static boolean keepAlive = false;
    public static boolean compressRequests = false;
    public static boolean compressResponses = false;
    public static boolean cacheResponses = false;
    public static boolean retryOnFail = false;
    public static boolean followRedirects = true;
    public static boolean verifyHost = true;
    public static int maxRetries = 2;
    public static boolean useHttps = true;
    public static int defaultMode = 0;
    /**
     * The only String field here that starts with text; being a non-final static, a reassignment
     * changes the key for every later reader.
     */
    public static String onlineFlagKey = "EnableOnline";
    public static boolean enableLogin = true;
    public static int serverRegion = 1;
    /**
     * 40 minutes is 2,400,000 ms, while reconnectDelayMs just below is 90000 ms, or 1.5 minutes.
     */
    public static int sessionTimeoutMin = 40;
    public static int reconnectDelayMs = 90000;
    public static boolean autoReconnect = true;
    public static boolean offlineCache = false;
    public static boolean syncOnStart = true;
    public static boolean syncOnExit = true;
    public static boolean mergeConflicts = false;
    /**
     * Nothing in this class stops preferLocal and preferRemote from both being true; any rule that
     * at most one holds lies with the code that writes them.
     */
    public static boolean preferLocal = false;
    public static boolean preferRemote = false;
    public static boolean validateInput = true;
    public static boolean sanitizeInput = false;
    public static boolean logRequests = false;
    public static boolean logResponses = true;
    public static boolean logErrors = true;
    public static boolean logVerbose = false;
    public static int chatHistorySize = 900;
    public static boolean allowGuests = true;
    public static boolean allowFriends = true;
    public static boolean allowTrades = false;
    public static boolean allowGifts = true;
    public static boolean allowChat = true;
    public static boolean allowVoice = false;
    public static boolean allowVideo = false;
    public static boolean allowSharing = true;
    public static boolean allowRecording = false;
    public static boolean allowScreenshots = true;
    public static boolean allowModding = false;
    public static boolean allowPlugins = true;
    public static boolean allowBackground = false;
    public static boolean allowRoot = false;
    public static boolean allowEmulator = true;
    /**
     * 10000 ms is 10 seconds.
     */
    public static int bufferTimeoutMs = 10000;
    /**
     * PathFinder.setup allocates six short arrays of this length, and findPath clears and indexes
     * the first maxPoolSize entries of each, so the value must be at least the grid's cell count:
     * 96 * 96 = 9216, which it equals now. It must also stay at or below 32768, since node indices
     * are held in short arrays whose largest value is 32767. Raising it after setup makes
     * findPath's clearing loop run past the arrays' ends and throw ArrayIndexOutOfBoundsException.
     */
    public static int maxPoolSize = 9216;
    public static boolean poolGrow = false;
    public static boolean poolShrink = false;
    public static boolean poolEnabled = true;
    public static boolean memoryWarnings = false;
    public static boolean gcHints = false;
    public static boolean forceGc = false;
    public static boolean disableCaching = false;
    public static boolean disableSounds = false;
    public static boolean disableEffects = false;
    public static boolean disableShake = false;
    public static boolean disableAnimations = false;
    public static boolean disableTransitions = false;
    public static boolean disableTutorial = false;
    public static boolean disableAds = false;
    public static boolean disableSocial = false;
    public static boolean disableStore = false;
    public static boolean disableLeaderboards = false;
    public static boolean disableAchievements = false;
    public static boolean useDefaultLayout = true;
    public static boolean disableCheats = false;
    public static boolean disableDebug = false;
    public static boolean disableProfiler = false;
    public static boolean disableTelemetry = false;
    public static boolean disableCrashDump = false;
    public static boolean disableUpdates = false;
    public static boolean disablePush = false;
    public static boolean disableVoice = false;
    public static boolean disableVideo = false;
    public static int touchRadius = 200;
    /**
     * forceLandscape and forcePortrait can both be set true here; this class does not keep them
     * exclusive.
     */
    public static boolean forceLandscape = false;
    public static boolean forcePortrait = false;
    /**
     * 500 ms is half a second.
     */
    public static int longPressMs = 500;
    public static int tapRepeatLimit = 5;
    public static int flashColor = 65280;
    public static int baseColor = 0;
    public static boolean useColorKey = false;
    public static boolean useAlphaBlend = false;
    public static boolean useDithering = false;
    public static boolean useFog = false;
    public static boolean touchEnabled = true;
    public static int activeTouches = 10;
    public static boolean spriteBorders = false;
    public static boolean spritePadding = false;
    public static boolean spriteSmoothing = true;
    public static boolean spriteCulling = true;
    public static boolean spriteBatching = true;
    public static boolean spriteSorting = true;
    public static boolean spriteFlip = true;
    /**
     * 30000 ms is 30 seconds, the same starting value as requestTimeoutMs, though the two fields
     * are independent.
     */
    public static int idleTimeoutMs = 30000;
    public static boolean musicFade = true;
    public static boolean sfxFade = true;
    public static boolean muteOnPause = false;
    public static boolean muteOnCall = false;
    public static boolean duckMusic = true;
    public static int soundChannels = 6;
    public static boolean reverbEnabled = false;
    /**
     * stereoSound and monoSound are separate flags, and nothing here keeps them from both being
     * true or both false.
     */
    public static boolean stereoSound = true;
    public static boolean monoSound = false;
    public static String aliasTokenA = "";
    public static String aliasTokenB = "";
    public static String aliasTokenC = "";
    public static String aliasTokenD = "";
    public static String aliasTokenE = "";
    public static String aliasTokenF = "";
    public static String aliasTokenG = "";
    public static String aliasTokenH = "";
    public static String aliasTokenI = "";
    public static String aliasTokenJ = "";
    public static String aliasTokenK = "";
    public static String aliasTokenL = "";
    public static String aliasTokenM = "";
    public static String aliasTokenN = "";
    public static boolean saveEnabled = true;
    public static boolean loadEnabled = true;
    public static boolean resetSave = false;
    public static boolean wipeCache = false;
    public static boolean wipeSettings = false;
    public static int saveSlots = 5;
    /**
     * 5000 ms is 5 seconds.
     */
    public static int saveIntervalMs = 5000;
    public static boolean backupOnStart = false;
    public static boolean restoreOnFail = false;
    public static boolean exportOnExit = false;
    public static int activeSaveSlot = 0;
    public static boolean syncSaves = false;
    public static boolean tracksEvents = false;
    public static boolean tracksScreens = false;
    public static boolean tracksErrors = false;
    public static boolean tracksPerf = false;
    public static boolean tracksSessions = false;
    public static boolean tracksPurchases = false;
    public static boolean tracksAds = true;
    public static boolean tracksSocial = false;
    public static boolean tracksRetention = true;
    public static boolean tracksFunnels = true;
    public static boolean tracksCohorts = true;
    public static boolean tracksAttribution = true;
    public static boolean tracksDevice = false;
    /**
     * Sprite format and text switches that SpriteSheet reads: which optional fields a sprite file
     * may carry and how its pixels and glyphs are handled.
     */
    public static int baseHeight = 320;
    public static boolean extendedFlagsEnabled = true;
    public static boolean shapeModulesEnabled = true;
    public static boolean moduleOffsetsEnabled = true;
    public static boolean wideModuleOffsets = true;
    public static boolean wideModuleSizes = true;
    public static boolean wideCellIds = true;
    public static boolean wideCellOffsets = true;
    public static boolean wideFrameModuleCounts = true;
    public static boolean wideAnimOffsets = true;
    public static boolean frameRectsEnabled = true;
    public static boolean boundsTableEnabled = true;
    public static boolean frameRemapEnabled = false;
    public static int defaultRemapCount = 1;
    public static boolean pixelDataEnabled = true;
    public static boolean texturesEnabled = true;
    public static boolean decodeToRgb = true;
    public static boolean pixelFormat8888 = true;
    public static boolean pixelFormat1555 = true;
    public static boolean pixelFormat565 = true;
    public static boolean pixelFormat888 = true;
    public static boolean encoding1Bit = true;
    public static boolean encoding2Bit = true;
    public static boolean encoding4Bit = true;
    public static boolean encoding8Bit = true;
    public static boolean encodingAlpha8 = true;
    public static boolean encodingRle = true;
    public static boolean encodingSignedRle = true;
    public static boolean encodingPackedRle = true;
    public static boolean edgeBleedEnabled = false;
    public static int maxPalettes = 16;
    public static int tempBufferSize = 0;
    public static boolean slotCacheEnabled = false;
    public static boolean scalingEnabled = false;
    public static boolean gcDisabled = true;
    public static boolean systemFontEnabled = false;
    public static boolean systemFontWrapEnabled = false;
    public static boolean mappedFont = false;
    public static boolean charRemapEnabled = false;
    public static boolean textEscapesEnabled = false;
    public static boolean separatorEnabled = false;
    public static boolean lineStylesEnabled = false;
    public static int wrapBufferSize = 256;
}
