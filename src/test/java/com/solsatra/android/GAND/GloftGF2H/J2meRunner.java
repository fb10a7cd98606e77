package com.solsatra.android.GAND.GloftGF2H;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the J2ME platform stand-ins (javax.microedition.midlet and .lcdui) loaded
 * inside the sandbox: Robolectric leaves every javax class to the JVM's loader, where they would
 * see the JVM's android classes instead of the sandbox's.
 */
public class J2meRunner extends RobolectricTestRunner {
    public J2meRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from a copy of Robolectric's usual configuration for this method.
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // Passes the builder's fields in the order the constructor declares them; only
        // shouldAcquire is changed.
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Only the midlet and lcdui packages of javax.microedition are taken into the
                // sandbox; every other name is decided as before.
                return name.startsWith("javax.microedition.midlet.") || name.startsWith("javax.microedition.lcdui.")
                        || super.shouldAcquire(name);
            }
        };
    }
}
