// Stand-in for the ad network's banner view: the ad service can't be had here, so this plain view
// shows a fixed "Ad" banner where the banner would be and records whether an ad was requested.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private boolean mIsLoaded = false;

	public AdView(Activity activity, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd() {
		mIsLoaded = true;
	}

	public boolean isLoaded() {
		return mIsLoaded;
	}

	public void destroy() {
		mIsLoaded = false;
	}

}
