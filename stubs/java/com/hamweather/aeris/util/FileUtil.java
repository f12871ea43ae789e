/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Finds the app's drawable for an icon file name.
 */
package com.hamweather.aeris.util;

import android.content.Context;

public class FileUtil {

    private FileUtil() {
    }

    /** "pcloudy.png" gives the id of the drawable pcloudy, or 0 when the app has none. */
    public static int getDrawableByName(String name, Context context) {
        if (name == null) return 0;
        String resourceName = name.replaceFirst("\\.[^.]*$", "");
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }
}
