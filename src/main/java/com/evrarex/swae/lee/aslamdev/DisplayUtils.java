package com.evrarex.swae.lee.aslamdev;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /**
     * The width the given columns are meant to fill: the display's width in portrait.
     */
    static int getTargetWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
