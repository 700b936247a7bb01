package com.syrozo.musicfromvideo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class BaseActivity extends Activity {

	ActionBar actionBar;
	InterstitialAd interstitial;

	public void init(int layoutId) {
		setContentView(layoutId);
		actionBar = getActionBar();
	}

	// Creates and loads a new full-screen ad; the unit id is the ad service's public test unit.
	public void createFullScreenAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public AlertDialog.Builder showMessage(String title, String message) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message);
	}
}
