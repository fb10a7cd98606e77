package com.solsatra.android.wrapper;

/** Wrapper switches the launcher sets before the game starts. */
public final class WrapperConfig {
    /**
     * Both are false unless the launcher sets them before the game starts.
     */
    public static boolean primaryOption;
    public static boolean secondaryOption;

    private WrapperConfig() {}
}
