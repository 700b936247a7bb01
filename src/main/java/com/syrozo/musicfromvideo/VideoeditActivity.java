/*
 * Plays a video given by the "vfname" extra or picked from the gallery, lets the user mark a time
 * range on a range slider, and hands that range to ScreenCaptureLibrary to write an audio file in
 * the chosen format and bit rate. While playing, a Handler reposts mRunnable every 300 ms to move
 * the seek bar and time labels, and each pause path removes it first. The selected range lives in
 * min and max, in milliseconds. These are reset to the whole video when playback is prepared and
 * then moved by the slider. The "vfname" extra always holds the current path, and rendering reads
 * it again from there.
 */
package com.syrozo.musicfromvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.syrozo.view.RangeSeekBar;
import com.google.android.gms.ads.AdListener;
import com.rendering.engin.ScreenCaptureLibrary;
import com.rendering.engin.onImageRenderingNotify;

import java.io.File;

import net.video.trimmer.util.PMSharedPrefUtil;
import net.video.trimmer.util.TimeUtils;

public class VideoeditActivity extends BaseActivity implements onImageRenderingNotify {

	TelephonyManager telephonyManager;
	/**
	 * Pauses playback when a call rings or goes off-hook, but only if the video is playing, and
	 * drops the pending tick so the seek bar stops with it.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) { //Incoming call: Pause music
				if (mMideaPlayer.isPlaying()) {
					if (handler != null) {
						handler.removeCallbacks(mRunnable);
					}
					mMideaPlayer.pause();
					updateMediaButton();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) { //A call is dialing, active or on hold
				if (mMideaPlayer.isPlaying()) {
					if (handler != null) {
						handler.removeCallbacks(mRunnable);
					}
					mMideaPlayer.pause();
					updateMediaButton();
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	};

	/**
	 * Set by the error listener and cleared each time a new path is loaded.
	 */
	boolean isErrorInMideaPlayer = false;
	VideoView mMideaPlayer;

	SeekBar mSeekBar;
	Handler handler = null;
	/**
	 * Start and end of the selected range in milliseconds, used by renderAudio.
	 */
	int min = 0;
	int max = 0;
	Runnable mRunnable = new Runnable() {
		public void run() {
			// Progress as a percentage, multiplied before dividing so integer division keeps it:
			// position 30000 of 120000 gives 3000000 / 120000 = 25.
			mSeekBar.setProgress((mMideaPlayer.getCurrentPosition() * 100 / mMideaPlayer.getDuration()));
			updateMediaData();
			// Reposting from inside the runnable makes it loop every 300 ms until removeCallbacks
			// is called.
			updateProgress();
		}
	};

