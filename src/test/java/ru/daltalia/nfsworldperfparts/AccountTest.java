/*
 * Robolectric tests of the account question that Main shows after its first load, and of the
 * SelectAccount list it leads to. setUp() starts the stub server and adds two accounts, OTHER and
 * then ME. One test presses OK, then checks the listing and that a tap stores the chosen name. The
 * other presses Cancel and checks that nothing starts and that the question does not come back.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.stub.StubServer;

/**
 * The account question Main asks after its first load, and SelectAccount.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		StubServer.get();
		Start.addAccount(RemoteSetupTest.OTHER, "token-drifter");
		Start.addAccount(RemoteSetupTest.ME, "token-racer");
	}

	@Test
	public void okListsTheAccountsAndATapKeepsOne() {
		final Main main = TestApp.startMain();
		RemoteSetupTest.dialogView(main, SelectAccount.AskAccountDialog.KEY).findViewById(R.id.buttonAlertDialogOk).performClick();
		final SelectAccount accounts = TestApp.next(main, SelectAccount.class);
		final ListView list = accounts.getListView();
		// Names appear in the order the accounts were added, each followed by a newline.
		assertEquals(RemoteSetupTest.OTHER + "\n" + RemoteSetupTest.ME + "\n", TestApp.shownText(list));

		// Position 1 is ME, the second account added in setUp().
		shadowOf(list).performItemClick(1);
		assertEquals(RemoteSetupTest.ME, PrefsAdapter.getInstance().getValues().getAccountName());
		assertTrue(accounts.isFinishing());
	}

	@Test
	public void cancelStopsTheQuestion() {
		final Main main = TestApp.startMain();
		RemoteSetupTest.dialogView(main, SelectAccount.AskAccountDialog.KEY).findViewById(R.id.buttonAlertDialogCancel).performClick();
		RemoteSetupTest.idleUntilGone(main, SelectAccount.AskAccountDialog.KEY);
		assertNull(shadowOf(main).getNextStartedActivity());

		// A fresh Main shows whether the cancel was saved, both by the missing dialog and by the
		// cleared preference.
		final Main again = TestApp.startMain();
		assertNull(again.getSupportFragmentManager().findFragmentByTag(SelectAccount.AskAccountDialog.KEY));
		assertFalse(PrefsAdapter.getIsAskAccount());
	}

}
