/*
 * Drives PartInfo under Robolectric, opened from Main's part and build-info buttons or started
 * directly in build mode. It checks the opening tab and quality page, the drawables of each colour
 * or part, the series and quality kept in ConfigAdapter on leaving, and the long-press description
 * dialog. Helpers find the tab host, then the pager inside the fragment of the current tab, and
 * read which resource a view's background was built from. dialogText waits for the dialog fragment
 * before reading its window text.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.widget.FragmentTabHost;

/**
 * PartInfo from Main on the bundled setup 1 of car 1 (Y B R G Y B).
 */
@RunWith(RobolectricTestRunner.class)
public class PartInfoTest {

	private static FragmentTabHost tabHost(PartInfo info) {
		return (FragmentTabHost) info.findViewById(android.R.id.tabhost);
	}

	/**
	 * The quality pages of the series tab shown.
	 */
	private static ViewPager pager(PartInfo info) {
		// The pager belongs to the fragment tagged with the current tab's tag, so after a tab
		// switch the main looper must idle before this lookup reaches the new fragment.
		return (ViewPager) info.getSupportFragmentManager().findFragmentByTag(tabHost(info).getCurrentTabTag())
				.getView().findViewById(R.id.viewPagerContent);
	}

	private static int background(View page, int id) {
		final View view = page.findViewById(id);
		// A view with no background gives 0, which is how a colour the part lacks at this series
		// and quality is told from a drawn one.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String dialogText(FragmentActivity activity) {
		// The dialog fragment is committed asynchronously, so looking its tag up at once could
		// give null.
		TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(PartInfo.PartInfoDialog.KEY) != null);
		final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PartInfo.PartInfoDialog.KEY);
		return TestApp.shownText(dialog.getDialog().getWindow().getDecorView());
	}

	@Test
	public void partShowsItsColoursPerSeriesAndQualityAndLeavingKeepsThem() {
		final Main main = TestApp.startMain();
		main.findViewById(R.id.buttonMainEngine).performClick();
		// The intent Main started is replayed through a kept controller so the activity can be
		// paused later, and the stored choice is read only after that pause.
		final ActivityController<PartInfo> controller = Robolectric.buildActivity(PartInfo.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final PartInfo info = controller.get();

		assertEquals(Part.Series.PRO.getId(), tabHost(info).getCurrentTab());
		assertEquals(Part.Quality.getAll().size(), pager(info).getAdapter().getCount());
		assertEquals(Part.Quality.TUNED.getId(), pager(info).getCurrentItem());
		final View page = pager(info).getChildAt(0);
		// Setup 1's engine is yellow, so yellow carries the target drawable, while blue has no
		// background here and reads as 0.
		assertEquals(R.drawable.button_info_yellow_target, background(page, R.id.imageViewPartYellow));
		assertEquals(0, background(page, R.id.imageViewPartBlue));

		// The idle after the tab switch lets the STREET fragment attach before its pager is
		// fetched and moved to IMPROVED; back is pressed and the activity paused before the config
		// is read.
		tabHost(info).setCurrentTab(Part.Series.STREET.getId());
		shadowOf(Looper.getMainLooper()).idle();
		pager(info).setCurrentItem(Part.Quality.IMPROVED.getId());
		info.onBackPressed();
		controller.pause();

		// getValues reads the stored values back, so the assertions see the series and quality
		// kept on leaving.
		final ConfigAdapter config = ConfigAdapter.getInstance().getValues();
		assertEquals(Part.Series.STREET, config.getSeries());
		assertEquals(Part.Quality.IMPROVED, config.getQuality());
	}

	@Test
	public void buildInfoShowsTheSixPartsOfTheSetup() {
		final Main main = TestApp.startMain();
		main.findViewById(R.id.buttonControlBuildInfo).performClick();
		final PartInfo info = TestApp.next(main, PartInfo.class);

		final View page = pager(info).getChildAt(0);
		// Build info shows one image per part, in the order engine, forced induction,
		// transmission, suspension, brakes, tires.
		assertEquals(R.drawable.button_info_yellow, background(page, R.id.imageViewPartEngine));
		assertEquals(R.drawable.button_info_blue, background(page, R.id.imageViewPartForcedInduction));
		assertEquals(R.drawable.button_info_red, background(page, R.id.imageViewPartTransmission));
		assertEquals(R.drawable.button_info_green, background(page, R.id.imageViewPartSuspension));
		assertEquals(R.drawable.button_info_yellow, background(page, R.id.imageViewPartBrakes));
		assertEquals(R.drawable.button_info_blue, background(page, R.id.imageViewPartTires));
	}

	/**
	 * A build whose tires have no colour, started as SelectSetup starts a build: the long press on
	 * them shows nothing.
	 */
	@Test
	public void longPressOnAPartWithoutColourInABuildShowsNothing() {
		// The build string has one character per part, engine first, so YBRGY- leaves the sixth
		// part, the tires, without a colour.
		final Setup build = new Setup(null, Setup.stringToBuild("YBRGY-"), null, 1);
		// The cast to Parcelable makes putExtra take its Parcelable overload, since an enum is
		// also Serializable.
		final PartInfo info = Robolectric.buildActivity(PartInfo.class, new Intent(TestApp.startMain(), PartInfo.class)
				.putExtra(PartInfo.Mode.KEY, (Parcelable) PartInfo.Mode.BUILD).putExtra(Setup.KEY, build)).setup().get();

		pager(info).getChildAt(0).findViewById(R.id.imageViewPartTires).performLongClick();
		// Idling gives any dialog the long press posted time to be committed, so the null check
		// cannot pass just because nothing has run yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(info.getSupportFragmentManager().findFragmentByTag(PartInfo.PartInfoDialog.KEY));
	}

	@Test
	public void longPressOnPartShowsTypeColourAndDescription() {
		final Main main = TestApp.startMain();
		// The dialog opens on Main itself; setup 1's forced induction is blue, so the text starts
		// with that type and colour.
		main.findViewById(R.id.buttonMainForcedInduction).performLongClick();
		String text = dialogText(main);
		assertTrue(text, text.startsWith("Forced Induction :: Blue\n"));
		assertTrue(text, text.contains(main.getString(R.string.part_blue_forced_induction_info)));

		main.findViewById(R.id.buttonMainEngine).performClick();
		final PartInfo info = TestApp.next(main, PartInfo.class);
		// In PartInfo the long press on a colour image describes that colour for the opened part,
		// here red for the engine even though the setup's engine is yellow.
		pager(info).getChildAt(0).findViewById(R.id.imageViewPartRed).performLongClick();
		text = dialogText(info);
		assertTrue(text, text.startsWith("Engine :: Red\n"));
		assertTrue(text, text.contains(main.getString(R.string.part_red_engine_info)));
	}

}
