package com.drarivio.android.ui.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * A version parsed from a name of the form:
 *
 *     MAJOR.MINOR.PATCH
 *
 * Versions sort by their MAJOR value, then by MINOR, then by PATCH.
 * Missing or non-numeric parts count as 0.
 */
public class Version implements Comparable<Version> {

    private final String name;
    private final int major, minor, patch;

    /**
     * Creates a version object. Valid formats:
     *
     *      a.b.c
     *      a.b.c b
     *      a.b.c.d.e.f.g.h b
     *
     * @param name a string conforming to one of the above formats
     */
    public Version(String name) {
        if (name == null) name = "0.0.0";
        String[] components = name.split("[\\.\\s]");
        this.name  = name;
        this.major = readInt(components, 0);
        this.minor = readInt(components, 1);
        this.patch = readInt(components, 2);
    }

    /**
     * Creates a version object for the current version of the hosting app
     *
     * @param context the context in which to lookup package info
     * @return a version object for the hosting app
     */
    public static Version current(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new Version("");
        }
        return new Version(info.versionName);
    }

    private static int readInt(String[] components, int index) {
        if (components.length < index) return 0;
        try {
            return Integer.parseInt(components[index]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return the name of the version
     */
    public String getName() {
        return name;
    }

    /**
     * @param version another version object
     * @return true if this version is compatible with the given version
     */
    public boolean isCompatibleWith(Version version) {
        return compareTo(version) >= 0;
    }

    @Override
    public int compareTo(Version version) {
        return (major == version.major) ?
                (minor == version.minor) ?
                        patch - version.patch:
                        minor - version.minor:
                major - version.major;
    }

}
