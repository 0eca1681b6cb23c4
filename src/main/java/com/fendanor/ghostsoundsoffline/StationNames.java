package com.fendanor.ghostsoundsoffline;

import android.content.Context;

/**
 * The name that a share names ("listening to ...") when no sound is picked: the app's own.
 */
public class StationNames {

    public static int getDefaultIndex(Context context) {
        // Always 0; getName ignores the index and gives the app's name.
        return 0;
    }

    public static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
