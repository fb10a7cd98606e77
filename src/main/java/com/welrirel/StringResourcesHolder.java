/*
 * Holds the single shared StringResources, which is created when this class is first used.
 */
package com.welrirel;

final class StringResourcesHolder {
    static final StringResources instance = new StringResources();
}
