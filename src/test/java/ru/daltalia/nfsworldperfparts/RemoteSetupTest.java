/*
 * Exercises SelectSetup's remote page against StubServer and DataStoreStub: the listing and its
 * refresh, the error texts, adding, editing and deleting a setup, and Main loading a tapped one.
 * Before each test setUp readies the server, empties the store and adds one account. The static
 * helpers, also used by ReviewTest, sign in through Main's account question, open the remote page,
 * read its text, wait for dialog fragments, pick context menu items and fill the add dialog part
 * by part through PartInfo. Loads and dialogs finish after the step that starts them, so most
 * steps end in TestApp.idleUntil on a lock flag or a fragment tag.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.stub.DataStoreStub;
import ru.daltalia.stub.StubServer;

/**
 * The shared setups of SelectSetup's remote page, from Main, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSetupTest {

	/**
	 * The list shows only the part of an address before the @, so OTHER's setups read as drifter
	 * and ME's as racer.
	 */
	static final String ME = "racer@example.com";
	static final String OTHER = "drifter@example.com";

	/**
	 * The order in which a build's six parts are picked, which is also the order of characters in
	 * a build string such as RYRRGY.
	 */
	static final int[] PART_BUTTONS = { R.id.buttonSetupBuildEngine, R.id.buttonSetupBuildForcedInduction,
			R.id.buttonSetupBuildTransmission, R.id.buttonSetupBuildSuspension, R.id.buttonSetupBuildBrakes,
			R.id.buttonSetupBuildTires };

	@Before
	public void setUp() {
		// The server is readied before the store is emptied, and the one account added gives
		// SelectAccount a single row, row 0, to pick.
		StubServer.get();
		DataStoreStub.clear();
		Start.addAccount(ME, "token-racer");
	}

	/**
	 * Main, with the account kept through the question Main asks after its first load.
	 */
	static Main startSignedIn() {
		// Main asks about an account after its first load; OK opens SelectAccount, row 0 is the
		// account from setUp, and resuming Main lets it take that choice.
		final Main main = TestApp.startMain();
		dialogView(main, SelectAccount.AskAccountDialog.KEY).findViewById(R.id.buttonAlertDialogOk).performClick();
		final SelectAccount accounts = TestApp.next(main, SelectAccount.class);
		shadowOf(accounts.getListView()).performItemClick(0);
		TestApp.resume(main);
		return main;
	}

	/**
	 * Main → setup button → SelectSetup, swiped to the remote page, once it has loaded.
	 */
	static SelectSetup openRemote(Main main) {
		main.findViewById(R.id.buttonControlSetup).performClick();
		final SelectSetup select = TestApp.next(main, SelectSetup.class);
		((ViewPager) select.findViewById(R.id.viewPagerContent)).setCurrentItem(1);
		// Page 1 is the remote page, and its load holds the lock, so callers get the activity only
		// once the list or error text is in place.
		TestApp.idleUntil(() -> !select.isLock());
		return select;
	}

	static ListView remoteList(SelectSetup select) {
		// The search starts from the remote page's switcher, so the list found is that page's.
		return (ListView) select.findViewById(R.id.viewSwitcherSelectSetupRemote).findViewById(R.id.listViewSetup);
	}

	static String remoteText(SelectSetup select) {
		// The text is compared with lines each ending in a newline, such as a row's title, author
		// and rating line.
		return TestApp.shownText(select.findViewById(R.id.viewSwitcherSelectSetupRemote));
	}

	static View dialogView(FragmentActivity activity, String tag) {
		TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		// The decor view is returned so buttons in the dialog's own layout can be clicked by id.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	static void idleUntilGone(FragmentActivity activity, String tag) {
		// Used after a dialog's button is pressed, since the fragment is removed after the click
		// returns.
		TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
	}

	static String toast() {
		// Only the latest toast is read, so an earlier one still answers until a new one is shown;
		// where the toast comes late, tests poll this with idleUntil.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToast)).getText().toString();
	}

	static void dropNetwork() {
		// With no active network the page reports no network, a case it shows apart from a server
		// that does not answer.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/**
	 * Long-presses a row of the list and picks the context menu item with the given title.
	 */
	static void contextMenu(ListView list, int position, int title) {
		// The context menu shows as an AlertDialog list, taken as the latest dialog; items are
		// matched by their title text, and a title not found fails the test.
		list.showContextMenuForChild(list.getChildAt(position));
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView items = menu.getListView();
		final String text = list.getContext().getString(title);
		for (int i = 0; i < items.getAdapter().getCount(); ++i) {
			if (items.getAdapter().getItem(i).toString().equals(text)) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no context menu item " + text);
	}

	/**
	 * Taps a part of the add dialog and picks the colour in PartInfo, which hands it back.
	 */
	static void pickPart(SelectSetup select, View dialog, int button, int colour) {
		// The part button starts PartInfo for a result; the request is peeked first so it can be
		// matched when the result is delivered. The colour image shows only once the pager is laid
		// out, hence the wait, and the result PartInfo set is handed back by hand before
		// SelectSetup resumes and fills the part.
		dialog.findViewById(button).performClick();
		final Intent request = shadowOf(select).peekNextStartedActivityForResult().intent;
		final PartInfo info = TestApp.next(select, PartInfo.class);
		TestApp.idleUntil(() -> info.findViewById(colour) != null && info.findViewById(colour).isShown());
		info.findViewById(colour).performClick();
		shadowOf(select).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		TestApp.resume(select);
	}

	static View openAddDialogWithBuild(SelectSetup select, int... colours) {
		// The six parts are picked in PART_BUTTONS order, so colours must list six image ids. The
		// wait ends when the dialog shows whether the build is already shared and its own lock has
		// cleared.
		shadowOf(select).clickMenuItem(R.id.selectSetupMenuAdd);
		final View dialog = dialogView(select, SelectSetup.AddSetupDialog.KEY);
		for (int i = 0; i < PART_BUTTONS.length; ++i) {
			pickPart(select, dialog, PART_BUTTONS[i], colours[i]);
		}
		TestApp.idleUntil(() -> dialog.findViewById(R.id.buttonBuildAvailable).isShown()
				&& !((SelectSetup.AddSetupDialog) select.getSupportFragmentManager().findFragmentByTag(SelectSetup.AddSetupDialog.KEY)).isLock());
		return dialog;
	}

	@Test
	public void remotePageListsSharedSetupsWithAuthorRatingAndReviewsAndRefreshes() {
		// Only car 1's setups are listed, so the Drag setup of car 2 stays out and one row shows.
		// Two reviews make two votes, but only one counts as a review, since the other has no
		// title or comment, giving 2 votes (1 review).
		final long id = DataStoreStub.addSetup(OTHER, 1, "Drift Rally", "RYRRGY", "");
		DataStoreStub.addReview(ME, id, 4, "Fast", "Grips well");
		DataStoreStub.addReview("third@example.com", id, 5, "", "");
		DataStoreStub.addSetup(OTHER, 2, "Drag", "YYBGBR", "");
		final SelectSetup select = openRemote(TestApp.startMain());

		assertEquals(1, remoteList(select).getAdapter().getCount());
		assertEquals("Drift Rally\ndrifter\n2 votes (1 review)\n", remoteText(select));

		DataStoreStub.addSetup(ME, 1, "Road Runner", "BBBYRG", "");
		// Refresh reloads from the store, so the setup added after the page opened shows as a
		// second row.
		shadowOf(select).clickMenuItem(R.id.selectSetupMenuRefresh);
		TestApp.idleUntil(() -> !select.isLock());
		assertEquals(2, remoteList(select).getAdapter().getCount());
	}

	@Test
	public void remotePageTellsNoItemsNoServerAndNoNetwork() {
		final SelectSetup select = openRemote(TestApp.startMain());
		assertEquals(select.getString(R.string.error_no_items) + "\n", remoteText(select));

		// With the server down the page shows the no-connect text.
		DataStoreStub.setDown(true);
		shadowOf(select).clickMenuItem(R.id.selectSetupMenuRefresh);
		TestApp.idleUntil(() -> !select.isLock());
		assertEquals(select.getString(R.string.error_no_connect) + "\n", remoteText(select));

		// Dropping the network while the server stays down changes the text to no-network, so the
		// network check comes first.
		dropNetwork();
		shadowOf(select).clickMenuItem(R.id.selectSetupMenuRefresh);
		TestApp.idleUntil(() -> !select.isLock());
		assertEquals(select.getString(R.string.error_no_network) + "\n", remoteText(select));
	}

	@Test
	public void addPublishesABuildPickedInPartInfo() throws Exception {
		// RYRRGY is not in the store yet, so the availability button keeps its hint text.
		final SelectSetup select = openRemote(startSignedIn());
		final View dialog = openAddDialogWithBuild(select, R.id.imageViewPartRed, R.id.imageViewPartYellow,
				R.id.imageViewPartRed, R.id.imageViewPartRed, R.id.imageViewPartGreen, R.id.imageViewPartYellow);
		assertEquals(select.getString(R.string.dialog_build_available_hint),
				((TextView) dialog.findViewById(R.id.buttonBuildAvailable)).getText().toString());

		((TextView) dialog.findViewById(R.id.editTextSetupTitle)).setText("Drift Rally");
		((TextView) dialog.findViewById(R.id.editTextSetupInfo)).setText("Slides well");
		// OK sends the setup; the test waits for the dialog to close and the list to reload before
		// reading the store.
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
		idleUntilGone(select, SelectSetup.AddSetupDialog.KEY);
		TestApp.idleUntil(() -> !select.isLock());

		final List<JSONObject> setups = DataStoreStub.setups();
		assertEquals(1, setups.size());
		// The picks red, yellow, red, red, green, yellow become the build string RYRRGY.
		assertEquals("RYRRGY", setups.get(0).getString("build"));
		assertEquals(ME, setups.get(0).getString("author"));
		assertEquals("Slides well", setups.get(0).getString("info"));
		// The new row shows the author as racer and the no-reviews hint where a vote count would
		// be.
		assertEquals("Drift Rally\nracer\n" + select.getString(R.string.select_setup_remote_rating_hint_no_reviews) + "\n",
				remoteText(select));
	}

	@Test
	public void addRefusesAnEmptyTitleAPublishedBuildAndAWriteWithoutSession() throws Exception {
		// Picking Y B R G Y B matches the stored Balanced setup, so the button names it with its
		// author and OK is refused with the negative hint while the dialog stays open.
		DataStoreStub.addSetup(OTHER, 1, "Balanced", "YBRGYB", "");
		final SelectSetup select = openRemote(startSignedIn());
		View dialog = openAddDialogWithBuild(select, R.id.imageViewPartYellow, R.id.imageViewPartBlue,
				R.id.imageViewPartRed, R.id.imageViewPartGreen, R.id.imageViewPartYellow, R.id.imageViewPartBlue);
		assertEquals("«Balanced by drifter»", ((TextView) dialog.findViewById(R.id.buttonBuildAvailable)).getText().toString());
		((TextView) dialog.findViewById(R.id.editTextSetupTitle)).setText("Balanced");
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
		assertEquals(select.getString(R.string.dialog_build_available_negative_hint), toast());
		dialog.findViewById(R.id.buttonAlertDialogCancel).performClick();
		idleUntilGone(select, SelectSetup.AddSetupDialog.KEY);

		// G B R G Y B is not in the store, so the build passes and the empty title is refused
		// next.
		dialog = openAddDialogWithBuild(select, R.id.imageViewPartGreen, R.id.imageViewPartBlue,
				R.id.imageViewPartRed, R.id.imageViewPartGreen, R.id.imageViewPartYellow, R.id.imageViewPartBlue);
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
		assertEquals(select.getString(R.string.dialog_title_empty), toast());

		// Clearing the store drops the session as well, so the next OK is refused with a sign-in
		// toast, polled because it comes late, and nothing is saved.
		DataStoreStub.clear();
		((TextView) dialog.findViewById(R.id.editTextSetupTitle)).setText("Balanced");
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
		TestApp.idleUntil(() -> toast().startsWith("Sign in"));
		assertTrue(DataStoreStub.setups().isEmpty());
	}

	@Test
	public void editAndDeleteChangeOwnSetup() throws Exception {
		DataStoreStub.addSetup(ME, 1, "Drift Rally", "RYRRGY", "");
		final SelectSetup select = openRemote(startSignedIn());

		// Edit reuses the add dialog, filled with the row's title; saving changes that setup's
		// title in place, leaving one setup.
		contextMenu(remoteList(select), 0, R.string.menu_edit);
		final View dialog = dialogView(select, SelectSetup.AddSetupDialog.KEY);
		assertEquals("Drift Rally", ((TextView) dialog.findViewById(R.id.editTextSetupTitle)).getText().toString());
		((TextView) dialog.findViewById(R.id.editTextSetupTitle)).setText("Road Runner");
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
		idleUntilGone(select, SelectSetup.AddSetupDialog.KEY);
		TestApp.idleUntil(() -> !select.isLock());
		assertEquals(1, DataStoreStub.setups().size());
		assertEquals("Road Runner", DataStoreStub.setups().get(0).getString("title"));

		contextMenu(remoteList(select), 0, R.string.menu_delete);
		// Delete asks again in its own dialog; confirming removes the setup from both the store
		// and the list.
		dialogView(select, SelectSetup.DeleteSetupDialog.KEY).findViewById(R.id.buttonAlertDialogDelete).performClick();
		idleUntilGone(select, SelectSetup.DeleteSetupDialog.KEY);
		assertTrue(DataStoreStub.setups().isEmpty());
		assertEquals(0, remoteList(select).getAdapter().getCount());
	}

	@Test
	public void deleteWithAnotherAccountIsRefused() throws Exception {
		// The kept account name is OTHER, but only ME is on the device, so delete sends the user
		// to SelectAccount, where row 0 is ME.
		DataStoreStub.addSetup(OTHER, 1, "Drift Rally", "RYRRGY", "");
		// The author's account was kept once and has since left the device.
		PrefsAdapter.getInstance().getValues().setAccountName(OTHER).setValues();
		final SelectSetup select = openRemote(TestApp.startMain());

		contextMenu(remoteList(select), 0, R.string.menu_delete);
		final Intent request = shadowOf(select).peekNextStartedActivityForResult().intent;
		final SelectAccount accounts = TestApp.next(select, SelectAccount.class);
		shadowOf(accounts.getListView()).performItemClick(0);
		// The chosen account is not the author's, so delete is refused with the wrong-account
		// toast before its confirmation dialog, and the setup stays.
		shadowOf(select).receiveResult(request, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		TestApp.resume(select);

		assertEquals(select.getString(R.string.error_wrong_account), toast());
		assertNull(select.getSupportFragmentManager().findFragmentByTag(SelectSetup.DeleteSetupDialog.KEY));
		assertEquals(1, DataStoreStub.setups().size());
	}

	@Test
	public void tappedRemoteSetupIsLoadedByMainAndTheLocalOneWhenTheServerIsGone() {
		DataStoreStub.addSetup(OTHER, 1, "Drift Rally", "RYRRGY", "");
		final Main main = TestApp.startMain();
		final SelectSetup select = openRemote(main);

		// Tapping a row finishes SelectSetup; resumed, Main loads the setup and names it with
		// title and author, and RYRRGY shows as red, yellow, red, red, green, yellow.
		shadowOf(remoteList(select)).performItemClick(0);
		assertTrue(select.isFinishing());
		TestApp.resume(main);
		TestApp.idleUntil(() -> TestApp.text(main, R.id.buttonControlSetup).equals("«Drift Rally by drifter»"));
		MainTest.assertSetupShown(main, R.drawable.button_main_red, R.drawable.button_main_yellow,
				R.drawable.button_main_red, R.drawable.button_main_red, R.drawable.button_main_green,
				R.drawable.button_main_yellow);

		// With the server down, a new Main falls back to the car's local Balanced setup.
		DataStoreStub.setDown(true);
		final Main again = TestApp.startMain();
		assertEquals("«Balanced»", TestApp.text(again, R.id.buttonControlSetup));
	}

}
