// Stand-in for the rendering engine (not rebuilt): the constructor hands the cut to Debian's ffmpeg
// program and reports the output path, or what ffmpeg said.
package com.rendering.engin;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import net.video.trimmer.util.PMSharedPrefUtil;

public class ScreenCaptureLibrary {

	public ScreenCaptureLibrary(Context context, String videoPath, String cutOptions, String fileName, int type, int lengthMs, onImageRenderingNotify notify, int bitRate) {
		notify.OnStart();
		File folder = new File(PMSharedPrefUtil.getSetting(context, "folder", PMSharedPrefUtil.DEFAULT_PATH));
		folder.mkdirs();
		String output = new File(folder, fileName).getPath();
		List<String> command = new ArrayList<String>(Arrays.asList(("ffmpeg -y " + cutOptions).split(" ")));
		command.addAll(Arrays.asList("-i", videoPath, "-vn", "-b:a", bitRate + "k", output));
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String said = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
			if (process.waitFor() == 0)
				notify.OnComplete(output);
			else
				notify.OnError(said);
		} catch (Exception e) {
			notify.OnError(e.toString());
		}
	}
}
