/*
 * Checks under Robolectric that a loaded ad view sits in the content frame of Main and of About,
 * reached through Main's menu. It also checks that with a blocking package installed before the
 * application starts, Main raises the AdMob dialog and its make button stays hidden.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.daltalia.nfsworldperfparts.util.AdMob;

/**
 * The free version (the licence is never granted): its ad on each screen, and no loading beside a
 * package that blocks ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	/**
	 * Only the direct children of the content frame are scanned, so an ad nested deeper is not
	 * found, and an AdView that has not loaded counts as not shown.
	 */
	private static boolean isAdShown(Activity activity) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); ++i) {
			if (content.getChildAt(i) instanceof AdView && ((AdView) content.getChildAt(i)).isLoaded()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void freeVersionShowsAdOnEachScreen() {
		final Main main = TestApp.startMain();
		assertTrue(isAdShown(main));

		// About is reached through Main's menu item and then built from the started intent by
		// TestApp.next, so the check runs on that new activity.
		shadowOf(main).clickMenuItem(R.id.mainMenuAbout);
		assertTrue(isAdShown(TestApp.next(main, About.class)));
	}

	@Test
	public void adBlockerStopsMainWithAdMobDialog() {
		final Application app = RuntimeEnvironment.getApplication();
		final PackageInfo blocker = new PackageInfo();
		blocker.packageName = "org.adaway";
		// The PackageInfo carries only a package name, which is enough for the shadow package
		// manager to list it as installed.
		shadowOf(app.getPackageManager()).installPackage(blocker);
		// the app starts again, now beside the blocker
		app.onCreate();

		// Main is built from the app's own launch intent rather than through TestApp.startMain.
		final Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// The dialog fragment is added asynchronously, so the test idles until its tag appears
		// before checking the car controls.
		TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AdMob.AdMobDialog.KEY) != null);
		assertFalse(main.findViewById(R.id.buttonControlMake).isShown());
	}

}
