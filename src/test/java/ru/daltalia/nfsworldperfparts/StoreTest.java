/*
 * Walks the donation flow from Main through About and Store to the billing purchase screen, once
 * with the purchase unpaid and once paid. setUp makes the billing service bindable and stores a
 * chosen account, and tearDown resets the paid flag and releases the IAB helper so that each test
 * starts fresh. donate hands the purchase screen's result back to Store by hand, because under
 * Robolectric a started activity's result is not delivered on its own.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.daltalia.nfsworldperfparts.util.IabAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;

/**
 * Donations: Main, menu About, its donate button, Store, a donation button, the store's purchase
 * screen (the billing stand-in) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The same name goes into AccountManager and into the preferences, so the chosen account
	 * exists on the device.
	 */
	private static final String	ACCOUNT	= "driver@example.com";

	@Before
	public void setUp() {
		// The store app is on the device, and an account was chosen earlier.
		Start.registerBillingService();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		PrefsAdapter.getInstance().getValues().setAccountName(ACCOUNT).setValues();
	}

	@After
	public void tearDown() {
		BillingService.setPaid(false);
		IabAdapter.getInstance().releaseIabHelper();
	}

	/**
	 * Clicks the donation button on Store, reached as a user does, and returns the store's
	 * purchase screen's answer to Store.
	 */
	private static BillingService.BuyActivity donate(int button) {
		final Main main = TestApp.startMain();
		shadowOf(main).clickMenuItem(R.id.mainMenuAbout);
		final About about = TestApp.next(main, About.class);
		about.findViewById(R.id.buttonAboutDonate).performClick();
		final Store store = TestApp.next(about, Store.class);
		// Runs Store's pending main-looper work before the button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		store.findViewById(button).performClick();
		final BillingService.BuyActivity screen = TestApp.next(store, BillingService.BuyActivity.class);
		// Delivers the screen's result code and intent to Store, as Android would when the screen
		// closes.
		shadowOf(store).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	@Test
	public void donationEndsUnpaid() {
		final BillingService.BuyActivity screen = donate(R.id.buttonStoreDonateMajor);

		// The major button asks for the SKU made from the package name plus ".donation.major".
		assertEquals(screen.getPackageName() + ".donation.major", screen.getIntent().getStringExtra("sku"));
		// An unpaid purchase ends in IabAdapter's "Purchase canceled" log, and nothing is
		// consumed.
		TestApp.idleUntil(() -> ShadowLog.getLogsForTag("IabAdapter").stream()
				.anyMatch(log -> log.msg.contains("Purchase canceled")));
		assertTrue(BillingService.getConsumed().isEmpty());
	}

	@Test
	public void paidDonationIsConsumed() throws Exception {
		BillingService.setPaid(true);
		final BillingService.BuyActivity screen = donate(R.id.buttonStoreDonateMinor);

		// A paid purchase is consumed in the background; its first entry carries the minor
		// donation's productId.
		TestApp.idleUntil(() -> !BillingService.getConsumed().isEmpty());
		assertEquals(screen.getPackageName() + ".donation.minor",
				new JSONObject(BillingService.getConsumed().get(0)).getString("productId"));
	}

}
