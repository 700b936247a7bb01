package net.video.trimmer.util;

import java.util.Locale;

public class TimeUtils {

	// Milliseconds as mm:ss, with the hours in front from one hour on, e.g. 3725000 gives 1:02:05.
	public static String toFormattedTime(long ms) {
		long seconds = ms / 1000;
		String time = String.format(Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60);
		return seconds < 3600 ? time : seconds / 3600 + ":" + time;
	}
}
