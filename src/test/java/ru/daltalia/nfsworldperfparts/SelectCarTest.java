package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltalia.nfsworldperfparts.model.Car;

@RunWith(RobolectricTestRunner.class)
public class SelectCarTest {

	/**
	 * The expandable list on the page the pager shows.
	 */
	private static ExpandableListView shownList(SelectCar selectCar, int pagerId) {
		final ViewPager pager = (ViewPager) selectCar.findViewById(pagerId);
		return (ExpandableListView) selectCar.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pagerId + ":" + pager.getCurrentItem())
				.getView().findViewById(android.R.id.list);
	}

	/**
	 * Taps the row at the given place of the list (group rows and shown model rows).
	 */
	private static void tap(ExpandableListView list, int position) {
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertMainShows(Main main, String make, String model, String setup) {
		TestApp.resume(main);
		TestApp.idleUntil(() -> TestApp.text(main, R.id.buttonControlSetup).equals(setup));
		assertEquals(make, TestApp.text(main, R.id.buttonControlMake));
		assertEquals(model, TestApp.text(main, R.id.buttonControlModel));
	}

	@Test
	public void pickByClass() {
		final Main main = TestApp.startMain();
		main.findViewById(R.id.buttonControlModel).performClick();
		final SelectCar selectCar = TestApp.next(main, SelectCar.class);
		// Tabs E, C, B, A, S open on the car's class B; class C holds only the BMW
		assertEquals(2, selectCar.getSupportActionBar().getSelectedNavigationIndex());
		selectCar.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		final ExpandableListView list = shownList(selectCar, R.id.viewPagerSelectCarClass);
		tap(list, 0);
		tap(list, 1);

		assertMainShows(main, "«BMW»", "«Coupe Sport»", "«Drift Rally»");
	}

	@Test
	public void pickByMake() {
		final Main main = TestApp.startMain();
		main.findViewById(R.id.buttonControlMake).performClick();
		final SelectCar selectCar = TestApp.next(main, SelectCar.class);
		// Tabs BMW, Ford, Nissan, Volkswagen: the Ford is class S only
		((TabHost) selectCar.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		final ExpandableListView list = shownList(selectCar, R.id.viewPagerSelectCarMake);
		tap(list, 0);
		tap(list, 1);

		assertMainShows(main, "«Ford»", "«Ridge Runner :: Juggernaut»", "«Drag»");
	}

	/**
	 * The make tab opens on the car's class group with its model checked; the model of another
	 * class group is that class's car.
	 */
	@Test
	public void makeTabClassGroupsPickTheirOwnCar() {
		final Main main = TestApp.startMain();
		main.findViewById(R.id.buttonControlMake).performClick();
		final SelectCar selectCar = TestApp.next(main, SelectCar.class);
		assertEquals("Nissan", ((TabHost) selectCar.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		final ExpandableListView list = shownList(selectCar, R.id.viewPagerSelectCarMake);
		// Class B (open: Sprinter GT), Class A
		assertTrue(list.isGroupExpanded(0));
		assertEquals(1, list.getCheckedItemPosition());
		tap(list, 2);
		assertTrue(list.isGroupExpanded(1) && !list.isGroupExpanded(0));
		tap(list, 2);

		assertMainShows(main, "«Nissan»", "«Sprinter GT :: Track Edition» [2]", "«Highway Racer»");
	}

	@Test
	public void pickStyle() {
		final Main main = TestApp.startMain();
		shadowOf(main).clickMenuItem(R.id.mainMenuStyle);
		final SelectStyle selectStyle = TestApp.next(main, SelectStyle.class);
		final ListView list = selectStyle.getListView();
		assertEquals(0, list.getCheckedItemPosition());
		assertEquals("A :: Track Edition", list.getAdapter().getItem(1));
		// typed to filter, the style is the first row left
		list.setFilterText("Track");
		TestApp.idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);

		assertMainShows(main, "«Nissan»", "«Sprinter GT :: Track Edition» [2]", "«Highway Racer»");
	}

	/**
	 * Two cars of one class, make and model in the default style are even, in both orders.
	 */
	@Test
	public void carOrderTiesTwoDefaultStyles() {
		final Car car = new Car(1, Car.Class.B, Car.Make.NISSAN, "Sprinter GT", "Default", "", null, 1, 0, false);
		final Car same = new Car(6, Car.Class.B, Car.Make.NISSAN, "Sprinter GT", "Default", "", null, 7, 0, false);
		assertEquals(0, car.compareTo(same));
		assertEquals(0, Car.ORDER_CLASS.compare(same, car));
	}

}
