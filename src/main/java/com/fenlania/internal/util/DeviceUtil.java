/*
 * Reports device facts as strings for display or reporting: screen orientation and density bucket
 * from the context's resources, and a readable device name built from build constants.
 */
package com.fenlania.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;

import com.fenlania.R;

/**
 * Basic device information utility
 */

public final class DeviceUtil {

    private static final float MDPI_DENSITY = 1.0f;
    private static final float HDPI_DENSITY = 1.5f;
    private static final float XHDPI_DENSITY = 2.0f;
    private static final float XXHDPI_DENSITY = 3.0f;
    private static final float XXXHDPI_DENSITY = 4.0f;

    private DeviceUtil() {
    }

    public static String getScreenOrientation(@NonNull Context context) {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return context.getResources().getString(R.string.orientation_portrait);

            case Configuration.ORIENTATION_LANDSCAPE:
                return context.getResources().getString(R.string.orientation_landscape);

            default:
                // Orientations other than portrait and landscape, such as undefined, map to the
                // shared "unknown" string.
                return context.getString(R.string.unknown);
        }
    }

    public static String getDisplayDensity(@NonNull Context ctx) {

        float density = ctx.getResources().getDisplayMetrics().density;

        // Checks thresholds from highest to lowest, so the first one reached wins; a density of
        // 2.625 fails the 3.0 test and passes 2.0, giving "xhdpi", while 0.75 falls through every
        // test to "ldpi".
        return  (density >= XXXHDPI_DENSITY) ? "xxxhdpi"
                : (density >= XXHDPI_DENSITY) ? "xxhdpi"
                : (density >= XHDPI_DENSITY) ? "xhdpi"
                : (density >= HDPI_DENSITY) ? "hdpi"
                : (density >= MDPI_DENSITY) ? "mdpi"
                : "ldpi";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids printing the maker twice: manufacturer "maker" with model "maker Z1" gives "Maker
        // Z1", while model "Z1" gives "Maker Z1" by prefixing the capitalized manufacturer.
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Only the first character is upper-cased; null or empty input yields an empty string rather
     * than failing.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

}
