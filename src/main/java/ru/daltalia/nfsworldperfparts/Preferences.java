package ru.daltalia.nfsworldperfparts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import ru.daltalia.app.BasePreferenceActivity;

/**
 * Settings screen. The values go to the preferences file PrefsAdapter reads, and every change is
 * applied at once by {@link BasePreferenceActivity#onSharedPreferenceChanged}. Lists show the
 * chosen entry as their summary.
 */
@SuppressWarnings("deprecation")
public class Preferences extends BasePreferenceActivity {

	private static final String LOG_TAG = Preferences.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doInit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		useConfigValues();
	}

	private void doInit() {
		setTitle(R.string.prefs_screen_title);
		// The file must be named before inflating, or the values land in the default preferences
		// that PrefsAdapter never reads.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences_file_name));
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);
	}

	private void useConfigValues() {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
		updateSummaries(getPreferenceScreen());
	}

	/**
	 * Sets the summary of every list in the group to its chosen entry. A list without a valid
	 * value keeps the summary from the XML.
	 *
	 * @param group the group to walk, including nested groups
	 */
	private void updateSummaries(PreferenceGroup group) {
		if (group == null) return;
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				updateSummaries((PreferenceGroup)preference);
			} else if (preference instanceof ListPreference) {
				final CharSequence entry = ((ListPreference)preference).getEntry();
				if (entry != null) preference.setSummary(entry);
			}
		}
	}

	/**
	 * Applies the changed values through the base class, then refreshes the list summaries.
	 *
	 * @see BasePreferenceActivity#onSharedPreferenceChanged(SharedPreferences, String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		updateSummaries(getPreferenceScreen());
	}

}
