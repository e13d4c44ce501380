/*
 * Reads the stream mode from the same preferences file PreferenceManager uses by default, named
 * after the package plus "_preferences".
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast settings, kept in the app's default preferences file.
 */
public class PodcastPreferences {

    public static StreamMode getStreamMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // An unset value gives STREAM; a stored name matching no StreamMode constant makes valueOf
        // throw IllegalArgumentException.
        return StreamMode.valueOf(prefs.getString("stream_mode", StreamMode.STREAM.name()));
    }
}
