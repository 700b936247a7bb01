/*
 * Robolectric tests drive VideoeditActivity through its views. launch builds it from the launcher
 * intent, prepare reports a 4 s clip ready, and drag, extract and ring simulate gestures, the name
 * dialog and incoming calls. Extraction runs ffmpeg, and ffprobe measures the written files in the
 * Music folder, so both programs must be on the PATH and clip.mp4 must exist under
 * src/test/resources.
 */
package com.syrozo.musicfromvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.syrozo.view.RangeSeekBar;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

import net.video.trimmer.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VideoeditActivityTest {

	/**
	 * Absolute, so the path the activity gets equals what getVideoPath returns and what ffmpeg can
	 * open.
	 */
	static final String CLIP = new File("src/test/resources/clip.mp4").getAbsolutePath();
	/**
	 * With no folder setting stored, output lands here; the dialog message and ffprobe both use
	 * it.
	 */
	static final String FOLDER = PMSharedPrefUtil.DEFAULT_PATH;
	VideoeditActivity activity;

	// Starts the app by its launcher intent, with vfname when a path is given.
	ActivityController<VideoeditActivity> launch(String path) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start and resume, so the activity is live on return.
		ActivityController<VideoeditActivity> controller = Robolectric.buildActivity(VideoeditActivity.class, path == null ? intent : intent.putExtra("vfname", path)).setup();
		activity = controller.get();
		return controller;
	}

	// The player reports the 4 s clip prepared.
	VideoView prepare() {
		VideoView video = activity.findViewById(R.id.videoView1);
		// The duration is set before the prepared listener fires, so 4000 ms is what it reads;
		// idle then runs posted work.
		shadowOf(video).setDuration(4000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idle();
		return video;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int icon() {
		// Identifies the play button's icon by the resource it was created from.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageView_play)).getDrawable()).getCreatedFromResId();
	}

	void ring() {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	// Drags on the range bar from one fraction of its track to another.
	void drag(float from, float to) {
		View bar = ((ViewGroup) activity.findViewById(R.id.layout_seekbar)).getChildAt(0);
		// Mirrors RangeSeekBar's inset and track, so a fraction f lands on f * 4000 ms; for
		// example, 0.25 gives 1000.
		float radius = 12 * activity.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * radius;
		// Down at from selects the nearer thumb; move at to places it.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, radius + from * track, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, radius + to * track, 0, 0));
	}

	// btn_extract, then the name typed into the dialog and the given button pressed.
	AlertDialog extract(String name, int button) {
		activity.findViewById(R.id.btn_extract).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static double seconds(String name) throws Exception {
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "0", "-of", "csv=p=0", "-show_entries", "format=duration", FOLDER + "/" + name).start();
		// Reads the single number ffprobe prints, the length in seconds; a missing file gives no
		// line and parseDouble fails.
		return Double.parseDouble(new BufferedReader(new InputStreamReader(ffprobe.getInputStream())).readLine());
	}

	@Test
	public void startPreviewsTheVideo() {
		launch(CLIP);
		assertEquals("Video List", activity.getActionBar().getTitle());
		assertEquals("Preparing...", text(R.id.textView_frame));
		VideoView video = prepare();
		SeekBar seek = activity.findViewById(R.id.video_seek);
		assertEquals(CLIP, shadowOf(video).getVideoPath());
		assertEquals("00:04", text(R.id.textView_frame));
		assertTrue(((ViewGroup) activity.findViewById(R.id.layout_seekbar)).getChildAt(0) instanceof RangeSeekBar);
		assertTrue(seek.isEnabled());

		video.seekTo(1000);
		// 300 ms lets the periodic update run: 1000 of 4000 ms is progress 25 on a 0..100 bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(25, seek.getProgress());
		assertEquals("00:01", text(R.id.textView_start));
		assertEquals("00:04", text(R.id.textView_end));
		seek.setProgress(50);
		// The seek is applied when tracking stops: 50 % of 4000 is 2000 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(2000, video.getCurrentPosition());

		// Playback runs after prepare, so the first click pauses and the second resumes.
		activity.findViewById(R.id.imageView_play).performClick();
		assertFalse(video.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, icon());
		activity.findViewById(R.id.imageView_play).performClick();
		assertEquals(android.R.drawable.ic_media_pause, icon());
	}

	@Test
	public void thumbsChooseTheRangeAndNeverCross() {
		launch(CLIP);
		prepare();
		drag(0, 0.25f);
		assertEquals(1000, activity.min);
		// The frame shows the selection's length: 4000 - 1000 ms gives 00:03.
		assertEquals("00:03", text(R.id.textView_frame));
		// Down at the right end takes the max thumb, and the move to 0 is clamped at min, so both
		// sit at 1000 and the length is 00:00.
		drag(1, 0);
		assertEquals(1000, activity.max);
		assertEquals("00:00", text(R.id.textView_frame));
	}

	@Test
	public void extractWritesTheSelectedSoundUnlessCancelledOrTaken() throws Exception {
		launch(CLIP);
		VideoView video = prepare();
		drag(0, 0.25f);
		// Cancel writes nothing, and playback stays paused while the dialog is open.
		AlertDialog dialog = extract("none", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(video.isPlaying());
		assertEquals("File Name", shadowOf(dialog).getTitle());
		assertEquals("Folder: " + FOLDER, shadowOf(dialog).getMessage());
		assertFalse(new File(FOLDER, "none.mp3").exists());

		extract("cut", AlertDialog.BUTTON_POSITIVE);
		// 1 s to 4 s gives 3 s, within ffmpeg's rounding margin.
		assertEquals(3, seconds("cut.mp3"), 0.25);

		// An empty old.wav is made first; the test expects spinner position 2 to mean .wav, and a
		// length still 0 proves it wasn't overwritten.
		new FileWriter(FOLDER + "/old.wav").close();
		((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(2);
		extract("old", AlertDialog.BUTTON_POSITIVE);
		assertEquals("File name already exists.Please insert another file name.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(FOLDER, "old.wav").length());
	}

	@Test
	public void startWithoutAPathPlaysAVideoFromTheGallery() throws Exception {
		launch(null);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// With no vfname, the activity asks the gallery for a video under request code 1000.
		assertEquals(1000, pick.requestCode);

		// The host's media store serves one video row; its DATA file gets the clip.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DISPLAY_NAME, "picked.mp4");
		Uri picked = activity.getContentResolver().insert(pick.intent.getData(), row);
		Cursor cursor = activity.getContentResolver().query(picked, null, null, null, null);
		cursor.moveToFirst();
		File path = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
		path.getParentFile().mkdirs();
		Files.copy(new File(CLIP).toPath(), path.toPath());

		// The activity resolves the returned URI to the row's DATA path.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(path.getPath(), shadowOf(prepare()).getVideoPath());
		extract("picked", AlertDialog.BUTTON_POSITIVE);
		// No drag, so the whole 4 s clip is written.
		assertEquals(4, seconds("picked.mp3"), 0.25);
	}

	@Test
	public void playerErrorSaysSo() {
		launch("/nowhere.mp4");
		shadowOf((VideoView) activity.findViewById(R.id.videoView1)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Can't Play This File", text(R.id.textView_frame));
	}

	@Test
	public void ringingPausesPlaybackAndItsLoop() {
		launch(CLIP);
		VideoView video = prepare();
		ring();
		assertFalse(video.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, icon());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// An empty start label shows the periodic update stopped after the ring.
		assertEquals("", text(R.id.textView_start));
	}

	@Test
	public void leavingStopsPlaybackAndTheCallListener() {
		ActivityController<VideoeditActivity> controller = launch(CLIP);
		VideoView video = prepare();
		controller.destroy();
		// Destroying stops the video; a restarted video then ignores a ring, showing the call
		// listener was removed.
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		video.start();
		ring();
		assertTrue(video.isPlaying());
	}

	@Test
	public void anHourOrMoreShowsTheHours() {
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("1:02:05", TimeUtils.toFormattedTime(3725000));
	}
}
