package ru.daltalia.nfsworldperfparts;

import android.content.Context;
import android.os.Bundle;

import ru.daltalia.app.BasePreferenceActivity;

/**
 * Settings screen. The values go to the preferences file PrefsAdapter reads, and every change is
 * applied at once by {@link BasePreferenceActivity#onSharedPreferenceChanged}.
 */
@SuppressWarnings("deprecation")
public class Preferences extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doInit();
	}

	private void doInit() {
		setTitle(R.string.prefs_screen_title);
		// The file must be named before inflating, or the values land in the default preferences
		// that PrefsAdapter never reads.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences_file_name));
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);
	}

}
