package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.util.AdMob;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The bundled database's car 1 and its setup 1 (Y B R G Y B), drawn as Main's buttons.
	 */
	public static void assertSetupShown(Main main, int... drawables) {
		final int[] buttons = { R.id.buttonMainEngine, R.id.buttonMainForcedInduction,
				R.id.buttonMainTransmission, R.id.buttonMainSuspension, R.id.buttonMainBrakes,
				R.id.buttonMainTires };
		for (int i = 0; i < buttons.length; ++i) {
			assertEquals("part " + i, drawables[i],
					shadowOf(main.findViewById(buttons[i]).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void startShowsDefaultCarAndSetup() {
		final Main main = TestApp.startMain();

		assertNull(main.getSupportFragmentManager().findFragmentByTag(DataBaseAdapter.DataBaseDialog.KEY));
		assertEquals("«Nissan»", TestApp.text(main, R.id.buttonControlMake));
		assertEquals("«Sprinter GT» [2]", TestApp.text(main, R.id.buttonControlModel));
		assertEquals("«Balanced»", TestApp.text(main, R.id.buttonControlSetup));
		assertSetupShown(main, R.drawable.button_main_yellow, R.drawable.button_main_blue,
				R.drawable.button_main_red, R.drawable.button_main_green,
				R.drawable.button_main_yellow, R.drawable.button_main_blue);
	}

	/**
	 * A licence check still running when Main loads holds the load up only until it ends, not
	 * for the whole 15 s.
	 */
	@Test
	public void loadGoesOnWhenTheLicenceCheckEnds() {
		// a first start loads the classes, so the time taken below is the wait's
		TestApp.startMain();
		TestApp.idleUntil(() -> !AdMob.isAsyncLic());
		final Thread check = new Thread(() -> {
			// the check's answer waits for this lock, for 2 s
			synchronized (AdMob.class) {
				AdMob.checkLisenceAsync();
				try {
					Thread.sleep(2000);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		check.start();
		TestApp.idleUntil(AdMob::isAsyncLic);

		final long start = System.currentTimeMillis();
		TestApp.startMain();
		assertTrue(System.currentTimeMillis() - start < 12000);
	}

}
