/*
 * Tests SelectSetup's local page as reached from Main: picking a setup, marking one as the car's
 * default and showing a setup's info. It also checks that the Car table keeps its default setup
 * and remote flag across a reopen, and that Main finishes by double back or by the exit menu.
 * openSetups and contextMenu are the shared steps. After a child screen finishes, TestApp.resume
 * brings Main back so that it reloads what changed.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import ru.daltalia.nfsworldperfparts.database.DataBaseAdapter;
import ru.daltalia.nfsworldperfparts.model.Car;

/**
 * The local setups of car 1 (1 Balanced: Y B R G Y B, 2 Road Runner: B B B Y R G) from Main.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupLocalTest {

	/**
	 * Opens the chooser and waits until isLock() returns false; the tests do not touch the list
	 * before then.
	 */
	private static SelectSetup openSetups(Main main) {
		main.findViewById(R.id.buttonControlSetup).performClick();
		final SelectSetup select = TestApp.next(main, SelectSetup.class);
		TestApp.idleUntil(() -> !select.isLock());
		return select;
	}

	/**
	 * The local page comes first, so its list is the first one found.
	 */
	private static ListView localList(SelectSetup select) {
		return (ListView) select.findViewById(R.id.listViewSetup);
	}

	/**
	 * A long click opens an AlertDialog whose rows are MenuItems; the item is found by its id, so
	 * the menu's order does not matter.
	 */
	private static void contextMenu(SelectSetup select, int position, int itemId) {
		localList(select).getChildAt(position).performLongClick();
		final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); ++i) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
				menu.performItemClick(null, i, 0);
			}
		}
		// Runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapOnLocalSetupMakesItCurrent() {
		final Main main = TestApp.startMain();
		final SelectSetup select = openSetups(main);
		final ViewPager pager = (ViewPager) select.findViewById(R.id.viewPagerContent);
		assertEquals("Local", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		final ListView list = localList(select);
		assertEquals("Road Runner", list.getItemAtPosition(1).toString());

		// Clicking row 1 makes it current and finishes SelectSetup at once.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertTrue(select.isFinishing());
		TestApp.resume(main);
		// The setup button shows the title inside «» quotes.
		TestApp.idleUntil(() -> "«Road Runner»".equals(TestApp.text(main, R.id.buttonControlSetup)));
		// Road Runner's build B B B Y R G maps to blue, blue, blue, yellow, red, green.
		MainTest.assertSetupShown(main, R.drawable.button_main_blue, R.drawable.button_main_blue,
				R.drawable.button_main_blue, R.drawable.button_main_yellow,
				R.drawable.button_main_red, R.drawable.button_main_green);
	}

	@Test
	public void setAsDefaultIsUsedWhenTheCarIsPickedAgain() {
		final Main main = TestApp.startMain();
		// Row 1, Road Runner, becomes the car's default.
		contextMenu(openSetups(main), 1, R.id.selectSetupContextMenuSetAsDefault);
		TestApp.resume(main);

		// Choosing the "B :: Default" style entry picks the car again; Main should then show the
		// default setup, Road Runner, not the first one.
		shadowOf(main).clickMenuItem(R.id.mainMenuStyle);
		final SelectStyle style = TestApp.next(main, SelectStyle.class);
		final ListView list = style.getListView();
		for (int i = 0; i < list.getCount(); ++i) {
			if ("B :: Default".equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		TestApp.resume(main);
		TestApp.idleUntil(() -> "«Road Runner»".equals(TestApp.text(main, R.id.buttonControlSetup)));
	}

	@Test
	public void showInfoShowsTheSetup() {
		final SelectSetup select = openSetups(TestApp.startMain());
		contextMenu(select, 0, R.id.selectSetupContextMenuShowInfo);

		final DialogFragment dialog = (DialogFragment) select.getSupportFragmentManager()
				.findFragmentByTag(SelectSetup.SetupInfoDialog.KEY);
		final String text = TestApp.shownText(dialog.getDialog().getWindow().getDecorView());
		// Row 0 is Balanced, so the text starts with its title followed by "by ".
		assertTrue(text, text.startsWith("Balanced by "));
		assertTrue(text, text.contains("N/A"));
	}

	@Test
	public void carDefaultSetupAndRemoteFlagSurviveWriteAndRead() {
		TestApp.startMain();
		DataBaseAdapter.write();
		// setSetupId(42L, true) changes only the flagged id; the other one keeps 1, as the
		// assertions below check.
		DataBaseAdapter.CarTable.update(DataBaseAdapter.CarTable.get(1).setSetupId(42L, true).setIsRemote(true));
		// Closing and reopening makes the read come from the stored data.
		DataBaseAdapter.close();

		DataBaseAdapter.open();
		final Car car = DataBaseAdapter.CarTable.get(1);
		DataBaseAdapter.close();
		assertEquals(42L, car.getSetupId(true));
		assertEquals(1L, car.getSetupId(false));
		assertTrue(car.getIsRemote());
	}

	@Test
	public void backTwiceFinishesMain() {
		final Main main = TestApp.startMain();
		// The app's clock starts near zero here; a device has been up for longer than the interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// The first back press leaves Main open; a second one within the interval finishes it.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuExitFinishesMainAndEndsTheProcess() throws InterruptedException {
		final Main main = TestApp.startMain();
		shadowOf(main).clickMenuItem(R.id.mainMenuExit);
		assertTrue(main.isFinishing());

		// The kill thread waits 2 s on the app's clock; under Robolectric killProcess only records.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); ++i) {
			// Both clocks have to move: the looper gets 100 ms of app time, and the sleep gives
			// the kill thread real time. 100 rounds come to 10 s of app time, far more than the 2
			// s wait.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

}
