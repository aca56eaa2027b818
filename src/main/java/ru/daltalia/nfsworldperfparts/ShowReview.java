/*
 * Shows the reviews of one Setup, passed in the launching Intent, and lets the user rate and
 * review it through AddReviewDialog. onCreate builds the views once; each onResume reloads the
 * list with AsyncLoadData unless a load is already running, and shows a dialog left pending by the
 * account picker. A load locks the screen, clears the adapter, fetches reviews in the background
 * and reports a three-state Boolean to onLoadResult. The Rate and Review menu item either asks for
 * an account or opens the dialog directly. A successful submission calls onItemChanged, which
 * starts a fresh load.
 */
package ru.daltalia.nfsworldperfparts;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.app.BaseFragmentActivity;
import ru.daltalia.nfsworldperfparts.adapter.ReviewAdapter;
import ru.daltalia.nfsworldperfparts.appengine.DataStore;
import ru.daltalia.nfsworldperfparts.model.Review;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.nfsworldperfparts.util.ConfigAdapter;
import ru.daltalia.nfsworldperfparts.util.PrefsAdapter;
import ru.daltalia.nfsworldperfparts.view.OnItemListener;
import ru.daltalia.view.OnLockViewListener;

public class ShowReview extends BaseFragmentActivity implements OnLockViewListener,
	
	OnItemListener {
	
	private static final String LOG_TAG = ShowReview.class.getSimpleName();
	
	/**
	 * Child indexes inside mViewSwitcher: the review list is child 0 and the progress view is
	 * child 1; onLockView picks between them.
	 */
	private static final int VIEW_LIST_POSITION = 0;
	private static final int VIEW_PROGRESS_POSITION = 1;
	
	private Setup mSetup = null;
	private PrefsAdapter mPrefsAdapter = null;
	private ConfigAdapter mConfigAdapter = null;
	private ViewSwitcher mViewSwitcher = null;
	private ReviewAdapter mAdapter = null;
	private ListView mView = null;
	private TextView mEmptyView = null;
	
	/**
	 * True while a load or delete holds the screen; it disables Refresh and stops useConfigValues
	 * from starting a second load.
	 */
	private boolean mIsLock = false;
	
	/**
	 * A dialog built in onActivityResult after an account was picked; useConfigValues shows it on
	 * the next resume and then clears it.
	 */
	private DialogFragment mPendingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		doInit();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		useConfigValues();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
	}
	
	/**
	 * Fields are dropped before super.onDestroy(); task callbacks that may still arrive check
	 * isDestroy() before they touch views.
	 */
	@Override
	protected void onDestroy() {
		
		mSetup = null;
		mPrefsAdapter = null;
		mConfigAdapter = null;
		mViewSwitcher = null;
		mAdapter = null;
		mView = null;
		mEmptyView = null;
		
		super.onDestroy();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.show_review_menu, menu);
		
		return true;
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// onLockView calls supportInvalidateOptionsMenu, so this runs again whenever the lock
		// changes. Rate and Review is enabled by network availability at that moment.
		menu.findItem(R.id.showReviewMenuRefresh).setEnabled(!mIsLock);
		
		menu.findItem(R.id.showReviewMenuRateAndReview).setEnabled(
			
			NFSWorldPerfParts.isNetworkAvailable());
		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelectedAction(MenuItem item) {
		
		boolean ret = true;
		
		switch(item.getItemId()) {
			
			case R.id.showReviewMenuRefresh : {
				
				// The lock check keeps a second load from running beside one already in progress.
				if(!mIsLock) new AsyncLoadData().execute();
				
				break;
				
			}
			
			case R.id.showReviewMenuRateAndReview : {
				
				// The pending flag is cleared by the dialog's dismiss listener; on the picker path
				// it stays raised here.
				setIsPendingAction(true);
				
				// A null account sends the user to the picker, whose answer comes back in
				// onActivityResult and becomes mPendingDialog.
				Account account = SelectAccount.getAccount(mPrefsAdapter.getAccountName());
				
				if(account == null) {
					
					SelectAccount.requestPickAccount(this);
					
				} else {
					
					AddReviewDialog
					.newInstance(account, mSetup)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							
							setIsPendingAction(false);
							
						}
						
					})
					.show(getSupportFragmentManager(), AddReviewDialog.KEY);
					
				}
				
				break;
				
			}
			
			default : {
				
				ret = super.onOptionsItemSelectedAction(item);
				
				break;
				
			}
			
		}
		
		return ret;
		
	}
	
	// Init
	
	private void doInit() {
		
		mPrefsAdapter = PrefsAdapter.getInstance();
		mConfigAdapter = ConfigAdapter.getInstance();
		
		// The Intent must carry a Setup under Setup.KEY; the title, the dialog and every load read
		// it.
		mSetup = getIntent().getParcelableExtra(Setup.KEY);
		
		setTitle(mSetup.getTitle() + " by " + mSetup.getAuthorSmart());
		
		setContentView(R.layout.show_review);
		
		mViewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcherShowReview);
		
		mAdapter = new ReviewAdapter(this);
		mView = (ListView)mViewSwitcher.findViewById(R.id.listViewReview);
		
		mEmptyView = (TextView)mViewSwitcher.findViewById(R.id.textViewEmpty);
		
		// When the adapter is empty, the list shows mEmptyView, whose text onLoadResult sets from
		// the load outcome.
		mView.setEmptyView(mEmptyView);
		
		mView.setAdapter(mAdapter);
		
	}
	
	private void useConfigValues() {
		
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "useConfigValues() called");
		
		mConfigAdapter.getValues();
		
		// Every resume reloads the reviews unless a load is already running.
		if(!mIsLock) onItemChanged();
		
		// Showing the picked-account dialog is deferred to here, after onActivityResult has stored
		// it.
		if(mPendingDialog != null) {
			
			mPendingDialog.show(getSupportFragmentManager(), AddReviewDialog.KEY);
			
			mPendingDialog = null;
			
		}
		
	}
	
	// Action
	
	@Override
	public void onLockView(boolean isLock) {
		
		// Used by both the load task and onDeleteItem; when locked, the progress child is shown
		// and Refresh is greyed out.
		mIsLock = isLock;
		setIsPendingAction(isLock);
		
		supportInvalidateOptionsMenu();
		
		if(!isDestroy()) mViewSwitcher.setDisplayedChild(isLock ? VIEW_PROGRESS_POSITION : VIEW_LIST_POSITION);
		
	}
	
	@Override
	public boolean isLock() {
		
		return mIsLock;
		
	}
	
	@Override
	public void onItemChanged() {
		
		// Called here on each resume and by AddReviewDialog after a successful submit; it always
		// starts a full reload.
		if(!isDestroy()) new AsyncLoadData().execute();
		
	}
	
	@Override
	public void onItemClickAction(AdapterView<?> adapterView, View view, int index, long id) {
		
		//nothing to do.
		
	}
	
	/**
	 * null means no network, false means the fetch returned no list (no connection), true means
	 * the list loaded. With true the "no items" text is seen only when nothing survived filtering.
	 * notifyDataSetChanged is needed because onPreExecute turned automatic notification off.
	 */
	@Override
	public void onLoadResult(Boolean result) {
		
		if(!isDestroy()) {
			
			mAdapter.notifyDataSetChanged();
			
			if(result != null) {
				
				if(result) {
					
					mEmptyView.setText(R.string.error_no_items);
					
				} else {
					
					mEmptyView.setText(R.string.error_no_connect);
					
				}
				
			} else {
				
				mEmptyView.setText(R.string.error_no_network);
				
			}
			
		}
		
	}
	
	/**
	 * The remove and refresh run between lock and unlock calls, so the screen is unlocked again at
	 * the end.
	 */
	@Override
	public void onDeleteItem(Object object) {
		
		onLockView(true);
		
		if(!isDestroy()) {
			
			mAdapter.remove((Review)object);
			
			mAdapter.notifyDataSetChanged();
			
		}
		
		onLockView(false);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Result of the account picker started by SelectAccount.requestPickAccount()
		if(requestCode == SelectAccount.REQUEST_ACCOUNT) {
			
			if((resultCode == RESULT_OK) && (data != null)) {
				
				// The picker returns the chosen Account under SelectAccount.KEY_ACCOUNT; the
				// dialog is built now and shown on resume.
				Account account = data.getParcelableExtra(SelectAccount.KEY_ACCOUNT);
				
				if(account != null) mPendingDialog = AddReviewDialog.newInstance(account, mSetup);
				
			}
			
		} else {
			
			super.onActivityResult(requestCode, resultCode, data);
			
		}
		
	}
	
	// Load
	
	private class AsyncLoadData extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * The setup id and a weak adapter reference are captured on the UI thread in the
		 * constructor, so the background thread does not read mSetup.
		 */
		private long mSetupId = 0;
		private WeakReference<ReviewAdapter> mWeakAdapter = null;
		
		public AsyncLoadData() {
			
			mSetupId = mSetup.getId();
			mWeakAdapter = new WeakReference<ReviewAdapter>(mAdapter);
			
		}
		
		@Override
		protected void onPreExecute() {
			
			onLockView(true);
			
			// Old reviews are cleared before fetching, and change notification is turned off so
			// the list is not refreshed until onLoadResult.
			mWeakAdapter.get().clear();
			mWeakAdapter.get().setNotifyOnChange(false);
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Stays null when there is no network, becomes false once a fetch is tried, and
			// becomes true only if a list came back.
			Boolean result = null;
			
			if(NFSWorldPerfParts.isNetworkAvailable()) {
				
				result = false;
				
				List<Review> list =
				
				DataStore.ReviewEntity.getList(mSetupId);
				
				if(list != null) {
					
					Iterator<Review> i =
					
					list.iterator();
					
					// Drops reviews with an empty comment; for example, three fetched reviews of
					// which one has an empty comment leave two for the adapter. The loop stops
					// early if the adapter has been collected.
					while(i.hasNext() && mWeakAdapter.get() != null) {
						
						Review review = i.next();
						
						if(TextUtils.isEmpty(review.getComment())) i.remove();
						
					}
					
					ReviewAdapter adapter = mWeakAdapter.get();
					
					if(adapter != null) adapter.addData(list);
					
					result = true;
					
				}
				
			}
			
			return result;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// The result is reported first, then the view is unlocked, so the list shows its new
			// data and empty-view text together.
			onLoadResult(result);
			onLockView(false);
			
		}
		
	}
	
	/**
	 * Dialog with a star rating, a title and a comment. The account and setup arrive as arguments,
	 * and the draft review survives recreation through saved state.
	 */
	public static class AddReviewDialog extends BaseDialogFragment implements OnLockViewListener {
		
		public static final String KEY = AddReviewDialog.class.getSimpleName();
		
		private static final int VIEW_FORM_POSITION = 0;
		private static final int VIEW_PROGRESS_POSITION = 1;
		
		private OnItemListener mItemListener = null;
		
		private Account mAccount = null;
		private Setup mSetup = null;
		private Review mReview = null;
		
		private View mTitle = null;
		private View mView = null;
		private ViewSwitcher mViewSwitcher = null;
		
		TextView mTextViewStarsHint = null;
		private RatingBar mRatingBarStars = null;
		private EditText mEditTextTitle = null;
		private EditText mEditTextComment = null;
		
		private boolean mIsLock = false;
		
		/**
		 * Arguments go into a Bundle so a recreated fragment gets them back through getAccount and
		 * getSetup.
		 */
		public static AddReviewDialog newInstance(Account account, Setup setup) {
			
			AddReviewDialog instance = new AddReviewDialog();
			
			Bundle bundle = new Bundle();
			
			bundle.putParcelable(SelectAccount.KEY_ACCOUNT, account);
			
			bundle.putParcelable(Setup.KEY, setup);
			
			instance.setArguments(bundle);
			
			return instance;
			
		}
		
		public Account getAccount() {
			
			Account account = null;
			Bundle args = getArguments();
			
			if(args != null) account = args.getParcelable(SelectAccount.KEY_ACCOUNT);
			
			return account;
			
		}
		
		public Setup getSetup() {
			
			Setup setup = null;
			Bundle args = getArguments();
			
			if(args != null) setup = args.getParcelable(Setup.KEY);
			
			return setup;
			
		}
		
		/**
		 * The host activity must implement OnItemListener so a successful submit can ask it to
		 * reload; otherwise attaching fails with a ClassCastException.
		 */
		@Override
		public void onAttach(Activity activity) {
			
			super.onAttach(activity);
			
			try {
				
				mItemListener = (OnItemListener)activity;
				
			} catch(ClassCastException e) {
				
				throw new ClassCastException(activity.toString() + " must implement OnItemListener.");
				
			}
			
		}
		
		/**
		 * Both arguments are required. mReview is restored from saved state when present,
		 * otherwise it starts as an empty Review.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			
			mAccount = getAccount();
			
			if(mAccount == null) throw new IllegalArgumentException(
					
			"The Fragment requires valid Account as an argument.");
			
			mSetup = getSetup();
			
			if(mSetup == null) throw new IllegalArgumentException(
					
			"The Fragment requires valid Setup as an argument.");
			
			if(savedInstanceState != null) {
				
				mReview = savedInstanceState.getParcelable(Review.KEY);
				
			} else {
				
				mReview = new Review();
				
			}
			
		}
		
		/**
		 * Builds a custom title and body and wires the Cancel and OK buttons through the base
		 * class; OK leads to onPositiveClick.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
			
			mTitle = inflater.inflate(R.layout.alert_dialog_title, null);
			mView = inflater.inflate(R.layout.alert_dialog_rate_and_review, null);
			
			mViewSwitcher = (ViewSwitcher)mView.findViewById(
			
			R.id.viewSwitcherAlertDialogRateAndReview);
			
			registerNegativeButton(mView, R.id.buttonAlertDialogCancel);
			
			registerPositiveButton(mView, R.id.buttonAlertDialogOk);
			
			return new AlertDialog.Builder(inflater.getContext()).setCustomTitle(mTitle).setView(mView).create();
			
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			
			// The title shows the setup title and author, each wrapped in a font tag carrying the
			// R.color.main value.
			TextView textViewTitle = (TextView)mTitle.findViewById(R.id.textViewAlertDialogTitle);
			
			StringBuilder sb = new StringBuilder();
			
			int color = getResources().getColor(R.color.main);
			
			sb.append("<font color=\"").append(color).append("\">");
			sb.append(mSetup.getTitle());
			sb.append("</font>");
			sb.append(" by ");
			sb.append("<font color=\"").append(color).append("\">");
			sb.append(mSetup.getAuthorSmart());
			sb.append("</font>");
			
			textViewTitle.setText(Html.fromHtml(sb.toString()));
			
			textViewTitle.setSelected(true);
			
			mTextViewStarsHint = (TextView)mView.findViewById(R.id.textViewReviewStarsHint);
			
			mTextViewStarsHint.setText(Review.getStarsHint(getResources(), mReview.getStars()));
			
			mRatingBarStars = (RatingBar)mView.findViewById(R.id.ratingBarReviewStars);
			// The widgets are filled from mReview, which is either new or restored from saved
			// state.
			mRatingBarStars.setRating(mReview.getStars().getId());
			
			mRatingBarStars.setOnRatingBarChangeListener(
					
			new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					
					// The float rating is cast to int before lookup, so 3.5 stars would give the
					// hint for 3.
					mTextViewStarsHint
					.setText(Review.getStarsHint(getResources(), Review.Stars.get((int) rating)));
					
				}
				
			});
			
			mEditTextTitle = (EditText)mView.findViewById(R.id.editTextReviewTitle);
			mEditTextTitle.setText(mReview.getTitle());
			
			mEditTextComment = (EditText)mView.findViewById(R.id.editTextReviewComment);
			mEditTextComment.setText(mReview.getComment());
			
			TextView textViewRateAndReview = (TextView)mView.findViewById(R.id.textViewRateAndReviewHint);
			
			textViewRateAndReview.setSelected(true);
			
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			super.onSaveInstanceState(outState);
			
			// Copies the current form, with title and comment trimmed, into mReview so onCreate
			// can restore it.
			mReview.setStars(Review.Stars.get((int) mRatingBarStars.getRating()));
			mReview.setTitle(mEditTextTitle.getText().toString().trim());
			mReview.setComment(mEditTextComment.getText().toString().trim());
			
			outState.putParcelable(Review.KEY, mReview);
			
		}
		
		@Override
		public void onDestroyView() {
			
			super.onDestroyView();
			
			mTitle = null;
			mView = null;
			mViewSwitcher = null;
			mTextViewStarsHint = null;
			mRatingBarStars = null;
			mEditTextTitle = null;
			mEditTextComment = null;
			
		}
		
		@Override
		public void onDestroy() {
			
			mAccount = null;
			mSetup = null;
			mReview = null;
			
			super.onDestroy();
			
		}
		
		@Override
		public void onDetach() {
			
			mItemListener = null;
			
			super.onDetach();
			
		}
		
		/**
		 * While locked, the progress child is shown and the dialog cannot be cancelled, so a
		 * submit in flight is not abandoned.
		 */
		@Override
		public void onLockView(boolean isLock) {
			
			mIsLock = isLock;
			setIsPendingAction(isLock);
			
			if(!isDestroy()) mViewSwitcher.setDisplayedChild(isLock ? VIEW_PROGRESS_POSITION : VIEW_FORM_POSITION);
			
			setCancelable(!mIsLock);
			
		}
		
		@Override
		public boolean isLock() {
			
			return mIsLock;
			
		}
		
		private void reviewChanged() {
			
			if(mItemListener != null) mItemListener.onItemChanged();
			
		}
		
		@Override
		public void onPositiveClick(View view) {
			
			// A rating given as a float maps to a Stars value through its integer part.
			Review.Stars stars = Review.Stars.get((int) mRatingBarStars.getRating());
			
			String title = mEditTextTitle.getText().toString().trim();
			
			String comment = mEditTextComment.getText().toString().trim();
			
			// A submit needs a real rating or a non-empty comment; for example, 4 stars with empty
			// text is sent. A title with no comment and no rating only shows a toast. An entirely
			// empty form does nothing.
			if((stars != null && stars != Review.Stars.UNRATED) || !TextUtils.isEmpty(comment)) {
				
				new AsyncAddReview(mAccount, new Review(stars, title, comment, mSetup.getId())).execute();
				
			} else if(!TextUtils.isEmpty(title) && TextUtils.isEmpty(comment)) {
				
				NFSWorldPerfParts.makeToast(R.string.dialog_title_comment_empty, true).show();
				
			}
			
		}
		
		/**
		 * Locks the dialog, then in the background authenticates the account and adds the review.
		 * A null map means no network was available.
		 */
		private class AsyncAddReview extends AsyncTask<Void, Void, Map<String, Object>> {

			private Account mAccount = null;
			private Review mReview = null;
			
			public AsyncAddReview(Account account, Review review) {
				
				mAccount = account;
				mReview = review;
				
			}

			@Override
			protected void onPreExecute() {
				
				onLockView(true);
				
			}

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				
				Map<String, Object> map = null;
				
				if(NFSWorldPerfParts.isNetworkAvailable()) {
					
					DataStore.isAuth(getSherlockActivity(), mAccount);
					map = DataStore.ReviewEntity.add(mReview);
					
				}
				
				return map;
				
			}

			@Override
			protected void onPostExecute(Map<String, Object> map) {
				
				// On success the host reloads and the dialog closes. On failure the server's
				// message is shown, or a generic connection error if it is empty, and the form is
				// unlocked for another try.
				boolean isSuccess = false;
				
				String message = null;
				
				if(map != null) {
					
					isSuccess = DataStore.getIsSuccess(map);
					
					if(isSuccess) {
						
						reviewChanged();
						
					} else {
						
						message = DataStore.getMessage(map);
						
						if(TextUtils.isEmpty(message)) message = 
						
						NFSWorldPerfParts.getPackageContext().getString(R.string.error_connection_problem);
						
					}
					
				} else {
					
					message = NFSWorldPerfParts.getPackageContext().getString(R.string.error_no_network);
					
				}
				
				if(message != null) NFSWorldPerfParts.makeToast(message, true).show();
				
				if(!isSuccess) {
					
					onLockView(false);
					
				} else {
					
					dismiss();
					
				}
				
			}
			
		}
		
	}
	
}
