/*
 * Two Robolectric tests drive Main through its menu. One changes the main quality and
 * keep-screen-on preferences and checks that Main applies them once it is resumed. The other
 * checks About's version texts and that its donate button starts Store. Each screen is started
 * from the intent the previous one asked for, through TestApp.next.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltalia.nfsworldperfparts.model.Part;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void changedPreferencesReachMain() {
		final Main main = TestApp.startMain();
		// Before any change, the engine icon shows the TUNED quality background.
		assertEquals(Part.getQualityResId(Part.Quality.TUNED),
				shadowOf(main.findViewById(R.id.imageViewMainEngine).getBackground()).getCreatedFromResId());

		shadowOf(main).clickMenuItem(R.id.mainMenuPreferences);
		final Preferences preferences = TestApp.next(main, Preferences.class);
		((ListPreference) preferences.findPreference(preferences.getString(R.string.prefs_key_main_quality)))
				.setValue(preferences.getString(R.string.part_quality_sport));
		((CheckBoxPreference) preferences.findPreference(preferences.getString(R.string.prefs_key_display_is_keep_screen_on)))
				.setChecked(true);
		// Main rereads the preferences only after Preferences finishes and Main is resumed.
		preferences.finish();

		TestApp.resume(main);
		// Waits until the engine icon switches from TUNED to SPORT.
		TestApp.idleUntil(() -> main.findViewById(R.id.buttonControlMake).isShown()
				&& shadowOf(main.findViewById(R.id.imageViewMainEngine).getBackground()).getCreatedFromResId()
						== Part.getQualityResId(Part.Quality.SPORT));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void aboutShowsVersionAndLeadsToStore() {
		final Main main = TestApp.startMain();
		shadowOf(main).clickMenuItem(R.id.mainMenuAbout);
		final About about = TestApp.next(main, About.class);

		// The expected text joins the version name and the code in parentheses.
		assertEquals("Version 1.11 (11)", TestApp.text(about, R.id.textViewAboutVersion));
		assertEquals("Build date: N/A", TestApp.text(about, R.id.textViewAboutBuildDate));

		about.findViewById(R.id.buttonAboutDonate).performClick();
		TestApp.next(about, Store.class);
	}

}