	/**
	 * Asks for a file name, with the current time in milliseconds as the default, and refuses a
	 * name that already exists. Rendering starts at once, or only after an interstitial ad closes
	 * if one is loaded.
	 */
	private void usingFFmpeg(final String format, final String bitRate) {

		AlertDialog.Builder alert = showMessage("File Name", "Folder: " + PMSharedPrefUtil.getSetting(this, "folder", PMSharedPrefUtil.DEFAULT_PATH));
		final EditText input = new EditText(this);
		input.setText(System.currentTimeMillis() + "");
		alert.setView(input);
		alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// Target path is folder + "/" + name + "." + format, so "clip" with "mp3" checks
				// folder/clip.mp3.
				if (new File(PMSharedPrefUtil.getSetting(VideoeditActivity.this, "folder", PMSharedPrefUtil.DEFAULT_PATH) + "/" + input.getText().toString() + "." + format).exists()) {
					Toast.makeText(VideoeditActivity.this, "File name already exists.Please insert another file name.", Toast.LENGTH_SHORT).show();
				} else if (interstitial.isLoaded()) {
					interstitial.show();
					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							// Reloads the ad for next time before rendering starts.
							createFullScreenAd();
							renderAudio(input.getText().toString(), format, bitRate);
						}
					});
				} else {
					renderAudio(input.getText().toString(), format, bitRate);
				}

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.layout_video_edit);
		createFullScreenAd();

		actionBar.setTitle("Video List");

		mSeekBar = findViewById(R.id.video_seek);
		mMideaPlayer = findViewById(R.id.videoView1);
		mMideaPlayer.setMediaController(null);

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		final Spinner spn_format = findViewById(R.id.spinner_type);
		final Spinner spn_bitrate = findViewById(R.id.spinner_bit);

		findViewById(R.id.btn_extract).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Forces a pause so the ticker stops while the dialog is open.
				playPause(true);
				usingFFmpeg(spn_format.getSelectedItem().toString(), spn_bitrate.getSelectedItem().toString());
			}
		});

		// Without a path, the gallery picker opens with request code 1000, and onActivityResult
		// starts playback from its result.
		if (getIntent().getStringExtra("vfname") == null)
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 1000);
		else
			startVideoPlayer(getIntent().getStringExtra("vfname"));
	}

	private void renderAudio(String filename, String format, String bitrate) {
		// Fallback used when the spinner text is not an integer.
		int bitRate = 11100;
		try {
			bitRate = Integer.parseInt(bitrate);
		} catch (Exception e) {
			// keep the default bit rate
		}
		// Start and length are given in whole seconds by integer division: min 5500 and max 20000
		// pass 5 and 14 to Util.getDurationString, and 14500 ms as the length.
		new ScreenCaptureLibrary(this, getIntent().getStringExtra("vfname"), Util.getDurationString(min / 1000, (max - min) / 1000), filename + "." + format, 1, max - min, this, bitRate);
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the DATA column of the first row to turn the content URI into a file path.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1000) {
			// A cancelled pick leaves no video loaded.
			if (resultCode == Activity.RESULT_OK) {
				Uri videoUri = data.getData();
				Log.d("", "Video URI= " + videoUri);

				startVideoPlayer(getRealPathFromURI(videoUri));
			}
		}
	}

	@Override
	protected void onDestroy() {
		createFullScreenAd();
		// The ticker is removed before stopPlayback so it cannot run against a stopped player.
		if (handler != null)
			handler.removeCallbacks(mRunnable);

		if (mMideaPlayer != null)
			mMideaPlayer.stopPlayback();

		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void startVideoPlayer(String path) {

		isErrorInMideaPlayer = false;
		// renderAudio reads the path from vfname, a video picked from the gallery too.
		getIntent().putExtra("vfname", path);
		((TextView) findViewById(R.id.textView_frame)).setText("Preparing...");

		mMideaPlayer.setVideoPath(path);
		mMideaPlayer.requestFocus();
		mMideaPlayer.start();

		// Returning true marks the error as handled, so VideoView shows no dialog of its own and
		// the label shows the message instead.
		mMideaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isErrorInMideaPlayer = true;
				((TextView) findViewById(R.id.textView_frame)).setText("Can't Play This File");
				return true;
			}
		});

		mMideaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				onVideoPrepare();
			}
		});
		mMideaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

			}
		});
	}

	/**
	 * Once the duration is known, the range resets to the whole video, the slider is rebuilt to
	 * span it, the ticker starts, and the play button and seek bar are wired.
	 */
	private void onVideoPrepare() {
		max = mMideaPlayer.getDuration();
		min = 0;
		SetUpSlider();
		((TextView) findViewById(R.id.textView_frame)).setText(TimeUtils.toFormattedTime(max - min));
		updateProgress();
		mSeekBar.setEnabled(true);

		findViewById(R.id.imageView_play).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playPause(false);
			}
		});

		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (mMideaPlayer != null)
						mMideaPlayer.seekTo((mMideaPlayer.getDuration() * seekBar.getProgress()) / 100);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
		}
	}

	private void updateProgress() {
		// Created lazily and reused, so every post and removeCallbacks goes through the same
		// Handler.
		if (handler == null)
			handler = new Handler();

		updateMediaButton();
		handler.postDelayed(mRunnable, 300L);
	}

	public void playPause(boolean isForceStop) {

		// A forced stop always pauses; otherwise the call toggles between play and pause.
		if (isForceStop) {
			if (mMideaPlayer != null) {
				if (handler != null) {
					handler.removeCallbacks(mRunnable);
				}

				mMideaPlayer.pause();
				updateMediaButton();
			}
		} else {
			if (mMideaPlayer != null) {
				if (mMideaPlayer.isPlaying()) {
					if (handler != null)
						handler.removeCallbacks(mRunnable);

					mMideaPlayer.pause();
				} else {
					// The ticker is posted before start, so the icon set inside updateProgress
					// still sees the paused state; the updateMediaButton below corrects it.
					updateProgress();
					mMideaPlayer.start();
				}

				updateMediaButton();
			}
		}
	}

	private void updateMediaData() {
		((TextView) findViewById(R.id.textView_start)).setText(TimeUtils.toFormattedTime(mMideaPlayer.getCurrentPosition()));
		((TextView) findViewById(R.id.textView_end)).setText(TimeUtils.toFormattedTime(mMideaPlayer.getDuration()));
	}

	private void updateMediaButton() {
		// Shows the pause icon while playing and the play icon otherwise.
		if (mMideaPlayer.isPlaying()) {
			((ImageView) findViewById(R.id.imageView_play)).setImageResource(android.R.drawable.ic_media_pause);
		} else {
			((ImageView) findViewById(R.id.imageView_play)).setImageResource(android.R.drawable.ic_media_play);
		}
	}

	/**
	 * Replaces any earlier slider in the layout with a new one from min to max. Its listener
	 * writes the selection back into min and max, which renderAudio reads.
	 */
	private void SetUpSlider() {

		RelativeLayout seekBarLayout = findViewById(R.id.layout_seekbar);
		seekBarLayout.removeAllViews();

		// Create the range seek bar
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(min, max, VideoeditActivity.this);

		// Track the selected range
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			// Label shows the selected length, e.g. 5000 to 20000 shows the formatted 15000 ms.
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				((TextView) findViewById(R.id.textView_frame)).setText(TimeUtils.toFormattedTime(maxValue - minValue));

				if (min != minValue) {
					min = minValue;
				}
				if (max != maxValue) {
					max = maxValue;
				}
			}
		});
		seekBarLayout.addView(seekBar);
	}

	@Override
	public void OnStart() {

	}

	@Override
	public void OnError(String error) {
		// Both rendering outcomes only reload the interstitial ad.
		createFullScreenAd();
	}

	@Override
	public void OnComplete(String msg) {
		createFullScreenAd();
	}
}
