/*
 * Chooses which resolution-specific game activity to launch and how to scale it. The constructor
 * stores the activity, quality levels and optimization lists in static fields, so it must run
 * before adaptToScreen or getScreenInches. adaptToScreen reads the display and sets the optimized
 * startup flag from those lists. It then collects the package's activities whose class names carry
 * a WxH size, fits each one and picks one with findActivityIndex. Last, it pushes scale and
 * viewport into DisplayConfig and restarts the launching intent on the chosen class.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import engine.core.display.DisplayConfig;
import engine.core.display.StartupFlags;
import engine.core.config.GameSettings;

import java.util.ArrayList;

public final class ScreenAdapter {
    private static Activity   activity;
    /**
     * Largest allowed gap between an entry's horizontal and vertical scale before fit clamps both
     * to the smaller; the constructor resets it to 0.01.
     */
    static float              scaleTolerance       = 0.01F;
    /**
     * Upper bounds of upscale bands in percent, read by ActivityEntry.getQualityIndex; the
     * constructor parses them with Integer.parseInt, so a non-numeric string throws.
     */
    public static float[]     qualityLevels        = { 0.0F, 25.0F, 50.0F };
    /**
     * When true, the chosen entry's own scale and offsets drive DisplayConfig; when false,
     * adaptToScreen uses a logical resolution from findLogicalScale instead.
     */
    public static boolean     useEntryScale        = true;
    private static int        screenWidth          = 0;
    private static int        screenHeight         = 0;

    private static String     resourcePath         = "";

    private static String     resolution           = "";
    private static int        selectedIndex        = 0;
    /**
     * ActivityEntry objects for the matching activities, filled by collectActivities and re-fitted
     * in place by findActivityIndex.
     */
    private static ArrayList  activities           = new ArrayList();
    private static String[]   optimizedModels      = { "" };
    private static String[]   optimizedResolutions = { "" };
    private static int        logicalWidth         = 1;
    private static int        logicalHeight        = 1;
    private static String     gamePackage;

    public ScreenAdapter(Activity gameActivity, float tolerance, String[] qualities,
            String[] models, String[] resolutions, String packageName) {
        activity = gameActivity;
        scaleTolerance = 0.01F;
        if (useEntryScale)
        {
            // The given qualities are used only while useEntryScale is true; otherwise the single
            // level 0 leaves just the band for a scaleX of exactly 1.
            qualityLevels = new float[qualities.length];
            for (int i = 0; i < qualities.length; ++i) {
                qualityLevels[i] = Integer.parseInt(qualities[i]);
            }
        } else {
            qualityLevels = new float[1];
            qualityLevels[0] = 0.0F;
            useEntryScale = false;
        }
        optimizedModels = models;
        optimizedResolutions = resolutions;
        gamePackage = packageName;
    }

    private static void collectActivities(PackageManager packageManager) {
        try {
            // Skipped once the list holds any entry, so later calls reuse it; if nothing matched,
            // the next call scans again.
            if (activities.size() <= 0) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(gamePackage, 0);
                Intent intent = new Intent();
                intent.setPackage(applicationInfo.packageName);
                // Collect the game's activities whose class names carry a WxH resolution
                for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                    // The class name is cut out of the activity's name, from the first
                    // occurrence of the package name up to the next space or the end of the text.
                    String text = " " + info.activityInfo.name;
                    // Because of the leading space, a match at the very start returns 1, so start
                    // > 0 means the package name was found.
                    int start = text.indexOf(gamePackage);
                    String className = null;
                    if (start > 0) {
                        int end = text.indexOf(" ", start);
                        if (end <= 0)
                            end = text.length();
                        className = text.substring(start, end);
                    }
                    if (className != null && !className.equalsIgnoreCase("")) {
                        int width = parseSize(className, true);
                        int height = parseSize(className, false);
                        // Names without a positive width and height are skipped; each side is
                        // parsed on its own, from the first piece that yields it.
                        if ((width != -1) && (height != -1))
                            activities.add(new ActivityEntry(className, width, height));
                    }
                }
                for (int i = 0; i < activities.size(); ++i)
                    Log.d("MultipleScreen", "ActivitiesGame " + ((ActivityEntry) activities.get(i)).activityClass + " w= "
                            + ((ActivityEntry) activities.get(i)).width + " h= " + ((ActivityEntry) activities.get(i)).height);
            }
        } catch (Exception exception) {
            // A failure such as an unknown package name keeps whatever entries were added before
            // it and is only logged.
            Log.d("MultipleScreen", "getAllActivitiesError " + exception.toString());
        }
    }

    public static void adaptToScreen(PackageManager packageManager, Display display) {
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // The four checks below are independent: the raw size in either order, the device model or
        // the SDK level appearing in its list sets StartupFlags.optimized, and none of them clears
        // it.
        Log.d("MultipleScreen", " Width = " + screenWidth + " Height = " + screenHeight);
        // solution 1
        if (isListed(screenWidth + "x" + screenHeight, optimizedResolutions)) {
            Log.d("MultipleScreen", " Optimize Solution 1");
            StartupFlags.optimized = true;
        }
        // solution 2
        if (isListed(screenHeight + "x" + screenWidth, optimizedResolutions)) {
            Log.d("MultipleScreen", " Optimize Solution 2");
            StartupFlags.optimized = true;
        }

        // solution 3
        if (isListed(getDeviceModel(), optimizedModels)) {
            StartupFlags.optimized = true;
        }

        int sdkLevel = Build.VERSION.SDK_INT;
        // The SDK level is matched as a decimal string against each comma-separated part of this
        // text.
        if (isListed(sdkLevel + "", "${env.FIRMWARE_OPTIMIZE}".split(","))) {
            Log.d("MultipleScreen", " Optimize firmware");
            StartupFlags.optimized = true;
        }

        collectActivities(packageManager);
        // -1 means no entry fits even unscaled; then nothing is launched and only a message is
        // logged.
        selectedIndex = findActivityIndex(screenWidth, screenHeight);
        if (selectedIndex != -1) {
            ActivityEntry entry = (ActivityEntry) activities.get(selectedIndex);
            if (activity != null) {
                // From here the sizes are held landscape (width at least height);
                // findActivityIndex above still saw the raw sizes.
                if (screenWidth < screenHeight) {
                    int i = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = i;
                }
                Log.d("MultipleScreen",
                        new StringBuilder("StartGamePackageName = ").append(entry.activityClass).append(" Width=")
                                .append(entry.width).append(" Height=").append(entry.height).append(" ScaleW = ")
                                .append(entry.scaleX).append(" ScaleH = ").append(entry.scaleY)
                                .append(" TranslateX= ").append(entry.translateX).append(" TranslateY= ")
                                .append(entry.translateY).toString());
                resolution = entry.width + "x" + entry.height;
                ActivityHolder.screenPath = resolution + "/";
                if (resourcePath.length() > 0) {
                    resourcePath += "/";
                }
                if (useEntryScale) {
                    DisplayConfig.setScale(entry.scaleX, entry.scaleY);
                } else if (((screenWidth >= 640) || (screenHeight >= 480)) && (findLogicalScale(screenWidth, screenHeight) != 0.0F)) {
                    Log.d("MultipleScreen", "selection logicalW = " + logicalWidth + " logicalH = " + logicalHeight);
                    GameSettings.logicalWidth = logicalWidth;
                    GameSettings.logicalHeight = logicalHeight;
                    GameSettings.logicalEnabled = true;
                    DisplayConfig.setScale((float) screenWidth / logicalWidth, (float) screenHeight / logicalHeight);
                    DisplayConfig.setViewport(0, 0, logicalWidth, logicalHeight);
                    DisplayConfig.setDirty(true);
                }
                // Marks DisplayConfig dirty when both entry scales differ from 1, whichever branch
                // set the scale.
                if ((entry.scaleX != 1.0F) && (entry.scaleY != 1.0F))
                    DisplayConfig.setDirty(true);
                if (useEntryScale) {
                    DisplayConfig.setViewport(entry.translateX, entry.translateY, entry.width, entry.height);
                }
                // Reuses the intent that started this activity, so its extras carry over, and
                // points it at the chosen class in the same package; the orientation extra is 0
                // for a wider-than-tall entry, otherwise 1.
                Intent intent = activity.getIntent();
                intent.setClassName(activity.getPackageName(), entry.activityClass);
                if (entry.width > entry.height) {
                    intent.putExtra("SCREEN_ORIENTATION", 0);
                } else {
                    intent.putExtra("SCREEN_ORIENTATION", 1);
                }
                if ((intent.getExtras() != null)
                        && (intent.getExtras().getBundle("pn_data_bundle") != null))
                    intent.putExtra("START_FROM_PUSH", true);
                activity.startActivity(intent);
            }
        } else {
            Log.d("MultipleScreen", "====================================");
            Log.d("MultipleScreen", "\tDON'T SUPPORT THIS SCREEN        ");
            Log.d("MultipleScreen", "====================================");
        }

    }

    /**
     * Exact, case-sensitive match of value against each element; an empty array gives false, and
     * the log labels every value as a device model.
     */
    private static boolean isListed(String value, String[] values) {
        Log.d("MultipleScreen", "==============================");
        Log.d("MultipleScreen", " DEVICE MODEL: " + value);
        Log.d("MultipleScreen", "==============================");

        for (int i = 0; i < values.length; ++i) {
            if (value.compareTo(values[i]) == 0)
                return true;
        }
        return false;
    }

    // Fits every activity to the screen, first scaled, then centered unscaled, and returns the chosen index
    private static int findActivityIndex(int width, int height) {
        // Both passes overwrite every entry's scale and offsets, so the values left in the list
        // come from the last pass run.
        int i = 0;
        while (i < activities.size()) {
            ((ActivityEntry) activities.get(i)).fit(width, height, true);
            ++i;
        }
        i = findBestFit(width, height);
        if (i < 0) {
            i = 0;
            while (i < activities.size()) {
                ((ActivityEntry) activities.get(i)).fit(width, height, false);
                ++i;
            }
            i = findBestFit(width, height);
            if (i < 0) {
                return -1;
            }

            Log.d("MultipleScreen", "========================================");
            Log.d("MultipleScreen", "=========CENTER LANDSCAPE OR PORTRAIT===");
            Log.d("MultipleScreen", "========================================");
        } else {
            Log.d("MultipleScreen", "========================================");
            Log.d("MultipleScreen", "=========LANDSCAPE OR PORTRAIT==========");
            Log.d("MultipleScreen", "========================================");
        }

        return i;
    }

    /**
     * The first pass runs only with useEntryScale set and a raw width under 1000; it takes an
     * entry no larger than the raw screen whose fit left zero offsets, preferring the smallest
     * scaleX and keeping the earlier one on ties.
     */
    private static int findBestFit(int width, int height) {
        float minScale = 1000.0F;
        int best = -1;
        // Prefer an untranslated activity with the smallest scale
        for (int i = 0; i < activities.size() && useEntryScale && width < 1000; i++) {
            ActivityEntry entry = (ActivityEntry) activities.get(i);
            if (width >= entry.width && height >= entry.height && entry.translateX == 0
                    && entry.translateY == 0 && entry.scaleX < minScale) {
                minScale = entry.scaleX;
                best = i;
            }
        }
        if (best < 0) {
            // Otherwise, per quality level, take the activity leaving the least uncovered area
            for (int quality = 0; quality < qualityLevels.length; quality++) {
                // leftover is the screen area not covered by the scaled entry; 800x480 at 1.5 on
                // 1280x720 covers 864000 of 921600 pixels, leaving 57600, and a later entry
                // replaces the best only if it leaves strictly less.
                int leftover = width * height;
                best = -1;
                for (int i = 0; i < activities.size(); i++) {
                    ActivityEntry entry = (ActivityEntry) activities.get(i);
                    if (quality == entry.getQualityIndex()) {
                        if (best != -1) {
                            float area = entry.width * entry.scaleX * entry.height;
                            if (leftover <= width * height - (int) (entry.scaleY * area)) {
                                continue;
                            }
                        }
                        int total = width * height;
                        float area = entry.width * entry.scaleX * entry.height;
                        leftover = total - (int) (entry.scaleY * area);
                        best = i;
                    }
                }
                if (best >= 0) {
                    return best;
                }
            }
            return -1;
        }
        System.out.println(" MATCH RATIO  " + best);
        return best;
    }

    // Picks a logical resolution whose aspect ratio matches the screen's
    private static float findLogicalScale(final int width, final int height) {
        // Ratios are width over height times 1000, truncated, and match within 5; 1280x720 gives
        // 1777, and scanning widths down from 888 over height 480 first hits 855 (1781).
        int screenRatio = (int) (width / (float) height * 1000.0f);
        // logical height of 480
        for (int i = 888; i >= 800; --i) {
            final int ratio = (int) (i / 480.0f * 1000.0f);
            if (ratio <= screenRatio + 5 && ratio >= screenRatio - 5) {
                logicalWidth = i;
                logicalHeight = 480;
                System.out.println(" Logical: " + width + " " + height + " " + i + " 480");
                return ratio;
            }
        }
        // Next, each width from 888 down is tried against heights 600 down to 480, and the first
        // match wins.
        for (int i = 888; i >= 800; --i) {
            for (int j = 600; j >= 480; --j) {
                final int ratio = (int) (i / (float) j * 1000.0f);
                if (ratio <= screenRatio + 5 && ratio >= screenRatio - 5) {
                    logicalWidth = i;
                    logicalHeight = j;
                    System.out.println(" Logical: " + width + " " + height + " " + i + " " + j);
                    return ratio;
                }
            }
        }
        // Without a match, ratios under 1400 fall back to 800x600 and those over 1850 to 888x480;
        // in between, 0 is returned and the caller skips logical scaling.
        if (screenRatio < 1400) {
            logicalWidth = 800;
            logicalHeight = 600;
            return (int) (logicalWidth / (float) logicalHeight * 1000.0f);
        }
        if (screenRatio > 1850) {
            logicalWidth = 888;
            logicalHeight = 480;
            return (int) (logicalWidth / (float) logicalHeight * 1000.0f);
        }
        return 0.0f;
    }

    /**
     * Splits the name with the pattern, then returns the requested side of the first piece that
     * splits on x into exactly two parts with a positive number there; a piece 800x480 yields 800
     * for width and 480 for height. Unparsable sides are logged and skipped, and -1 means none was
     * found.
     */
    private static int parseSize(String string, boolean isWidth) {
        final String[] parts = string.split("[^[0-9][x][0-9]]");
        for (int i = 0; i < parts.length; i++) {
            final String[] split = parts[i].split("x");
            if (split.length == 2) {
                final int index = isWidth ? 0 : 1;
                try {
                    final int size = Integer.parseInt(split[index]);
                    if (size > 0) {
                        return size;
                    }
                } catch (Exception ex) {
                    Log.d("MultipleScreen", "getWidthHeightParammeterError " + ex);
                }
            }
        }
        return -1;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Diagonal in inches from pixels over dpi on each axis; 1280 and 720 pixels at 320 dpi give 4
     * and 2.25 inches, a diagonal of about 4.59.
     */
    public static double getScreenInches() {
        double screenInches;
        final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        final double x = displayMetrics.widthPixels / displayMetrics.xdpi;
        final double y = displayMetrics.heightPixels / displayMetrics.ydpi;
        screenInches = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
        Log.d("MultipleScreen", "Screen inch of devices : " + screenInches);
        return screenInches;
    }
}
