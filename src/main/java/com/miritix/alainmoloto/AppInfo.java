/*
 * Reads the app's label from its application info: getId turns the no-label value 0 into -1, and
 * getName maps -1 to an empty string, so callers use the two together.
 */
package com.miritix.alainmoloto;

import android.content.Context;

/**
 * The app's name, as the screens show it in shared texts.
 */
public class AppInfo {

    /**
     * The app's label resource, or -1 when the app has none.
     */
    public static int getId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return 0 != labelRes ? labelRes : -1;
    }

    /**
     * The text of the label resource getId gave, or "" for -1.
     */
    public static String getName(Context context, int id) {
        return -1 != id ? context.getString(id) : "";
    }
}
