package com.syrozo.musicfromvideo;

public class Util {

	// ffmpeg's cut options: start and length in seconds, e.g. (5, 60) gives "-ss 5 -t 60".
	public static String getDurationString(int start, int length) {
		return "-ss " + start + " -t " + length;
	}
}
