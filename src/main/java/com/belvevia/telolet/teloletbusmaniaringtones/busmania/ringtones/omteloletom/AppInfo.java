package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.Context;

/**
 * The app's own name, used by the screens as the fallback in "Listening to %s" when there is no
 * track to name.
 */
public class AppInfo {

    /** The string resource of the app's label; the screens keep it (-1 = not fetched yet). */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label resource from getLabelRes. */
    public static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
