/*
 * Reads string settings from the app's default shared preferences; DEFAULT_PATH, the public Music
 * folder, serves as the fallback output folder.
 */
package net.video.trimmer.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

public class PMSharedPrefUtil {

	public static final String DEFAULT_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();

	public static String getSetting(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}
}
