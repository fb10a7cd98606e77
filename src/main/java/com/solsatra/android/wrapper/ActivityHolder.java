package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/** The running game's activity, for the dialogs and payment code that need one, and its asset path. */
public final class ActivityHolder {
    /** Asset folder of the chosen variant, "WxH/"; set by ScreenAdapter. */
    public static String screenPath = "";
    /**
     * Each setActivity call replaces this reference.
     */
    private static Activity activity;

    private ActivityHolder() {}

    public static void setActivity(Activity activity) { ActivityHolder.activity = activity; }

    public static Activity getActivity() { return activity; }

    /**
     * This is null until setActivity runs.
     */
    public static Context getContext() { return activity; }

    public static String getDeviceId() {
        // The result is an empty string, never null, when no activity is set or ANDROID_ID is
        // missing.
        String id = activity == null ? null
                : Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
