/*
 * Fixes the build type at DEBUG, so isRelease currently returns false.
 */
package com.garrobex.blend;

public class BuildConfigHelper {
    public static final BuildType buildType = BuildType.DEBUG;

    public static boolean isRelease() {
        return buildType == BuildType.RELEASE;
    }
}
