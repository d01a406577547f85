/*
 * Keeps package names in a list and matches a field by looking up the package name stored in its
 * FieldContext bundle. Duplicates are kept as added.
 */
package com.motorola.inputmethod.stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of apps. A field matches when the app that owns it is listed.
 */
public class Whitelist {

    /** The listed package names. */
    private final List<String> mPackageNames = new ArrayList<String>();

    /**
     * Lists an app.
     *
     * @param packageName the app's package name
     */
    public void addApp(String packageName) {
        mPackageNames.add(packageName);
    }

    /**
     * @param context the field to check
     * @return true if the field belongs to a listed app
     */
    public boolean matches(FieldContext context) {
        // A bundle without a package name gives null, which matches only if null itself was added.
        return mPackageNames.contains(context.getBundle().getString(FieldContext.PACKAGE_NAME));
    }
}
