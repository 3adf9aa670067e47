package com.brilatra.musicspeed.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeUtils {

    /**
     * True when the context's configuration is in night mode.
     */
    public static boolean isDarkTheme(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
