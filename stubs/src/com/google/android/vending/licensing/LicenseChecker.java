// Stand-in for the store's licence server client: that server can't be had here, so every check
// is refused (the app stays the free version), answered on a background thread as the real one.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public interface Callback {
		void allow();
		void dontAllow();
	}

	public LicenseChecker(Context context) {
	}

	public void checkAccess(final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		}).start();
	}

}
