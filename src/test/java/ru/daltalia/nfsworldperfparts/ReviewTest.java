/*
 * Tests the reviews of one shared setup, reached from the context menu of SelectSetup's remote
 * page. It covers the ShowReview list and its refresh, leaving that screen while it loads, sending
 * a review from either screen, what AddReviewDialog refuses, and where Review puts an undated
 * review. setUp empties the store, adds the signed-in account and one car 1 setup by OTHER, and
 * keeps that setup's id. Opening the page, picking menu items, finding dialogs and reading toasts
 * go through RemoteSetupTest's helpers.
 */
package ru.daltalia.nfsworldperfparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.daltalia.nfsworldperfparts.model.Review;
import ru.daltalia.stub.DataStoreStub;
import ru.daltalia.stub.StubServer;
import ru.daltalia.util.DateTime;

/**
 * The reviews of a shared setup: ShowReview and AddReviewDialog, from Main, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

	/**
	 * The id the store gave the setup in setUp; each review added in these tests points at it.
	 */
	private long mSetupId;

	@Before
	public void setUp() {
		StubServer.get();
		DataStoreStub.clear();
		Start.addAccount(RemoteSetupTest.ME, "token-racer");
		mSetupId = DataStoreStub.addSetup(RemoteSetupTest.OTHER, 1, "Drift Rally", "RYRRGY", "");
	}

	/**
	 * After OK the dialog may stay open when its input is refused, which lets a test fill and send
	 * it again.
	 */
	private static void rate(View dialog, int stars, String title, String comment) {
		((RatingBar) dialog.findViewById(R.id.ratingBarReviewStars)).setRating(stars);
		((TextView) dialog.findViewById(R.id.editTextReviewTitle)).setText(title);
		((TextView) dialog.findViewById(R.id.editTextReviewComment)).setText(comment);
		dialog.findViewById(R.id.buttonAlertDialogOk).performClick();
	}

	@Test
	public void reviewsListsTheSetupsReviewsAndRefreshes() throws Exception {
		// Only the first review becomes a row: the one with two stars and no title or comment
		// counts as a vote but is not listed.
		DataStoreStub.addReview("third@example.com", mSetupId, 4, "Fast", "Grips well");
		DataStoreStub.addReview("fourth@example.com", mSetupId, 2, "", "");
		final SelectSetup select = RemoteSetupTest.openRemote(TestApp.startMain());

		RemoteSetupTest.contextMenu(RemoteSetupTest.remoteList(select), 0, R.string.menu_reviews);
		final ShowReview reviews = TestApp.next(select, ShowReview.class);
		TestApp.idleUntil(() -> !reviews.isLock());
		final ListView list = (ListView) reviews.findViewById(R.id.listViewReview);
		assertEquals(1, list.getAdapter().getCount());
		// The expected date is the stored date string parsed and formatted in local time, as the
		// row shows it; a row reads author name part, date, title and comment.
		final String date = DateTime.formatLocal(DateTime.parse(DataStoreStub.reviews().get(0).getString("date")));
		assertEquals("third\n" + date + "\nFast\nGrips well\n", TestApp.shownText(list.getChildAt(0)));
		assertEquals(4f, ((RatingBar) list.getChildAt(0).findViewById(R.id.ratingBarReviewStars)).getRating(), 0f);

		// The review added after loading shows only after refresh, giving two rows.
		DataStoreStub.addReview("fifth@example.com", mSetupId, 5, "Top", "Best drift build");
		shadowOf(reviews).clickMenuItem(R.id.showReviewMenuRefresh);
		TestApp.idleUntil(() -> !reviews.isLock());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void leavingReviewsWhileTheyLoadEndsTheLoadQuietly() {
		final SelectSetup select = RemoteSetupTest.openRemote(TestApp.startMain());
		RemoteSetupTest.contextMenu(RemoteSetupTest.remoteList(select), 0, R.string.menu_reviews);
		final ShowReview reviews;
		// the stub answers only once the screen is gone
		synchronized (DataStoreStub.class) {
			// While the test holds DataStoreStub's lock, the activity is created and then paused,
			// stopped and destroyed.
			final ActivityController<ShowReview> controller = Robolectric.buildActivity(ShowReview.class,
					shadowOf(select).getNextStartedActivity()).setup();
			reviews = controller.get();
			controller.pause().stop().destroy();
		}
		// The test passes once the lock flag clears, meaning the load ended even though its screen
		// was destroyed.
		TestApp.idleUntil(() -> !reviews.isLock());
	}

	@Test
	public void rateAndReviewFromTheContextMenuSendsStarsTitleAndComment() throws Exception {
		// Sending from the remote page reloads it, and the row then counts one vote and one
		// review.
		final SelectSetup select = RemoteSetupTest.openRemote(RemoteSetupTest.startSignedIn());

		RemoteSetupTest.contextMenu(RemoteSetupTest.remoteList(select), 0, R.string.menu_rate_and_review);
		rate(RemoteSetupTest.dialogView(select, ShowReview.AddReviewDialog.KEY), 4, "Fast", "Grips well");
		RemoteSetupTest.idleUntilGone(select, ShowReview.AddReviewDialog.KEY);
		TestApp.idleUntil(() -> !select.isLock());

		// The review is stored under ME, the account signed in through startSignedIn.
		final JSONObject review = DataStoreStub.reviews().get(0);
		assertEquals(RemoteSetupTest.ME, review.getString("user"));
		assertEquals(4, review.getInt("stars"));
		assertEquals("Fast", review.getString("title"));
		assertEquals("Grips well", review.getString("comment"));
		assertTrue(RemoteSetupTest.remoteText(select).contains("1 vote (1 review)"));
	}

	@Test
	public void rateAndReviewFromShowReviewShowsTheNewReview() {
		final SelectSetup select = RemoteSetupTest.openRemote(RemoteSetupTest.startSignedIn());
		RemoteSetupTest.contextMenu(RemoteSetupTest.remoteList(select), 0, R.string.menu_reviews);
		final ShowReview reviews = TestApp.next(select, ShowReview.class);
		TestApp.idleUntil(() -> !reviews.isLock());

		// Here the dialog belongs to ShowReview, which reloads its list after sending, so the new
		// review is its one row.
		shadowOf(reviews).clickMenuItem(R.id.showReviewMenuRateAndReview);
		rate(RemoteSetupTest.dialogView(reviews, ShowReview.AddReviewDialog.KEY), 5, "Top", "Best drift build");
		RemoteSetupTest.idleUntilGone(reviews, ShowReview.AddReviewDialog.KEY);
		TestApp.idleUntil(() -> !reviews.isLock());

		assertEquals(1, ((ListView) reviews.findViewById(R.id.listViewReview)).getAdapter().getCount());
	}

	@Test
	public void rateAndReviewRefusesATitleAloneAndTellsNoNetwork() throws Exception {
		final SelectSetup select = RemoteSetupTest.openRemote(RemoteSetupTest.startSignedIn());
		RemoteSetupTest.contextMenu(RemoteSetupTest.remoteList(select), 0, R.string.menu_rate_and_review);
		final View dialog = RemoteSetupTest.dialogView(select, ShowReview.AddReviewDialog.KEY);

		// A title without a comment, here with zero stars, is refused with the title-and-comment
		// message, and the dialog stays open.
		rate(dialog, 0, "Fast", "");
		assertEquals(select.getString(R.string.dialog_title_comment_empty), RemoteSetupTest.toast());

		// With no network the same dialog, now with three stars, is sent but stored nowhere; the
		// no-network toast comes late, so it is polled.
		RemoteSetupTest.dropNetwork();
		rate(dialog, 3, "Fast", "");
		TestApp.idleUntil(() -> RemoteSetupTest.toast().equals(select.getString(R.string.error_no_network)));
		assertTrue(DataStoreStub.reviews().isEmpty());
	}

	/**
	 * A review not yet dated, as AddReviewDialog builds it, goes after the dated ones.
	 */
	@Test
	public void reviewOrderPutsAnUndatedReviewLast() {
		// The sent review is built without a date string, the other with one, so compareTo gives 1
		// one way and -1 the other, putting the undated one last.
		final Review sent = new Review(Review.Stars.EXCELLENT, "Top", "Best drift build", mSetupId);
		final Review dated = new Review(1, "third", "third@example.com", Review.Stars.POOR, "Slow", "Too loose",
				"2013-05-20 14:32:10", mSetupId);
		assertEquals(1, sent.compareTo(dated));
		assertEquals(-1, dated.compareTo(sent));
	}

}
